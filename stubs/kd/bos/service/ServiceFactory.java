// Host stand-in: the host's services; the app log records each entry as the host would show it.
package kd.bos.service;

import host.Host;
import kd.bos.log.api.ILogService;

public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return (T)(ILogService)info -> Host.emit("appLog", info.getOpName(), "app", info.getBizAppID(),
                "object", info.getBizObjID(), "description", info.getOpDescription());
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
