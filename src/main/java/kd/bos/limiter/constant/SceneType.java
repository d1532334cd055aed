package kd.bos.limiter.constant;

/**
 * Type of a concurrency scene; the code is the one column fscene_type holds.
 */
public enum SceneType {
    TEMPTABLE(1);

    private final int code;

    SceneType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
