// Host stand-in: listens to rows selected in an entry grid.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
}
