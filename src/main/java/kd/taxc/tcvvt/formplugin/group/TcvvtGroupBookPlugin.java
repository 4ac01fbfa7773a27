/*
 * Drives a tree entry grid of organisations, "orgrow", on a group book form. Clicking the
 * "orgselect" toolbar item packs each current row's org id, name, code and parent id into string
 * maps and opens the modal "tcvvt_org_group_config" form with them. When that form returns a list
 * of tree nodes, closedCallBack saves the current rows' remark and level by org id and clears the
 * entry. It then rebuilds the grid depth-first from the node tree through createNewEntryRow,
 * putting back the remark of any org id that appears again. The grid is shown fully expanded after
 * binding and after each rebuild.
 */
package kd.taxc.tcvvt.formplugin.group;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.servicehelper.DBServiceHelper;

@Deprecated
public class TcvvtGroupBookPlugin extends AbstractFormPlugin{
    
    
    /**
     * Key of the toolbar item that opens the selection form; it is also the close-callback action
     * id that closedCallBack matches.
     */
    private static final String ITEM_ORGSELECT = "orgselect";
    
    private static final String ENTRYGRID_NAME = "orgrow";
    
    private static final String FIELD_ORGID = "orgid";
    
    
    /**
     * Used both to read the primary key of a basedata value and to set the primary key of each new
     * row.
     */
    private static final String ID = "id";
    
    private static final String FIELD_ORGNAME = "orgname";
    
    private static final String FIELD_ORGCODE = "orgcode";
    
    private static final String FIELD_PARENTID = "parentid";
    
    private static final String FIELD_REMARK = "remark";

    
    private static final String FIELD_LEVEL = "level";
    
    /**
     * Holds the parent row's primary key; this link is what nests rows in the tree grid.
     */
    private static final String PID = "pid";
    
    private static final String ISGROUPNODE = "isgroupnode";
    
    
    
    @Override
    public void registerListener(EventObject e) {
        
        // Without this registration, itemClick would never receive the "orgselect" key from the
        // row toolbar.
        this.addItemClickListeners("rowtoolbarap");
    }
    
