/*
 * Runs a two-tree page for picking the organisations of a group. The left tree lists orgs with
 * status "1". The right tree starts with a root "-1" plus nodes passed in through the "listNode"
 * custom parameter. The add button copies the selected left nodes under the current right node,
 * skipping those the user lacks permission for or whose tax org status is "3". The remove button
 * deletes the selected right nodes, and it rebuilds an empty root if the root itself was selected.
 * On submit, every org code in the right tree must have a "tctb_tax_main" record and the subclass
 * validate must pass before the page closes. Node data in both trees is a map with "orgname" and
 * "orgcode".
 */
package kd.taxc.tcvvt.formplugin.group;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.plugin.AbstractTreePlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.tcvvt.common.constant.PermItemConst;

/**
 * 组织架构组选择页面插件基类
 * 
 */
@Deprecated
public abstract class AbstractOrgGroupSelectPlugin extends AbstractTreePlugin {
	
	private static final String BTN_GO = "btngo";
	private static final String BTN_BACK = "btnback";
	private static final String TREE_LEFT = "tree_left";
	private static final String TREE_RIGHT = "tree_right";

	@Override
	public void initialize() {
		TreeView rightTreeView = (TreeView) getView().getControl(TREE_RIGHT);
		// Node clicks on the right tree are sent to this plugin.
		rightTreeView.addTreeNodeClickListener(this);
		// 右树节点拖拽
        this.addTreeNodeDragListener(new String[] {TREE_RIGHT});
	}
	
	@Override
    public void registerListener(EventObject e) {
        super.addEnterListener(new String[]{TREE_LEFT, TREE_RIGHT});
        addClickListeners(new String[]{BTN_GO, BTN_BACK,"submit"});
        addClickListeners(new String[]{"searchbefore_tree_left","searchnext_tree_left",
                "searchbefore_tree_right","searchnext_tree_right"});
    }
	
	@Override
	public void afterCreateNewData(EventObject e) {
		loadLeftTree();
        loadRightTree(ResManager.loadKDString("汇总组织", "AbstractOrgGroupSelectPlugin_0", "taxc-tcvvt", new Object[0]));
	}
	
	
	/**
	 * 处理添加、移除、搜索和提交按钮
	 * 
	 */
	@Override
	public void click(EventObject evt) {
		Control control = (Control)evt.getSource();
		String key = control.getKey();
		if (BTN_GO.equals(key)) {
			goClick();
		}else if (BTN_BACK.equals(key)) {
			removeOrg();
		}
		// Search buttons are passed to the base class click. No other key reaches it.
		if (key.startsWith("searchbefore_") || key.startsWith("searchnext_")) {
			super.click(evt);			
		}
		if ("submit".equals(key)) {
			// 检查组织配置
			if (!checkOrgConf()) {
				return;
			}
			if (!validate()) {
				return;
			}
            getView().close();
        }
	}
	
	/**
	 * 获取树结构中所有组织编码，包含树层级
	 * 
	 * @param treeNode 树结构
	 * @return 组织编码
	 */
	public List<String> getTreeOrg(TreeNode treeNode) {
    	// The root itself is skipped; descendants are collected depth-first, each parent before
    	// its children. For example, root→A→B plus root→C gives the codes of A, B and C.
    	List<String> idlist = new ArrayList<>();
    	if (treeNode != null && !CollectionUtils.isEmpty(treeNode.getChildren())) {
    		for (TreeNode node : treeNode.getChildren()){
        		idlist.addAll(childList(node));
        	}
    	}
    	return idlist;
    }
    
    private List<String> childList(TreeNode treeNode){
    	List<String> idlist = new ArrayList<>();
    	if (treeNode != null) {
    		// This expects the data to be a map with "orgcode", as the node builders in this class
    		// set it.
    		idlist.add((String) ((Map) treeNode.getData()).get("orgcode"));
    		if (!CollectionUtils.isEmpty(treeNode.getChildren())) {
    			for (TreeNode node : treeNode.getChildren()){
            		idlist.addAll(childList(node));
            	}
    		}
    	}
    	return idlist;
    }
    
