// Host stand-in: the tree control of a tree list; focusing or clicking a node makes it current.
package kd.bos.form.control;

import kd.bos.entity.tree.TreeNode;
import kd.bos.list.ITreeListView;

public class TreeView extends Control {
    public void updateNode(TreeNode node) {
    }

    public void focusNode(TreeNode node) {
        ((ITreeListView)getView()).getTreeModel().setCurrentNodeId(node.getId());
    }

    public void treeNodeClick(String parentId, String nodeId) {
        ((ITreeListView)getView()).getTreeModel().setCurrentNodeId(nodeId);
    }
}
