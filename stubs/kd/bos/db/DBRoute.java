package kd.bos.db;

/**
 * Stand-in for the host platform's DBRoute: names a database by its route key.
 */
public class DBRoute {

    public static final DBRoute base = new DBRoute("sys");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