    /**
     * 检查组织配置
     * 
     * @return 是否通过检查
     */
    public boolean checkOrgConf() {
    	TreeNode root = getRoot(TREE_RIGHT);
    	List<String> orgs = getTreeOrg(root);
		DynamicObject[] orgAar = BusinessDataServiceHelper.load("tctb_tax_main",
				"orgid.number", new QFilter[] { new QFilter("orgid.number", "in", orgs) });
		
		List<String> existNumberList = new ArrayList<>(16);
		for(int i = 0; i < orgAar.length; i++) {
			existNumberList.add(orgAar[i].getString("orgid.number"));
		}
		List<String> noExistList = new ArrayList<>();
		// Codes are compared as strings. For example, if the codes are A, B and C and only A and C
		// have records, the tip names B.
		for(String number : orgs) {
			if(!existNumberList.contains(number))
				noExistList.add(number);
		}
		if(noExistList.size()>0) {
			String join = StringUtils.join(noExistList.toArray(), '、');
			this.getView().showTipNotification(String.format(ResManager.loadKDString("“%1$s”请先在基础设置-税务信息中完善税务信息。", "AbstractOrgGroupSelectPlugin_1", "taxc-tcvvt", new Object[0]), join));
			return false;
		}
		return true;
    }
	
	/**
	 * 是否通过检查校验
	 * 
	 * @return 是否通过
	 */
	public abstract boolean validate();
	
	
	/**
	 * 移除所选组织
	 */
	public void removeOrg() {
		backClick(ResManager.loadKDString("汇总组织", "AbstractOrgGroupSelectPlugin_0", "taxc-tcvvt", new Object[0]));
	}
	
