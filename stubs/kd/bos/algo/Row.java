// Host stand-in: one row of a DataSet, values by field name.
package kd.bos.algo;

import java.util.Map;

import host.Values;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        Object v = values.get(field);
        return v == null ? null : String.valueOf(v);
    }

    public Long getLong(String field) {
        Object v = values.get(field);
        return v == null ? null : Values.toDecimal(v).longValue();
    }

    public Integer getInteger(String field) {
        Object v = values.get(field);
        return v == null ? null : Values.toDecimal(v).intValue();
    }
}
