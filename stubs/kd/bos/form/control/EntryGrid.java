// Host stand-in: the grid that shows an entry; its focus row is the model's current row.
package kd.bos.form.control;

public class EntryGrid extends Control {
    public EntryState getEntryState() {
        return new EntryState(getView().getModel().getEntryCurrentRowIndex(getKey()));
    }

    /** The state of the grid as the user left it. */
    public static class EntryState {
        private final int focusRow;

        public EntryState(int focusRow) {
            this.focusRow = focusRow;
        }

        public int getFocusRow() {
            return focusRow;
        }
    }
}
