/*
 * Holds one capacity check's settings for CapacityLimiter to read on each check. These are the
 * code, display name, limit, unit, and the flags for throwing, forcing, platform versus business,
 * stack recording and message assembly. Every field can be changed through a setter. Only the
 * limit is volatile, because getMaxLimit may rewrite it while reading it.
 */
package kd.bos.capacity.limiter;

/**
 *  容量限制场景
 *
 *  配置优先级(由低到高):
 *  1) 场景自身的默认值: maxLimit(可由maxLimitPropKey对应的系统属性覆盖)、throwExceptionWhenOverLimit、isRecordStack
 *  2) saas配置文件: sceneCode.max 和 sceneCode.throwException
 *  3) 系统属性: capacity.limit.sceneCode.max、capacity.limit.sceneCode.throwException、
 *     capacity.limit.sceneCode.recordStack; 未设置时使用全局的 capacity.limit.throwException、capacity.limit.recordStack
 *
 *  超出限制时按 $PlatformCapacityLimitEvent 或 $BizCapacityLimitEvent 上报事件
 */
public class CapacityScene {
    private String              sceneCode;                  //场景编码
    private String              sceneName;                  //场景名称
    /**
     * This field is volatile because getMaxLimit can write it from any thread that reads the
     * limit.
     */
    private volatile long       maxLimit;                   //最大限制
    /**
     * When this key is set, getMaxLimit replaces maxLimit with the value of this system property
     * each time the limit is read.
     */
    private String              maxLimitPropKey;            //动态设置大小限制的key
    /**
     * The unit is joined straight onto the numbers in the message. The default empty string shows
     * the bare numbers.
     */
    private String              showUnit = "";              //限制条描述单位( MB,m)
    private boolean             throwExceptionWhenOverLimit;//超出限制后是否抛出异常,true抛出
    private boolean             isPlatform;                 //是否是平台容量限制

    /**
     * 是否记录异常栈
     */
    private boolean isRecordStack;

    /**
     * 是否返回描述中拼接sceneNumber+场景描述等信息， 默认true
     */
    private boolean isMessageAppend = true;

    /**
     * Leaves code and name null, the limit at 0, and every flag false except message append. With
     * a limit of 0, any positive size exceeds it.
     */
    public CapacityScene() {
    }

    /**
     * @param sceneCode                  :场景编码
     * @param sceneName                  :场景名称
     * @param maxLimit                   :最大限制
     * @param throwExceptionWhenOverLimit：超出限制后是否抛出异常,true抛出
     * @param isPlatform:                true 平台容量 false业务容量
     * @param isRecordStack：            是否记录异常栈
     */
    public CapacityScene(String sceneCode, String sceneName, long maxLimit, boolean throwExceptionWhenOverLimit,
                         boolean isPlatform, boolean isRecordStack) {
        this.sceneCode = sceneCode;
        this.sceneName = sceneName;
        this.maxLimit = maxLimit;
        this.throwExceptionWhenOverLimit = throwExceptionWhenOverLimit;
        this.isPlatform = isPlatform;
        this.isRecordStack = isRecordStack;
    }

    public String getSceneCode() {
        return sceneCode;
    }

    public void setSceneCode(String sceneCode) {
        this.sceneCode = sceneCode;
    }

    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public long getMaxLimit() {
        // The parsed value is written back into the field, so it stays in place after the property
        // is removed. Example: the limit is 100 and the property is "200", so 200 is returned.
        // Once the property is cleared, calls still return 200. A non-numeric value keeps the
        // previous limit.
        if (maxLimitPropKey != null) {
            String propValue = System.getProperty(maxLimitPropKey);
            if (propValue != null) {
                try {
                    maxLimit = Long.parseLong(propValue);
                } catch (NumberFormatException e) {
                    //ignore
                }
            }
        }
        return maxLimit;
    }

    public void setMaxLimit(long maxLimit) {
        this.maxLimit = maxLimit;
    }

    public boolean isThrowExceptionWhenOverLimit() {
        return throwExceptionWhenOverLimit;
    }

    public void setThrowExceptionWhenOverLimit(boolean throwExceptionWhenOverLimit) {
        this.throwExceptionWhenOverLimit = throwExceptionWhenOverLimit;
    }

    public boolean isPlatform() {
        return isPlatform;
    }

    public void setPlatform(boolean platform) {
        isPlatform = platform;
    }

    public String getShowUnit() {
        return showUnit;
    }

    public void setShowUnit(String showUnit) {
        this.showUnit = showUnit;
    }

    public boolean isRecordStack() {
        return isRecordStack;
    }

    public void setRecordStack(boolean recordStack) {
        isRecordStack = recordStack;
    }

    public void setMaxLimitPropKey(String maxLimitPropKey) {
        this.maxLimitPropKey = maxLimitPropKey;
    }

    /**
     * When true, CapacityLimiter throws on overflow whatever the throw settings resolve to, and it
     * adds a note saying so to appended messages.
     */
    private boolean forceExceptionWhenOverLimit;//强制抛出异常

    public boolean isForceExceptionWhenOverLimit() {
        return forceExceptionWhenOverLimit;
    }

    public void setForceExceptionWhenOverLimit(boolean forceExceptionWhenOverLimit) {
        this.forceExceptionWhenOverLimit = forceExceptionWhenOverLimit;
    }

    /**
     * When false, CapacityLimiter uses the caller's message alone as the description, with no
     * scene name, limit or size.
     */
    public boolean isMessageAppend() {
        return isMessageAppend;
    }

    public void setMessageAppend(boolean messageAppend) {
        isMessageAppend = messageAppend;
    }
}
