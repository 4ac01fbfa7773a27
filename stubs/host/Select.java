// Host stand-in: shapes query rows from a select string: "id,name", "org.id org", "org.id as orgid",
// "count(id) as total", "sum(amount) amount", "distinct(org) as org",
// "case when kjqj='01' then '1' ... else kjqj end KJQJ". A reference selected by itself gives its id.
// Selected entry fields give a row per bill and entry row; the filters' entry conditions hold on that row.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class Select {
    private static final Pattern FUNC = Pattern.compile("(?i)(count|sum|max|min|avg|distinct)\\s*\\(\\s*(.+?)\\s*\\)");
    private static final Pattern WHEN = Pattern.compile("(?i)when\\s+([\\w.]+)\\s*=\\s*'([^']*)'\\s+then\\s+'([^']*)'");
    private static final Pattern ELSE = Pattern.compile("(?i)else\\s+([\\w.]+)\\s+end");

    private Select() {
    }

    static final class Column {
        String expr;
        String alias;
        String func;
        String path;
    }

    public static List<Column> parse(String select) {
        List<Column> cols = new ArrayList<>();
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (char c : (select + ",").toCharArray()) {
            if (c == ',' && depth == 0) {
                String item = cur.toString().trim();
                if (!item.isEmpty()) {
                    cols.add(column(item));
                }
                cur.setLength(0);
                continue;
            }
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            cur.append(c);
        }
        return cols;
    }

    private static Column column(String item) {
        Column c = new Column();
        String expr = item;
        String alias = null;
        int sp = item.lastIndexOf(' ');
        if (sp > 0 && !item.endsWith(")") && !item.toLowerCase().endsWith(" end")) {
            alias = item.substring(sp + 1);
            expr = item.substring(0, sp).trim();
            if (expr.toLowerCase().endsWith(" as")) {
                expr = expr.substring(0, expr.length() - 3).trim();
            }
        }
        Matcher m = FUNC.matcher(expr);
        if (m.matches()) {
            c.func = m.group(1).toLowerCase();
            c.path = m.group(2);
        } else if (!expr.toLowerCase().startsWith("case ")) {
            c.path = expr;
        }
        c.expr = expr;
        c.alias = alias != null ? alias : expr;
        return c;
    }

    public static DynamicObjectCollection shape(DynamicObjectType source, List<DynamicObject> rows, String select,
        QFilter[] filters) {
        List<Column> cols = parse(select == null || select.trim().isEmpty() ? "id" : select);
        DynamicObjectType type = new DynamicObjectType(source.getName());
        boolean aggregate = false;
        boolean distinct = false;
        for (Column c : cols) {
            type.addProperty(new DynamicProperty(c.alias, kindOf(source, c)));
            aggregate |= c.func != null && !"distinct".equals(c.func);
            distinct |= "distinct".equals(c.func);
        }
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        if (aggregate) {
            DynamicObject r = new DynamicObject(type);
            for (Column c : cols) {
                r.set(c.alias, aggregate(c, rows));
            }
            out.add(r);
            return out;
        }
        String entry = entryOf(source, cols);
        Set<List<Object>> seen = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(row.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                if (entryRow != null && !Filters.matches(withEntryRow(row, entry, entryRow), filters)) {
                    continue;
                }
                DynamicObject r = new DynamicObject(type);
                List<Object> key = new ArrayList<>();
                for (Column c : cols) {
                    boolean inEntry = entry != null && c.path != null && c.path.startsWith(entry + ".");
                    Object v = !inEntry ? value(row, c) : entryRow == null ? null
                        : Values.comparable(Filters.values(entryRow, c.path.substring(entry.length() + 1)).get(0));
                    r.set(c.alias, v);
                    key.add(v);
                }
                if (!distinct || seen.add(key)) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    /** The bill with only the given row in its entry, as the database's join row sees it. */
    private static DynamicObject withEntryRow(DynamicObject row, String entry, DynamicObject entryRow) {
        DynamicObject d = new DynamicObject(row.getDynamicObjectType());
        d.rawValues().putAll(row.rawValues());
        DynamicObjectCollection one = new DynamicObjectCollection(entryRow.getDynamicObjectType(), d);
        one.add(entryRow);
        d.rawValues().put(entry, one);
        return d;
    }

    /** The entry that selected fields go through: the query then gives a row per entry row. */
    private static String entryOf(DynamicObjectType type, List<Column> cols) {
        for (Column c : cols) {
            String head = c.path == null ? null : c.path.split("\\.")[0];
            DynamicProperty p = head == null ? null : type.getProperty(head);
            if (p != null && p.isEntry()) {
                return p.getName();
            }
        }
        return null;
    }

    private static Object value(DynamicObject row, Column c) {
        if (c.path == null) {
            return caseWhen(row, c.expr);
        }
        return Values.comparable(Filters.values(row, c.path).get(0));
    }

    private static Object caseWhen(DynamicObject row, String expr) {
        Matcher m = WHEN.matcher(expr);
        while (m.find()) {
            if (Filters.test(Values.comparable(row.get(m.group(1))), "=", m.group(2))) {
                return m.group(3);
            }
        }
        Matcher e = ELSE.matcher(expr);
        return e.find() ? Values.comparable(row.get(e.group(1))) : null;
    }

    private static Object aggregate(Column c, List<DynamicObject> rows) {
        if (c.func == null) {
            return rows.isEmpty() ? null : value(rows.get(0), c);
        }
        List<Object> vals = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object v = value(row, c);
            if (v != null) {
                vals.add(v);
            }
        }
        switch (c.func) {
            case "count":
                return (long)vals.size();
            case "sum":
            case "avg":
                BigDecimal sum = BigDecimal.ZERO;
                for (Object v : vals) {
                    sum = sum.add(Values.toDecimal(v));
                }
                return "sum".equals(c.func) || vals.isEmpty() ? sum
                    : sum.divide(BigDecimal.valueOf(vals.size()), 10, BigDecimal.ROUND_HALF_UP);
            default:
                Object best = null;
                for (Object v : vals) {
                    int cmp = best == null ? 0 : Values.compare(v, best);
                    if (best == null || ("max".equals(c.func) ? cmp > 0 : cmp < 0)) {
                        best = v;
                    }
                }
                return best;
        }
    }

    private static String kindOf(DynamicObjectType type, Column c) {
        if ("count".equals(c.func)) {
            return "long";
        }
        if ("sum".equals(c.func) || "avg".equals(c.func)) {
            return "number";
        }
        if (c.path == null) {
            return "text";
        }
        DynamicProperty p = leaf(type, c.path);
        if (p == null) {
            return null;
        }
        return p.isRef() ? "long" : p.getKind();
    }

    /** The property a path ends at, following references and entries. */
    public static DynamicProperty leaf(DynamicObjectType type, String path) {
        String[] parts = path.split("\\.");
        DynamicProperty p = null;
        for (int i = 0; i < parts.length && type != null; i++) {
            p = type.getProperty(parts[i]);
            if (p == null) {
                return null;
            }
            if (i < parts.length - 1) {
                type = p.isEntry() ? p.getEntryType() : p.isRef() ? Meta.entityType(p.getRefEntity()) : null;
            }
        }
        return p;
    }

    /** Sorts rows by an order string: "number", "year desc, id asc". */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] t = part.trim().split("\\s+");
            boolean desc = t.length > 1 && "desc".equalsIgnoreCase(t[1]);
            Comparator<DynamicObject> one = (a, b) -> Values.compare(Filters.values(a, t[0]).get(0),
                Filters.values(b, t[0]).get(0));
            one = desc ? one.reversed() : one;
            cmp = cmp == null ? one : cmp.thenComparing(one);
        }
        rows.sort(cmp);
    }
}
