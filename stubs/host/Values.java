// Host stand-in: converts values to the kind of the field that holds them.
package host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public final class Values {
    private Values() {
    }

    public static Object convert(String kind, Object v) {
        if (v == null || kind == null) {
            return v;
        }
        switch (kind) {
            case "localetext":
                return v instanceof OrmLocaleValue ? v : new OrmLocaleValue(String.valueOf(v));
            case "text":
            case "combo":
                return v instanceof Boolean ? ((Boolean)v ? "1" : "0") : String.valueOf(v);
            case "number":
                return toDecimal(v);
            case "integer":
                return v instanceof String && ((String)v).isEmpty() ? null : toDecimal(v).intValue();
            case "long":
                return v instanceof String && ((String)v).isEmpty() ? null : toDecimal(v).longValue();
            case "date":
                return toDate(v);
            case "boolean":
                return toBoolean(v);
            case "ref":
                if (v instanceof DynamicObject) {
                    return v;
                }
                if (v instanceof String && ((String)v).trim().isEmpty()) {
                    return null;
                }
                return toDecimal(v).longValue();
            default:
                return v;
        }
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal)v;
        }
        if (v instanceof Boolean) {
            return (Boolean)v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof DynamicObject) {
            return toDecimal(((DynamicObject)v).getPkValue());
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date)v).getTime());
        }
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static Boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean)v;
        }
        String s = String.valueOf(v).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date)v;
        }
        if (v instanceof Number) {
            return new Date(((Number)v).longValue());
        }
        String s = String.valueOf(v).trim();
        if (s.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd", "yyyy-MM", "yyyy"};
        for (String p : patterns) {
            if (s.length() == p.length() || (p.length() == 19 && s.length() > 10)) {
                try {
                    SimpleDateFormat f = new SimpleDateFormat(p);
                    f.setLenient(false);
                    return f.parse(s);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    /** Normalises a value for comparison: texts of several languages to their text, references to their id, booleans to 1/0. */
    public static Object comparable(Object v) {
        if (v instanceof LocaleString) {
            return v.toString();
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject)v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean)v ? 1 : 0;
        }
        return v;
    }

    /** Compares two values as numbers, dates or text, whichever both can be. */
    public static int compare(Object a, Object b) {
        a = comparable(a);
        b = comparable(b);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Date || b instanceof Date) {
            try {
                return toDate(a).compareTo(toDate(b));
            } catch (IllegalArgumentException e) {
                return String.valueOf(a).compareTo(String.valueOf(b));
            }
        }
        if ((a instanceof Number || b instanceof Number) && isNumber(a) && isNumber(b)) {
            return toDecimal(a).compareTo(toDecimal(b));
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    public static boolean isNumber(Object v) {
        if (v instanceof Number) {
            return true;
        }
        return v instanceof String && ((String)v).trim().matches("[-+]?\\d+(\\.\\d+)?");
    }
}
