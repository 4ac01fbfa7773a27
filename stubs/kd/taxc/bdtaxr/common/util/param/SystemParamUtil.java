// Tax base module stand-in: app parameters per org, from the run's data (the script's
// "appParams": app -> parameter -> org id -> value).
package kd.taxc.bdtaxr.common.util.param;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Host;

public class SystemParamUtil {
    public static Object getAppParameter(String app, String key, Long orgId) {
        JSONObject appParams = Host.appParams().getJSONObject(app);
        JSONObject param = appParams == null ? null : appParams.getJSONObject(key);
        Object value = param == null ? null : param.get(String.valueOf(orgId));
        // A reference parameter comes as a map of its values ("id", "number", ...).
        return value instanceof JSONObject ? new HashMap<>((JSONObject)value) : value;
    }

    public static Map<Long, Object> getAppParameterBatch(String app, String key, List<Long> orgIds) {
        Map<Long, Object> values = new HashMap<>();
        for (Long orgId : orgIds) {
            values.put(orgId, getAppParameter(app, key, orgId));
        }
        return values;
    }
}
