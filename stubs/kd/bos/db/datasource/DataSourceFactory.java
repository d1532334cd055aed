package kd.bos.db.datasource;

/**
 * Stand-in for the host platform's DataSourceFactory: the database instance of a route comes from
 * the system properties "db.&lt;routeKey&gt;.clusterUrl" (a cluster) or "db.&lt;routeKey&gt;.ip"
 * and "db.&lt;routeKey&gt;.port" (a single server).
 */
public class DataSourceFactory {

    public static DataSourceInfo getDataSource(String tenantId, String routeKey, String accountId, boolean flag) {
        String prefix = "db." + routeKey + ".";
        return new DataSourceInfo(new DBConfig(System.getProperty(prefix + "clusterUrl"),
                System.getProperty(prefix + "ip"), Integer.getInteger(prefix + "port", 0)));
    }
}
