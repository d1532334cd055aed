/*
 * Checks a measured size against a scene's limit, reports an event when the size is over the
 * limit, and may then throw. The effective limit and throw flag are built up in layers. First come
 * the scene's defaults, then values from SaaS config files loaded once at class initialisation,
 * then JVM system properties read on every call. Stack recording looks only at the scene default
 * and system properties. Each new scene code is also added to a system property that lists every
 * code seen so far.
 */
package kd.bos.capacity.limiter;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.Resources;
import kd.bos.config.ConfigSense;
import kd.bos.config.SaasLayer;
import kd.bos.exception.KDException;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;

public class CapacityLimiter {
    private static final String    PROJECT_NAME      = "bos-limiter";
    private static final String    MAXLIMITESIZE_KEY = "capacity.limit.%s.max";
    private static final String    THROWEXCEPTION_KEY = "capacity.limit.%s.throwException";
    private static final String    RECORDSTACKKEY = "capacity.limit.%s.recordStack"; //容量限制时是否记录异常栈

    private static final String GLOBAL_RECORDSTACK_KEY = "capacity.limit.recordStack";
    private static final String   GLOBAL_THROWEXCEPTION_KEY = "capacity.limit.throwException";
    private static final String    CAPACITYSCENE_KEY = "bos.capacity.CapacityScene";

    private static final String    MAX_PRE_KEY       = ".max";
    private static final String    THROW_PRE_KEY     = ".throwException";


    /**
     * Caches the three property names for each scene code, so they are formatted only once per
     * code.
     */
    private final static Map<String, KeyInfo> keysMap = new ConcurrentHashMap<>(2);

    /**
     * Filled once by init. Keys take the form sceneCode.max or sceneCode.throwException.
     */
    private static final Map<String, String> saasConfigMap = new ConcurrentHashMap<>(2);

    /**
     * Used as a concurrent set of scene codes; the values are always empty strings.
     */
    private final static Map<String, String> sceneCodeSet = new ConcurrentHashMap<>();

    private static final Log log = LogFactory.getLog(CapacityLimiter.class);
    static {
        init();
    }


