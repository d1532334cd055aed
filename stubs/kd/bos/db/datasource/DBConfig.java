package kd.bos.db.datasource;

/**
 * Stand-in for the host platform's DBConfig: a cluster when it has a cluster URL, else one server.
 */
public class DBConfig {

    private final String clusterDbUrl;
    private final String ip;
    private final int port;

    DBConfig(String clusterDbUrl, String ip, int port) {
        this.clusterDbUrl = clusterDbUrl;
        this.ip = ip;
        this.port = port;
    }

    public boolean isCluster() {
        return clusterDbUrl != null;
    }

    public String getClusterDbUrl() {
        return clusterDbUrl;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}
