package kd.bos.db.datasource;

/**
 * Stand-in for the host platform's DataSourceInfo.
 */
public class DataSourceInfo {

    private final DBConfig dbConfig;

    DataSourceInfo(DBConfig dbConfig) {
        this.dbConfig = dbConfig;
    }

    public DBConfig getDBConfig() {
        return dbConfig;
    }
}
