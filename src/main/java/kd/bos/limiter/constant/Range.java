package kd.bos.limiter.constant;

/**
 * Range a limit counts over; the code is the one column frange holds in both scene tables.
 */
public enum Range {
    NODE(0),
    THREAD(1),
    CLUSTER(2);

    private final int code;

    Range(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns null for an unknown code.
     */
    public static Range getRange(String code) {
        for (Range range : values()) {
            if (String.valueOf(range.code).equals(code)) {
                return range;
            }
        }
        return null;
    }
}
