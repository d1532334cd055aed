package kd.bos.limiter.constant;

/**
 * Rate-limit algorithm of a scene; the code is the one column falgorithm holds.
 */
public enum Algorithm {
    COUNTER("0"),
    FIXED_WINDOW("1"),
    SLIDING_WINDOW("2");

    private final String code;

    Algorithm(String code) {
        this.code = code;
    }

    /**
     * Returns null for an unknown code.
     */
    public static Algorithm getAlgorithm(String code) {
        for (Algorithm algorithm : values()) {
            if (algorithm.code.equals(code)) {
                return algorithm;
            }
        }
        return null;
    }
}
