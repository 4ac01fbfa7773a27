// Host stand-in: the model of a tree list's tree. The tree's rows are the entity's rows that meet
// its filters (see TreeListView); query parameters such as "order" sort them.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public class TreeListModel implements ITreeModel {
    private final List<QFilter> treeFilter = new ArrayList<>();
    private final Map<String, Object> queryParas = new HashMap<>();
    private final TreeNode root = new TreeNode("", "root", "root");
    private Object currentNodeId;

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object nodeId) {
        currentNodeId = nodeId;
    }

    public TreeNode getRoot() {
        return root;
    }

    /** The node of the id, reloaded: the root, or a node of the id under the root. */
    public TreeNode refreshNode(Object nodeId) {
        return nodeId == null ? null : root.getId().equals(nodeId) ? root : new TreeNode(root.getId(), String.valueOf(nodeId), "");
    }
}
