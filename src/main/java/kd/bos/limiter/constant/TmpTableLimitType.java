package kd.bos.limiter.constant;

/**
 * What a temp-table limit counts over.
 */
public enum TmpTableLimitType {
    DB_INSTANCE("DB_INSTANCE");

    private final String name;

    TmpTableLimitType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