	/**
	 * 已选组织
	 */
	public void goClick() {
		TreeView leftTreeView = (TreeView) this.getView().getControl(TREE_LEFT);
		List<String> selectIds = leftTreeView.getTreeState().getSelectedNodeId();
		// With nothing selected, a tip is shown and the right tree is left unchanged.
		if (selectIds.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择左树节点。", "AbstractOrgGroupSelectPlugin_2", "taxc-tcvvt", new Object[0]));
			return ;
		}
		DynamicObjectCollection collection = QueryServiceHelper.query("tctb_tax_main", "orgid,taxorg.status as status", 
				new QFilter[] {new QFilter("orgid", "in", selectIds.stream().map(v -> Long.parseLong(v)).distinct().collect(Collectors.toList()))});
		// This maps each org id string to its tax org status, and the status is used below to
		// reject disabled orgs.
		Map<String, String> statusByOrgId = collection.stream().collect(Collectors.toMap(k -> k.getString("orgid"), v -> v.getString("status")));
		// New nodes go under whichever right node is current, which is the root after loading or
		// after a removal.
		String currId = getCurrentNodeId(TREE_RIGHT);
		TreeNode currNode = this.getNode(TREE_RIGHT, currId);
		HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(), "tctb_org_group_latest",
				PermItemConst.VIEW);
		for (String nodeId : selectIds) {
			TreeNode leftNode = this.getNode(TREE_LEFT, nodeId);
			// A rejected node only shows an error and is skipped, so the other selected nodes are
			// still added. Users with all-org permission skip the per-org check.
			if (!hasPermOrgResult.hasAllOrgPerm() && !hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(nodeId))) {
				this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前用户无组织“%s”的操作权限，请联系管理员进行用户授权。", "AbstractOrgGroupSelectPlugin_3", "taxc-tcvvt", new Object[0]), leftNode.getText()));
				continue;
			}else if ("3".equals(statusByOrgId.get(nodeId))) {
				this.getView().showErrorNotification(String.format(ResManager.loadKDString("组织编码:%1$s组织名称:%2$s已禁用，如需设为汇总组织，请先在税务组织中启用。", "AbstractOrgGroupSelectPlugin_4", "taxc-tcvvt", new Object[0]), ((Map)leftNode.getData()).get("orgcode"), leftNode.getText()));
				continue;
			}
    	    // The new node takes the left node's id, text and the same data object, but is
    	    // re-parented to the current right node.
    	    TreeNode node = new TreeNode();
    	    node.setId(leftNode.getId());
    	    node.setText(leftNode.getText());
    	    node.setParentid(currNode.getId());
    	    node.setData(leftNode.getData());
    		// The child is added both to the current node object and, through addNode, to the
    		// right tree.
    		currNode.addChild(node);
        	addNode(TREE_RIGHT, currId, node);
		}
        expand(TREE_RIGHT, currId);
	}
	
	/**
	 * 从右树删除所选节点，选中根节点时重建根节点
	 * 
	 * @param rootName 根节点名称
	 */
	public void backClick(String rootName) {
		TreeView rightTreeView = (TreeView) this.getView().getControl(TREE_RIGHT);
		List<String> selectIds = rightTreeView.getTreeState().getSelectedNodeId();
		rightTreeView.deleteNodes(selectIds);
		// "-1" is the root id; selecting it clears the whole tree and puts back an empty root with
		// the given name.
		if (selectIds.contains("-1")) {
			TreeNode root = new TreeNode();
			root.setId("-1");
			root.setText(rootName);
			root.setParentid("");
			rightTreeView.deleteAllNodes();
			rightTreeView.addNode(root);
			setRoot(TREE_RIGHT, root);
		}else {
			TreeNode root = getRoot(TREE_RIGHT);
			// Otherwise the selected ids are also removed from the stored root's children, and the
			// root is stored again.
			for (String id : selectIds) {
				root.deleteChildNode(id);
			}
			rightTreeView.deleteNodes(selectIds);
			setRoot(TREE_RIGHT, root);
		}
		// A simulated click on the root makes it the current node for later adds.
		rightTreeView.treeNodeClick("", "-1");
	}
	
	/**
	 * 加载组织
	 */
	public void loadLeftTree() {
		DynamicObjectCollection dcs = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("status", "1"));
		// If the query finds nothing, the left tree is left unbound.
		if (dcs == null || dcs.isEmpty()) {
			return;
		}
		List<TreeNode> nodeList = new ArrayList<>();
		for (DynamicObject obj : dcs) {
			TreeNode leftNode = new TreeNode();
			String id = obj.getString("id");
			String name = obj.getString("name");
			// The queried parent id is kept on each node, which links each node to its parent in
			// the bound list.
			String parentid = obj.getString("parentid");
			leftNode.setParentid(parentid);
			leftNode.setId(id);
			leftNode.setText(name);
			Map<String,String> data = new HashMap<>();
			data.put("orgname", name);
			data.put("orgcode", obj.getString("number"));
			leftNode.setData(data);
	        nodeList.add(leftNode);
		}
		this.bind(TREE_LEFT, nodeList);
		TreeUtils.expandAll((TreeView) this.getView().getControl(TREE_LEFT), getRoot(TREE_LEFT));
	}
	
	/**
	 * 根据传入的listNode参数，设置右边选择组织树
	 */
    public void loadRightTree(String rootName) {
    	Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
    	// listNode may come as a list of maps or as a JSONArray; without it size() fails on null.
    	JSONArray jSONArray = (JSONArray) JSON.toJSON(customParams.get("listNode"));
    	List<TreeNode> listNode = new ArrayList<>(jSONArray.size());
    	for (int i=0; i < jSONArray.size(); i++) {
    		JSONObject jsonObj = jSONArray.getJSONObject(i);
    		TreeNode node = new TreeNode();
    		// Each entry supplies "orgid", "orgname", "parentid" and "orgcode". The data map
    		// repeats the left tree's keys so getTreeOrg can read "orgcode" from these nodes.
    		node.setId(jsonObj.getString("orgid"));
    		node.setText(jsonObj.getString("orgname"));
    		node.setParentid(jsonObj.getString("parentid"));
    		Map<String,String> data = new HashMap<>();
    		data.put("orgname", jsonObj.getString("orgname"));
    		data.put("orgcode", jsonObj.getString("orgcode"));
    		node.setData(data);
    		listNode.add(node);
    	}
    	
		TreeNode rootRight = new TreeNode();
		// backClick checks for this same root id "-1".
		rootRight.setId("-1");
		rootRight.setText(rootName);
		rootRight.setParentid("");
		List<TreeNode> nodeList = new ArrayList<>();
		nodeList.add(rootRight);
		nodeList.addAll(listNode);
		rootRight.setIsOpened(true);
		this.bind(TREE_RIGHT, nodeList);
		TreeView treeView = (TreeView) this.getControl(TREE_RIGHT);
		// Focusing the root and clicking it makes the root the current node, so adds land under it
		// until another node is clicked.
		treeView.focusNode(rootRight);
		// 点击根节点
		treeView.treeNodeClick(null, rootRight.getId());
    }

}
