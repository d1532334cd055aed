package kd.bos.db;

import java.sql.ResultSet;

/**
 * Stand-in for the host platform's result set handler that DB.query hands the rows to.
 */
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
