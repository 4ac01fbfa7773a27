// Host stand-in: hears clicks on the nodes of a tree control.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    void treeNodeClick(TreeNodeEvent e);
}
