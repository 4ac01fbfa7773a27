// Host stand-in: rows read once, front to back; groupBy(...).count(...) counts rows per group.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterator<Row> {
    private final List<Map<String, Object>> rows;
    private int next;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return new Row(rows.get(next++));
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(fields);
    }

    /**
     * Closing does nothing in this stub, whereas the platform's DataSet frees the resources it
     * holds when it is closed.
     */
    public void close() {
    }

    /** Rows grouped by the values of some fields; finish() gives one row per group. */
    public class GroupbyDataSet {
        private final String[] fields;
        private String countField;

        GroupbyDataSet(String[] fields) {
            this.fields = fields;
        }

        public GroupbyDataSet count(String alias) {
            countField = alias;
            return this;
        }

        public DataSet finish() {
            Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
            for (Map<String, Object> r : rows.subList(next, rows.size())) {
                List<Object> key = new ArrayList<>();
                for (String f : fields) {
                    key.add(r.get(f));
                }
                Map<String, Object> g = groups.computeIfAbsent(key, k -> {
                    Map<String, Object> m = new LinkedHashMap<>();
                    for (int i = 0; i < fields.length; i++) {
                        m.put(fields[i], k.get(i));
                    }
                    m.put(countField, 0);
                    return m;
                });
                if (countField != null) {
                    g.put(countField, (Integer)g.get(countField) + 1);
                }
            }
            next = rows.size();
            return new DataSet(new ArrayList<>(groups.values()));
        }
    }
}
