package kd.bos.government.metadata;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the host platform's metadata Result: one row, its columns read as text in any case.
 */
public class Result {

    private final Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    void put(String column, String value) {
        values.put(column, value);
    }

    public String getString(String column) {
        return values.get(column);
    }
}
