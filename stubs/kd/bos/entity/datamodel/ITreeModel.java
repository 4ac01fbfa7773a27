// Host stand-in: the model of a tree list's tree: its filters, root and focused node.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {
    List<QFilter> getTreeFilter();

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    TreeNode getRoot();

    TreeNode refreshNode(Object nodeId);
}
