/*
 * Base for concurrency limiters: subclasses grant and return permits through allow and release,
 * and close calls release so a limiter can sit in try-with-resources. Static helpers build a
 * storage key from scene code, biz code and, for tenant-isolated scenes, the tenant ID from the
 * request context. getConcurrentID and decode are a matched pair: the first writes scene, biz,
 * optional tenant and unique ID as length-prefixed segments, and the second parses that string
 * back into a ConcurrentInstance. The scene, bizCode, uniqueID and, when isolated, tenantID fields
 * must be set before getConcurrentID is called.
 */
package kd.bos.limiter;

import java.io.Serializable;

import kd.bos.context.RequestContext;
import kd.bos.limiter.scene.ConcurrentInstance;
import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.limiter.scene.ConcurrentSceneManager;
import kd.bos.util.StringUtils;

public abstract class AbstractLimiter implements AutoCloseable, Serializable {
    /**
     * Placed at the very start of every store key.
     */
    public static final String KEY_SUFFIX = "RATE_LIMITER_V2_";
    public static final String DELIMITER = "_";
    public static final String COLON = ":";

    protected ConcurrentScene scene;
    protected String sceneCode;
    protected String bizCode;
    public String storeKey;
    public String uniqueID;
    protected String tenantID;

    protected boolean isHeartbeat = false;

    /**
     * 获取限流许可
     */
    protected abstract boolean allow();

    /**
     * 释放限流许可
     */
    public abstract void release();

    @Override
    public void close() throws Exception {
        release();
    }

    /**
     * Returns null when either code is empty, when the scene is not registered, or when the scene
     * is tenant-isolated but the context has no tenant. For scene "A", biz "b" and tenant "t" the
     * key is "RATE_LIMITER_V2_A_b_t"; without isolation it is "RATE_LIMITER_V2_A_b".
     */
    public static String getStoreKey(String sceneCode, String bizCode) {
        if (!StringUtils.isEmpty(sceneCode) && !StringUtils.isEmpty(bizCode)) {
            ConcurrentScene scene = ConcurrentSceneManager.getScene(sceneCode);
            if (scene == null) {
                return null;
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(KEY_SUFFIX);
                stringBuilder.append(sceneCode);
                stringBuilder.append(DELIMITER);
                stringBuilder.append(bizCode);
                if (scene.isTenantIsolation()) {
                    // 当前场景需要租户隔离，检测上下文中是否存在租户ID
                    RequestContext context = RequestContext.get();
                    if (context == null || StringUtils.isEmpty(context.getTenantId())) {
                        // 线程上下文中不存在租户ID, 直接放过
                        return null;
                    }
                    stringBuilder.append(DELIMITER);
                    stringBuilder.append(context.getTenantId());
                }
                return stringBuilder.toString();
            }
        } else {
            return null;
        }
    }

    /**
     * The leading digit is the segment count, 4 with a tenant and 3 without, and each segment is
     * length, colon, value, joined by "_". A non-isolated scene "S1" with biz "op" and unique ID
     * "42" gives "32:S1_2:op_2:42".
     */
    public String getConcurrentID() {
        if (scene == null) {
            return null;
        }
        String sceneCode = scene.getSceneCode();
        StringBuilder builder = new StringBuilder();
        if (scene.isTenantIsolation()) {
            builder.append("4");
        } else {
            builder.append("3");
        }
        // decode reads each value by its length rather than searching for a delimiter, so the
        // values may themselves contain "_" or ":".
        builder.append(sceneCode.length());
        builder.append(COLON);
        builder.append(sceneCode);
        builder.append(DELIMITER);
        builder.append(bizCode.length());
        builder.append(COLON);
        builder.append(bizCode);
        builder.append(DELIMITER);
        if (scene.isTenantIsolation()) {
            builder.append(tenantID.length());
            builder.append(COLON);
            builder.append(tenantID);
            builder.append(DELIMITER);
        }
        builder.append(uniqueID.length());
        builder.append(COLON);
        builder.append(uniqueID);
        return builder.toString();
    }

    /**
     * Returns null for an empty string or one with no colon after index 0. The segment count is
     * the single digit at index 0, and the first length runs from index 1 to the first colon.
     * Tracing "32:S1_2:op_2:42": count 3, length 2 gives "S1", the "_" is skipped by endIndex + 1,
     * the next colon gives length 2 and "op", then "42"; no tenant segment is read because the
     * count is not 4. Malformed input throws from parseInt or substring.
     */
    public static ConcurrentInstance decode(String concurrentID) throws Exception {
        if (!StringUtils.isEmpty(concurrentID) && concurrentID.indexOf(COLON) > 0) {
            ConcurrentInstance concurrentInstance = new ConcurrentInstance();
            int count = Integer.parseInt(concurrentID.substring(0, 1));
            int startIndex = 1;
            int endIndex = concurrentID.indexOf(COLON);
            int len = Integer.parseInt(concurrentID.substring(startIndex, endIndex));
            startIndex = endIndex + 1;
            endIndex = startIndex + len;
            String sceneCode = concurrentID.substring(startIndex, endIndex);
            concurrentInstance.setSceneCode(sceneCode);

            startIndex = endIndex + 1;
            endIndex = concurrentID.indexOf(COLON, startIndex);
            len = Integer.parseInt(concurrentID.substring(startIndex, endIndex));
            startIndex = endIndex + 1;
            endIndex = startIndex + len;
            String bizCode = concurrentID.substring(startIndex, endIndex);
            concurrentInstance.setBizCode(bizCode);

            if (count == 4) {
                startIndex = endIndex + 1;
                endIndex = concurrentID.indexOf(COLON, startIndex);
                len = Integer.parseInt(concurrentID.substring(startIndex, endIndex));
                startIndex = endIndex + 1;
                endIndex = startIndex + len;
                String tenantID = concurrentID.substring(startIndex, endIndex);
                concurrentInstance.setTenantID(tenantID);
            }

            startIndex = endIndex + 1;
            endIndex = concurrentID.indexOf(COLON, startIndex);
            len = Integer.parseInt(concurrentID.substring(startIndex, endIndex));
            startIndex = endIndex + 1;
            endIndex = startIndex + len;
            String uniqueID = concurrentID.substring(startIndex, endIndex);
            concurrentInstance.setUniqueID(uniqueID);
            return concurrentInstance;
        } else {
            return null;
        }
    }

    /**
     * The user ID serves as the unique ID; without a request context every caller shares the same
     * fixed value.
     */
    public static String getCurrUserID() {
        RequestContext context = RequestContext.get();
        if (context == null) {
            // 没有用户上下文, 统一返回固定uniqueID（-101101）
            return "-101101";
        }
        return Long.toString(context.getCurrUserId());
    }

    public boolean isHeartbeat() {
        return isHeartbeat;
    }

    public void setHeartbeat(boolean heartbeat) {
        isHeartbeat = heartbeat;
    }
}
