// Host stand-in: the grid of an entry.
package kd.bos.form.control;

public class EntryGrid extends Control {
}
