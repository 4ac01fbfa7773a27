// Host stand-in: the state of one run (current user, the user's permitted orgs, the current org)
// and what the host shows, recorded as JSON lines and printed when a runner prints.
package host;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Host {
    private static long userId = 1L;
    private static long orgId = 0L;
    /** The orgs the user may see; null: all orgs. */
    private static List<Long> permOrgs;
    /** App parameters: app -> parameter -> org id -> value. */
    private static JSONObject appParams = new JSONObject();
    private static final List<JSONObject> OUT = Collections.synchronizedList(new ArrayList<>());
    private static PrintStream print;

    private Host() {
    }

    public static void reset(long user, long org, List<Long> perm) {
        userId = user;
        orgId = org;
        permOrgs = perm;
        appParams = new JSONObject();
        OUT.clear();
        Store.reset();
        Forms.reset();
        Sql.reset();
    }

    public static JSONObject appParams() {
        return appParams;
    }

    public static void setAppParams(JSONObject params) {
        appParams = params == null ? new JSONObject() : params;
    }

    public static void printTo(PrintStream out) {
        print = out;
    }

    public static long userId() {
        return userId;
    }

    public static long orgId() {
        return orgId;
    }

    public static List<Long> permOrgs() {
        return permOrgs;
    }

    public static List<JSONObject> output() {
        return OUT;
    }

    /** Records one thing the host shows: emit("message", "text", "...") gives {"message": "...", ...}. */
    public static void emit(String kind, Object value, Object... more) {
        JSONObject line = new JSONObject(true);
        line.put(kind, plain(value));
        for (int i = 0; i + 1 < more.length; i += 2) {
            line.put(String.valueOf(more[i]), plain(more[i + 1]));
        }
        OUT.add(line);
        if (print != null) {
            print.println(JSON.toJSONString(line));
        }
    }

    public static void saved(DynamicObject row) {
        emit("saved", row.getDynamicObjectType().getName(), "row", row);
    }

    /** A value as plain JSON: rows as maps, references as ids, dates as text. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObjectCollection) {
            List<Object> list = new ArrayList<>();
            for (DynamicObject r : (DynamicObjectCollection)v) {
                list.add(plain(r));
            }
            return list;
        }
        if (v instanceof DynamicObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((DynamicObject)v).rawValues().entrySet()) {
                Object x = e.getValue();
                m.put(e.getKey(), x instanceof DynamicObject ? ((DynamicObject)x).getPkValue() : plain(x));
            }
            return m;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date)v).replace(" 00:00:00", "");
        }
        return v;
    }
}
