// Host stand-in: calls a service of another app. Those services can't be had here: the call and a
// copy of its arguments (as they were when called) are recorded, and nothing comes back.
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;

import host.Host;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
        Object... paras) {
        Host.emit("service", cloudId + "/" + appId + "/" + serviceName + "." + methodName, "args",
            JSON.parse(JSON.toJSONString(paras)));
        return null;
    }
}
