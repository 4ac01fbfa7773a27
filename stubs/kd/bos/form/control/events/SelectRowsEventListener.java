// Host stand-in: a listener of an entry's selected rows.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
}
