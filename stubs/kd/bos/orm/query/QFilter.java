// Host stand-in: a query condition "property cp value", chained with and/or. The store evaluates
// it for real (host.Filters), with AND binding tighter than OR as in SQL.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The includeChild flag is ignored, so only this filter's own nests come back, not those
     * inside nested filters.
     */
    public List<QFilterNest> getNests(boolean includeChild) {
        return nests;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    /** SQL text of the condition, as the host's ORM would put it in a where clause. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (!cp.startsWith("is ")) {
            sb.append(' ').append(sqlValue(value, cp.contains("in")));
        }
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.getOp()).append(" (").append(n.getFilter()).append(')');
        }
        return nests.isEmpty() ? sb.toString() : "(" + sb + ")";
    }

    private static String sqlValue(Object v, boolean list) {
        if (list) {
            StringBuilder sb = new StringBuilder("(");
            for (Object o : toList(v)) {
                sb.append(sb.length() > 1 ? "," : "").append(sqlValue(o, false));
            }
            return sb.append(')').toString();
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof java.util.Date) {
            return "'" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v) + "'";
        }
        return v == null ? "null" : "'" + String.valueOf(v).replace("'", "''") + "'";
    }

    /** The values of an in / not in condition: a collection, an array or one value. */
    public static List<Object> toList(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>)v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                list.add(java.lang.reflect.Array.get(v, i));
            }
        } else if (v != null) {
            list.add(v);
        }
        return list;
    }

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
