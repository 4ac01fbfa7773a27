// Host stand-in: the grid of an entry shown as a tree.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    private boolean collapse = true;

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public boolean isCollapse() {
        return collapse;
    }
}
