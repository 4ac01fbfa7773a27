package kd.taxc.tcvvt.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvvt.common.util.PermissionUtils;

/**
 * 组织查询服务
 */
public class OrgServiceHelper {

    /**
     * The orgs of an org view, keyed by org id as text, each with its id, number, name and parent
     * id. A non-null orgIds narrows the result to those orgs.
     */
    public static Map<String, Map<String, String>> getAllOrgByViewId(Long viewId, List<Long> orgIds) {
        QFilter filter = new QFilter("view", "=", String.valueOf(viewId));
        if (orgIds != null) {
            filter.and(new QFilter("org", "in", orgIds));
        }
        Map<String, Map<String, String>> orgs = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure",
                "org.id orgid,org.number number,org.name name,parent.id parentid", new QFilter[]{filter})) {
            Map<String, String> org = new HashMap<>();
            org.put("id", row.getString("orgid"));
            org.put("number", row.getString("number"));
            org.put("name", row.getString("name"));
            org.put("parentid", row.getString("parentid"));
            orgs.put(row.getString("orgid"), org);
        }
        return orgs;
    }

    /**
     * The orgs the current user holds for the app and entity, as tree nodes (no parents).
     */
    public static List<TreeNode> getAllPermNodes(String appId, String entityId, String permItem) {
        HasPermOrgResult perm = PermissionUtils.getAllPermOrgs(appId, entityId, permItem);
        QFilter filter = perm.hasAllOrgPerm() ? null : new QFilter("id", "in", perm.getHasPermOrgs());
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{filter})) {
            nodes.add(new TreeNode(null, org.getString("id"), org.getString("name")));
        }
        return nodes;
    }
}
