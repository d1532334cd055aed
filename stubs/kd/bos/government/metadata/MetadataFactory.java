package kd.bos.government.metadata;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.government.metadata.db.DBRequest;

/**
 * Stand-in for the host platform's MetadataFactory: its statement runs a query through kd.bos.db.DB
 * and gives the rows as text, numbers as plain digits and timestamps as yyyy-MM-dd HH:mm:ss.
 */
public class MetadataFactory {

    public static Statement getStatement() {
        return new Statement();
    }

    public static class Statement {

        public List<Result> executeQuery(DBRequest request) {
            DBRequest.QueryRequest query = request.getQueryRequest();
            return DB.query(DBRoute.base, query.getSql(), query.getParams(), rs -> {
                List<Result> rows = new ArrayList<>();
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Result row = new Result();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        Object value = rs.getObject(i);
                        String text;
                        if (value instanceof BigDecimal) {
                            text = ((BigDecimal) value).toPlainString();
                        } else if (value instanceof Date) {
                            text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
                        } else {
                            text = value == null ? null : value.toString();
                        }
                        row.put(meta.getColumnLabel(i), text);
                    }
                    rows.add(row);
                }
                return rows;
            });
        }
    }
}
