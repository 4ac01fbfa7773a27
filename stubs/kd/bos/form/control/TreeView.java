// Host stand-in: a tree control: the nodes it shows, the selected nodes and the focused node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import kd.bos.list.ITreeListView;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    /** The nodes the tree shows and the nodes the user selected. */
    public static class TreeState {
        private final List<String> selectedNodeId = new ArrayList<>();
        private String focusNodeId;

        public List<String> getSelectedNodeId() {
            return selectedNodeId;
        }

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
        Host.emit("treeNode", node.getId(), "tree", getKey(), "text", node.getText(), "parent", node.getParentid());
    }

    public void addNodes(List<TreeNode> list) {
        for (TreeNode n : list) {
            addNode(n);
        }
    }

    public void deleteNodes(List<String> ids) {
        nodes.removeIf(n -> ids.contains(n.getId()));
        Host.emit("treeNodesRemoved", ids, "tree", getKey());
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void updateNode(TreeNode node) {
    }

    /** Focusing or clicking a node makes it current; in a tree list, the list's current node. */
    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node.getId();
        if (getView() instanceof ITreeListView) {
            ((ITreeListView)getView()).getTreeModel().setCurrentNodeId(node.getId());
        }
    }

    public void expand(String nodeId) {
    }

    /** Clicks a node as the user would: its listeners hear it. */
    public void treeNodeClick(String parentId, String nodeId) {
        treeState.focusNodeId = nodeId;
        if (getView() instanceof ITreeListView) {
            ((ITreeListView)getView()).getTreeModel().setCurrentNodeId(nodeId);
        }
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : clickListeners) {
            l.treeNodeClick(e);
        }
    }
}