    @Override
    public void afterBindData(EventObject e) {
        TreeEntryGrid grid = this.getView().getControl(ENTRYGRID_NAME);
        // Passing false expands every tree level, so nested rows are visible after loading.
        grid.setCollapse(false);
    }
    
    
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        
        if (ITEM_ORGSELECT.equals(key)) {
            DynamicObjectCollection entryList = this.getModel().getEntryEntity(ENTRYGRID_NAME);
            List<Map<String, String>> listNode = new ArrayList<>();

             
            // A null entry leaves the loop skipped, and an empty list is still passed to the
            // selection form.
            if (entryList != null) {
                for (DynamicObject obj : entryList) {
                    Map<String, String> map = new HashMap<>();

                    Object orgIdObj = obj.get(FIELD_ORGID);
                    // orgid can be a basedata object, whose id is then read. Otherwise the field
                    // value is sent.
                    if (orgIdObj instanceof DynamicObject) {
                        DynamicObject org = (DynamicObject) orgIdObj;
                        map.put(FIELD_ORGID, org.getString(ID));
                    } else {
                        map.put(FIELD_ORGID, obj.getString(FIELD_ORGID));
                    }
                    
                    map.put(FIELD_ORGNAME, obj.getString(FIELD_ORGNAME));
                    map.put(FIELD_ORGCODE, obj.getString(FIELD_ORGCODE));

                    // The parent id is first read as a string, then replaced by the basedata id
                    // when the field holds an object. A row with no parent gets "-1", so top-level
                    // rows are sent with parentid "-1".
                    String parentid = obj.getString(FIELD_PARENTID);
                    Object parentObj = obj.get(FIELD_PARENTID);
                    if (parentObj instanceof DynamicObject) {
                        DynamicObject org = (DynamicObject) parentObj;
                        parentid = org.getString(ID);
                    }
                    if (parentid == null) {
                        parentid = "-1";
                    }
                    map.put(FIELD_PARENTID, parentid);
                    listNode.add(map);
                }
            }

            // Tying the callback to ITEM_ORGSELECT lets closedCallBack tell this form's return
            // apart from other child forms.
            CloseCallBack closeCallBack = new CloseCallBack(this, ITEM_ORGSELECT);
            
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setCustomParam("listNode", listNode);
            showParameter.setFormId("tcvvt_org_group_config");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(closeCallBack);
            
            this.getView().showForm(showParameter);
        }
    }    
    
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        
        if (ITEM_ORGSELECT.equals(event.getActionId())) {
            // The child form is expected to return a List<TreeNode>; a null return, such as
            // closing without confirming, leaves the grid unchanged.
            List<TreeNode> listNode = (List<TreeNode>) event.getReturnData();
            if (listNode == null) {
                return;
            }

            IDataModel model = this.getModel();
            int count = model.getEntryRowCount(ENTRYGRID_NAME);

            // Keyed by org id string. If two rows share an org id, the later row's values
            // overwrite the earlier ones. A row without an org id is stored under a null key.
            Map<String, Map<String, Object>> oldValueMap = new HashMap<>(count);
            for (int i = 0; i < count; i++) {
                Object orgIdObj = model.getValue(FIELD_ORGID, i);
                String orgId = orgIdObj == null ? null : orgIdObj.toString();
                if (orgIdObj instanceof DynamicObject) {
                    DynamicObject org = (DynamicObject) orgIdObj;
                    orgId = org.getString(ID);
                }
                Object remark = model.getValue(FIELD_REMARK, i);
                Object level = model.getValue(FIELD_LEVEL, i);

                
                Map<String, Object> map = new HashMap<>();
                map.put(FIELD_REMARK, remark);
                map.put(FIELD_LEVEL, level);
                
                oldValueMap.put(orgId, map);
            }

            // The old values must be captured before this call, because deleting the rows discards
            // them.
            this.getModel().deleteEntryData(ENTRYGRID_NAME);
            DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity(ENTRYGRID_NAME);
            // Top-level nodes start at level 1 with a null pid, so they become root rows of the
            // tree grid.
            this.createNewEntryRow(dynamicObjectCollection.getDynamicObjectType(), listNode, 1, null, null, oldValueMap);
            TreeEntryGrid treeEntry = this.getView().getControl(ENTRYGRID_NAME);
            treeEntry.setCollapse(false);
        }
    }

    
    /**
     * Works depth-first: each node's row is added, then its children are added recursively with
     * level + 1 and this row's key as pid. Example: A with children B and C gives A(level 1, pid
     * null), B(level 2, pid = A's id), C(level 2, pid = A's id).
     */
    private void createNewEntryRow(DynamicObjectType dynamicObjectType, List<TreeNode> listNode, int level, Long pid, String collectOrg, Map<String, Map<String, Object>> oldValueMap) {
        // A node with no children ends the recursion here.
        if (listNode == null || listNode.isEmpty()) {

            return;
        }

        TreeEntryGrid treeEntry = this.getView().getControl(ENTRYGRID_NAME);
        ClientViewProxy client = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);

        // Fetches one id per node at this level in a single batch; each child list gets its own
        // batch in the recursive call.
        long[] pks = DBServiceHelper.genLongIds("tcvvt_group_book.orgrow", listNode.size());
        int pkIndex = 0;
        for (TreeNode node : listNode) {
            DynamicObject newRow = new DynamicObject(dynamicObjectType);
            newRow.set(ID, pks[pkIndex]);
            newRow.set(PID, pid);

            // The returned row index addresses every setValue call below.
            int index = this.getModel().createNewEntryRow(ENTRYGRID_NAME, newRow);

            boolean isgroupnode = false;

            // The node data is cast to a string map, and only the org code is taken from it; id,
            // name and parent come from the node itself.
            Map<String, String> data = (Map<String, String>) node.getData();
            this.getModel().setValue(FIELD_ORGCODE, data.get(FIELD_ORGCODE), index);
            this.getModel().setValue(FIELD_ORGID, node.getId(), index);
            this.getModel().setValue(FIELD_ORGNAME, node.getText(), index);
            this.getModel().setValue(FIELD_PARENTID, node.getParentid(), index);
            this.getModel().setValue(ISGROUPNODE, isgroupnode, index);
            this.getModel().setValue(FIELD_LEVEL, level, index);
            
            if (level == 1) {
                collectOrg = node.getId();
            }
            
            // A remark is put back only when the node's id matched an org id held before the
            // rebuild.
            Map<String, Object> oldMap = oldValueMap.get(node.getId());
            if (oldMap != null) {
                this.getModel().setValue(FIELD_REMARK, oldMap.get(FIELD_REMARK), index);
            }
            
            // Pushes the group-node flag to the client grid for this row as well as setting it in
            // the model.
            client.setEntryFieldValue(treeEntry, ISGROUPNODE, index, isgroupnode);

            
            this.createNewEntryRow(dynamicObjectType, node.getChildren(), level + 1, pks[pkIndex], collectOrg, oldValueMap);
            // The index advances only after the children are built, so the same key serves as this
            // row's id and as its children's pid.
            pkIndex++;
        }
    }
    
}
