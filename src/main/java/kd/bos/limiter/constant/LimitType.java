package kd.bos.limiter.constant;

/**
 * Type of a rate-limit scene; the code is the one column ftype holds.
 */
public enum LimitType {
    LICENSE("1");

    private final String code;

    LimitType(String code) {
        this.code = code;
    }

    /**
     * Returns null for an unknown code.
     */
    public static LimitType getLimitType(String code) {
        for (LimitType limitType : values()) {
            if (limitType.code.equals(code)) {
                return limitType;
            }
        }
        return null;
    }
}
