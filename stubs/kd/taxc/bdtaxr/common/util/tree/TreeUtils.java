// Tax base module stand-in: org lists for org trees (an org's parent is its parent under the
// administrative org view "01" in bos_org_structure) and the orgs (bos_org rows) a user holds.
package kd.taxc.bdtaxr.common.util.tree;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeUtils {
    public static Map<String, Object> convertParam(String key, Object value) {
        Map<String, Object> param = new HashMap<>();
        param.put(key, value);
        return param;
    }

    /** The orgs whose fields hold the given values, each with id, number, name and parentid. */
    public static DynamicObjectCollection queryOrgListByCondition(Map<String, Object> param) {
        QFilter[] filters = param.entrySet().stream().map(e -> new QFilter(e.getKey(), "=", e.getValue()))
            .toArray(QFilter[]::new);
        DynamicObjectType type = new DynamicObjectType("bos_org");
        for (String name : new String[] {"id", "number", "name", "parentid"}) {
            type.addProperty(new DynamicProperty(name, "text"));
        }
        DynamicObjectCollection orgs = new DynamicObjectCollection(type, null);
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,number,name", filters)) {
            DynamicObject row = orgs.addNew();
            row.set("id", org.get("id"));
            row.set("number", org.get("number"));
            row.set("name", org.get("name"));
            List<DynamicObject> parent = QueryServiceHelper.query("bos_org_structure", "parent",
                new QFilter[] {new QFilter("view", "=", "01"), new QFilter("org", "=", org.get("id"))});
            row.set("parentid", parent.isEmpty() ? null : parent.get(0).get("parent"));
        }
        return orgs;
    }

    /** The nodes whose parent is not among them, each with the nodes below it as children. */
    public static List<TreeNode> buildWithChildren(List<TreeNode> nodes) {
        Map<String, TreeNode> byId = new HashMap<>();
        for (TreeNode n : nodes) {
            byId.put(n.getId(), n);
        }
        List<TreeNode> roots = new java.util.ArrayList<>();
        for (TreeNode n : nodes) {
            TreeNode parent = n.getParentid() == null ? null : byId.get(n.getParentid());
            if (parent == null) {
                roots.add(n);
            } else {
                parent.addChild(n);
            }
        }
        return roots;
    }

    public static void expandAll(TreeView treeView, TreeNode root) {
    }

    /** The permitted orgs (id, number, name); null when there is none. */
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult perm, boolean withParent) {
        QFilter filter = perm.hasAllOrgPerm() ? null : new QFilter("id", "in", perm.getHasPermOrgs());
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,number,name", new QFilter[] {filter});
        return orgs.isEmpty() ? null : orgs;
    }

    /** A page cache value kept as JSON, read as the type; null when absent. */
    public static <T> T getCache(kd.bos.form.IPageCache cache, String key, Class<T> type) {
        String json = cache.get(key);
        return json == null || json.isEmpty() ? null : com.alibaba.fastjson.JSON.parseObject(json, type);
    }

    public static void putCache(kd.bos.form.IPageCache cache, String key, Object value) {
        cache.put(key, com.alibaba.fastjson.JSON.toJSONString(value));
    }

    /** The nodes whose parent is not among the nodes. */
    public static List<TreeNode> findRoot(List<TreeNode> nodes) {
        java.util.Set<String> ids = nodes.stream().map(TreeNode::getId).collect(java.util.stream.Collectors.toSet());
        return nodes.stream().filter(n -> !ids.contains(n.getParentid())).collect(java.util.stream.Collectors.toList());
    }
}
