// Host stand-in: hears files uploaded to a form.
package kd.bos.form.control.events;

public interface UploadListener {
}
