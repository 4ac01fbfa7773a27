// Host stand-in: a task the scheduler runs in-process; its progress and custom data are recorded.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import host.Host;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private int progress;
    private final Map<String, Object> customData = new HashMap<>();
    private boolean stopped;

    public abstract void execute(RequestContext rc, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int percent) {
        feedbackProgress(percent, null, null);
    }

    /**
     * Here data is dropped and only percent and desc are recorded; the host's scheduler keeps that
     * data too.
     */
    public void feedbackProgress(int percent, String desc, Map<String, Object> data) {
        progress = percent;
        Host.emit("progress", percent, "desc", desc, "task", getClass().getName());
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        customData.putAll(data);
        Host.emit("customdata", data, "task", getClass().getName());
    }

    public int currentProgress() {
        return progress;
    }

    public Map<String, Object> customData() {
        return customData;
    }

    public boolean isStop() {
        return stopped;
    }

    public void stop() {
        stopped = true;
    }
}
