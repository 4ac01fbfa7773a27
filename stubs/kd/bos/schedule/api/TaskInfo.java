// Host stand-in: what the scheduler knows of a task run: its state, progress and the custom data
// the task fed back (as JSON text).
package kd.bos.schedule.api;

public class TaskInfo {
    private String status;
    private int progress;
    private String data;
    private boolean taskEnd;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }
}
