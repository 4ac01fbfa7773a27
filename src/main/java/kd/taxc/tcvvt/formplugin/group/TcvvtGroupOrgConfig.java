/*
 * Configures a group-organisation tree in a two-tree selection form built on
 * AbstractOrgGroupSelectPlugin. On new data it loads the left tree and the right tree, whose root
 * is labelled "集团组织", and shows a hint text. The hint tells the user to build the group relation
 * tree by dragging organisations in the right-hand tree. validate sends the right tree root's
 * children to the parent view, and removeOrg resets the tree with the same root label.
 */
package kd.taxc.tcvvt.formplugin.group;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;

@Deprecated
public class TcvvtGroupOrgConfig extends AbstractOrgGroupSelectPlugin{
    

    
    /**
     * Control key of the right-hand tree, whose root children are the result returned by validate.
     */
    private static final String TREE_RIGHT = "tree_right";

    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.loadLeftTree();
        super.loadRightTree(ResManager.loadKDString("集团组织", "TcvvtGroupOrgConfig_0", "taxc-tcvvt"));
        getModel().setValue("textfield", ResManager.loadKDString("温馨提示：请在右侧已选组织中，通过使用鼠标选择组织并进行拖拽的方式，搭建您想要的集团组织关系树。", "TcvvtGroupOrgConfig_2", "taxc-tcvvt"));
    }
    
    @Override
    public boolean validate() {
        // The root node is not returned; only its direct children go back, with any nested
        // children inside them.
        TreeNode root = super.getRoot(TREE_RIGHT);

        List<TreeNode> childList = root.getChildren();
        // An empty or null child list blocks confirmation: a tip asks the user to add an
        // organisation first, and false is returned.
        if (childList != null && !childList.isEmpty()) {
            //返回值
            
            this.getView().returnDataToParent(childList);
            return true;
        }
        
        this.getView().showTipNotification(ResManager.loadKDString("请先添加“组织”。", "TcvvtGroupOrgConfig_1", "taxc-tcvvt"));
        return false;
    }
    
    @Override
    public void removeOrg() {
        // Uses the same root label as loadRightTree, so the reset tree keeps its root text.
        super.backClick(ResManager.loadKDString("集团组织", "TcvvtGroupOrgConfig_0", "taxc-tcvvt"));
    }
}
