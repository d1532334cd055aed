package kd.bos.limiter.constant;

/**
 * SQL operation on a temp table that TmpTableLimiter limits.
 */
public enum TmpTableAction {
    CREATE("create"),
    INSERT("insert");

    private final String name;

    TmpTableAction(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