    /**
     * 容量检测(超过限制是否抛出异常在该方法中控制)
     *
     * @param scene:
     * @param actualSize:
     * @param appendMsg:追加的描述信息,场景不拼接描述时直接作为返回的msg
     * @return: void
     **/
    public static void limit(CapacityScene scene, long actualSize, String appendMsg) {
        String sceneNumber = scene.getSceneCode();
        //存储所有scene,为后续命令行打印做准备
        if(sceneCodeSet.put(sceneNumber, "")==null){
            //将所有场景编码写入系统属性
            synchronized (sceneCodeSet) {
                // Only the thread whose put first added a code rewrites the property. Taking the
                // snapshot and setting it under the lock stops an older snapshot from overwriting
                // a newer one.
                System.setProperty(CAPACITYSCENE_KEY, sceneCodeSet.keySet().toString());
            }
        }
        long maxLimitSize = scene.getMaxLimit();
        boolean isThrowException = scene.isThrowExceptionWhenOverLimit();
        //1.优先获取saas配置
        String maxSaasLimitSize = saasConfigMap.get(sceneNumber + MAX_PRE_KEY);
        if(maxSaasLimitSize != null){
            // A SaaS value replaces the scene's own limit. A value that is not numeric makes
            // parseLong throw out of limit.
            maxLimitSize = Long.parseLong(maxSaasLimitSize);
        }

        String throwExceptionSaas = saasConfigMap.get(sceneNumber + THROW_PRE_KEY);
        if(throwExceptionSaas != null){
            // parseBoolean gives true only for "true", in any letter case; every other string
            // gives false.
            isThrowException = Boolean.parseBoolean(throwExceptionSaas);
        }

        //2.动态配置

        KeyInfo keyInfo = keysMap.computeIfAbsent(sceneNumber, key -> new KeyInfo(key));
        // Long.getLong keeps the earlier value when the property is missing or is not a valid
        // long.
        maxLimitSize = Long.getLong(keyInfo.maxLimitKey, maxLimitSize);
        String prop = System.getProperty(keyInfo.throwExceptionKey);

        // Example: scene x defaults to false and its SaaS file sets x.throwException=true, giving
        // true. Setting capacity.limit.throwException=false changes the result to false. Setting
        // capacity.limit.x.throwException=true changes it back to true, because the per-scene
        // property wins over the global one.
        if(prop == null) {
            prop = System.getProperty(GLOBAL_THROWEXCEPTION_KEY);
            isThrowException = (prop == null) ? isThrowException : Boolean.parseBoolean(prop);
        }else{
            isThrowException = Boolean.parseBoolean(prop);
        }

        //容量校验是否记录错误栈
        boolean isRecordStack = scene.isRecordStack();
        String recordStackStr = System.getProperty(keyInfo.recordStackKey);

        if(recordStackStr == null) {
            prop = System.getProperty(GLOBAL_RECORDSTACK_KEY);
            isRecordStack = (prop == null) ? isRecordStack : Boolean.parseBoolean(prop);
        }else{
            isRecordStack = Boolean.parseBoolean(recordStackStr);
        }

        // The comparison is strict. With a limit of 100, a size of 100 passes and a size of 101 is
        // reported.
        if (actualSize > maxLimitSize) {
            boolean isForceExceptionWhenOverLimit = scene.isForceExceptionWhenOverLimit();
            String desc;
            if (scene.isMessageAppend()) {
                // The unit is appended directly to each number. A limit of 100 with unit "MB"
                // shows as "100MB".
                desc = Resources.get(PROJECT_NAME, "ExceptionDescription",
                        "[%1$s]Beyond capacity limit：Max is [%2$s]，Actual is[%3$s]",
                        scene.getSceneName(), maxLimitSize + scene.getShowUnit(),
                        actualSize + scene.getShowUnit()) + (StringUtils.isEmpty(appendMsg) ? "" : "，" + appendMsg);

                if (isForceExceptionWhenOverLimit) {
                    desc += Resources.get(PROJECT_NAME, "ForceDescription", "，强制抛出异常");
                }
            } else {
                desc = appendMsg;
            }

            // The exception is built before the stack trace is added to desc. The thrown message
            // therefore never contains the trace; only the reported text does.
            KDException exception = new KDException(CapacityErrorCode.overCapacity, desc);

            //记录异常栈(最多2000个字符)
            if(isRecordStack){
                String trace = ExceptionUtils.getExceptionStackTraceMessage(exception);
                // The trace is cut to its first 2000 characters and followed by a marker.
                desc += "\n" + (trace.length() > 2000 ? trace.substring(0, 2000) + " .... " : trace);
            }

            // The event is reported every time the limit is exceeded, whether or not an exception
            // follows.
            EventDataReporter.capacityReport(scene.isPlatform() ? CapacityLimitEvent.PlatformCapacityLimitEvent.getInstance() :
                    CapacityLimitEvent.BizCapacityLimitEvent.getInstance(), scene.getSceneCode() + " " + desc, scene.getSceneName());

                // The force flag throws even when every configuration layer has turned throwing
                // off.
                if (isThrowException || isForceExceptionWhenOverLimit) {
                    throw exception;
            }

        }
    }


    /**
     * Loads every SaaS config path for this sense as a classpath resource into one Properties
     * object. A later file overrides keys that an earlier file also set. Missing resources are
     * skipped, and a file that fails to load is logged without stopping the others.
     */
    private static void init(){
        try {
            // 1.1加载saas配置
            Properties props = new Properties();
            String[] configPaths = SaasLayer.getConfigByType(ConfigSense.CapacityLimit);
            for (String configPath : configPaths) {
                try (InputStream in = CapacityLimiter.class.getResourceAsStream(configPath);) {
                    if (in != null) {
                        props.load(in);
                    }
                } catch (Exception e) {
                    log.error("load error:" + configPath, e);
                }
            }

            // Copies the merged properties into the concurrent map that limit reads.
            props.stringPropertyNames().forEach(key -> {
                saasConfigMap.put(key, props.getProperty(key));
            });
        } catch (Exception e) {
            log.error(" bos-init saasProperties error", e);
        }
    }

    /**
     * Holds the system-property names for one scene. For scene abc they are
     * capacity.limit.abc.max, capacity.limit.abc.throwException and
     * capacity.limit.abc.recordStack.
     */
    private static class KeyInfo{
        private final String    maxLimitKey;
        private final String    throwExceptionKey;
        private final String    recordStackKey;

        KeyInfo(String sceneCode){
            this.maxLimitKey =  String.format(MAXLIMITESIZE_KEY, sceneCode);
            this.throwExceptionKey = String.format(THROWEXCEPTION_KEY, sceneCode);
            this.recordStackKey = String.format(RECORDSTACKKEY,sceneCode);
        }

    }
}
