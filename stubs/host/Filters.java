// Host stand-in: evaluates QFilter on a row: =, !=, <>, >, >=, <, <=, in, not in, like, not like,
// ftlike, is null, is not null, chained with and/or (AND binds tighter), paths through references
// and entries (a condition on an entry field holds when one entry row meets it). A reference is
// compared by the id it holds, as the database compares the column.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class Filters {
    private Filters() {
    }

    public static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(row, f)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean matches(DynamicObject row, QFilter f) {
        boolean any = false;
        boolean all = test(row, f);
        for (QFilter.QFilterNest n : f.getNests(true)) {
            if ("OR".equals(n.getOp())) {
                any |= all;
                all = matches(row, n.getFilter());
            } else {
                all = all && matches(row, n.getFilter());
            }
        }
        return any || all;
    }

    private static boolean test(DynamicObject row, QFilter f) {
        String cp = f.getCP();
        if ("1".equals(f.getProperty()) && f.getValue() != null) {
            return Values.compare(1, f.getValue()) == 0;
        }
        List<Object> vals = values(row, f.getProperty());
        if (vals.isEmpty()) {
            vals.add(null);
        }
        for (Object v : vals) {
            if (test(v, cp, f.getValue())) {
                return true;
            }
        }
        return false;
    }

    static boolean test(Object v, String cp, Object value) {
        v = Values.comparable(v);
        switch (cp) {
            case "=":
                return value == null ? v == null : v != null && Values.compare(v, value) == 0;
            case "!=":
            case "<>":
                return !test(v, "=", value);
            case ">":
                return v != null && Values.compare(v, value) > 0;
            case ">=":
                return v != null && Values.compare(v, value) >= 0;
            case "<":
                return v != null && Values.compare(v, value) < 0;
            case "<=":
                return v != null && Values.compare(v, value) <= 0;
            case "in":
                for (Object o : QFilter.toList(value)) {
                    if (test(v, "=", Values.comparable(o))) {
                        return true;
                    }
                }
                return false;
            case "not in":
                return !test(v, "in", value);
            case "like":
                return v != null && like(String.valueOf(v), String.valueOf(value));
            case "not like":
                return !test(v, "like", value);
            case "ftlike":
                return v != null && String.valueOf(v).contains(String.valueOf(value).replace("%", ""));
            case "is null":
                // Blank or all-space text also counts as null in this stub, whereas SQL IS NULL
                // holds only for a null column.
                return v == null || String.valueOf(v).trim().isEmpty();
            case "is not null":
                return !test(v, "is null", null);
            default:
                throw new IllegalArgumentException("compare operator not known: " + cp);
        }
    }

    private static boolean like(String v, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(v).matches();
    }

    /** The values at a path: one for a plain path, one per entry row for a path through an entry. */
    public static List<Object> values(Object obj, String path) {
        List<Object> out = new ArrayList<>();
        if (!(obj instanceof DynamicObject)) {
            out.add(null);
            return out;
        }
        DynamicObject d = (DynamicObject)obj;
        int dot = path.indexOf('.');
        DynamicProperty leaf = dot < 0 ? d.getDynamicObjectType().getProperty(path) : null;
        if (leaf != null && leaf.isRef()) {
            Object raw = d.rawValues().get(leaf.getName());
            out.add(raw instanceof DynamicObject ? ((DynamicObject)raw).getPkValue() : raw);
            return out;
        }
        if (dot < 0 || d.rawValues().containsKey(path)) {
            out.add(d.get(path));
            return out;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        DynamicProperty p = d.getDynamicObjectType().getProperty(head);
        if ("id".equalsIgnoreCase(rest) && (p == null || !p.isEntry())) {
            out.add(d.get(path));
            return out;
        }
        Object v = d.get(head);
        if (v instanceof DynamicObjectCollection) {
            for (DynamicObject r : (DynamicObjectCollection)v) {
                out.addAll(values(r, rest));
            }
            return out;
        }
        return values(v, rest);
    }
}
