// Host stand-in: when the scheduler runs a job.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
