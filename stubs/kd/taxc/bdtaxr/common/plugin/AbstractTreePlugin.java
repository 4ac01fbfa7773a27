// Tax base module stand-in: the base of a form with tree controls. It keeps each tree's nodes as a
// tree (its root) beside the control, and the node the user last clicked as the current one.
package kd.taxc.bdtaxr.common.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    private final Map<String, TreeNode> roots = new HashMap<>();

    public void addTreeNodeDragListener(String[] keys) {
    }

    public void addEnterListener(String[] keys) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }

    /** Shows the nodes in the tree and links them by parent id; the node without a parent is the root. */
    public void bind(String treeKey, List<TreeNode> nodeList) {
        Map<String, TreeNode> byId = new HashMap<>();
        for (TreeNode n : nodeList) {
            n.setChildren(null);
            byId.put(n.getId(), n);
        }
        TreeNode root = null;
        for (TreeNode n : nodeList) {
            TreeNode parent = byId.get(n.getParentid());
            if (parent != null && parent != n) {
                parent.addChild(n);
            } else if (root == null) {
                root = n;
            }
        }
        TreeView view = getView().getControl(treeKey);
        view.deleteAllNodes();
        view.addNodes(nodeList);
        roots.put(treeKey, root);
    }

    public TreeNode getRoot(String treeKey) {
        return roots.get(treeKey);
    }

    public void setRoot(String treeKey, TreeNode root) {
        roots.put(treeKey, root);
    }

    public TreeNode getNode(String treeKey, String nodeId) {
        TreeNode root = roots.get(treeKey);
        return root == null ? null : root.getTreeNode(nodeId);
    }

    public String getCurrentNodeId(String treeKey) {
        TreeView view = getView().getControl(treeKey);
        return view.getTreeState().getFocusNodeId();
    }

    public void addNode(String treeKey, String parentId, TreeNode node) {
        TreeView view = getView().getControl(treeKey);
        view.addNode(node);
    }

    public void expand(String treeKey, String nodeId) {
    }
}
