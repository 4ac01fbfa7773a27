// Host stand-in: the app log service.
package kd.bos.log.api;

public interface ILogService {
    void addLog(AppLogInfo info);
}
