package kd.taxc.tcvvt.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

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
     * The usable tax orgs (bastax_taxorg status "1") the current user may work with in the app's
     * entity, as tree nodes (id, name, parent under org view "01").
     */
    public static List<TreeNode> getAllPermNodes(String appId, String entityId, String permItemId) {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId,
                entityId, permItemId);
        QFilter filter = new QFilter("status", "=", "1");
        if (!perm.hasAllOrgPerm()) {
            filter.and(new QFilter("org", "in", perm.getHasPermOrgs()));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bastax_taxorg", "org.id orgid,org.name name",
                new QFilter[]{filter}, "org.number");
        Map<String, String> parents = new HashMap<>();
        for (DynamicObject structure : QueryServiceHelper.query("bos_org_structure", "org.id orgid,parent.id parentid",
                new QFilter[]{new QFilter("view", "=", "01"), new QFilter("org", "in",
                        rows.stream().map(row -> row.getLong("orgid")).collect(Collectors.toList()))})) {
            parents.put(structure.getString("orgid"), structure.getString("parentid"));
        }
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject row : rows) {
            nodes.add(new TreeNode(parents.get(row.getString("orgid")), row.getString("orgid"), row.getString("name")));
        }
        return nodes;
    }

    /**
     * The orgs among orgIds whose taxpayer record (tctb_tax_main) is enabled and audited and that
     * the user may see.
     */
    public static List<Long> queryTaxcMainOrgIdByIsTaxpayerWithPerm(long userId, List<Long> orgIds) {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(userId, null, null, null);
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("tctb_tax_main", "orgid", new QFilter[]{
                new QFilter("orgid", "in", orgIds), new QFilter("enable", "=", "1"), new QFilter("status", "=", "C")})) {
            long id = row.getLong("orgid");
            if ((perm.hasAllOrgPerm() || perm.getHasPermOrgs().contains(id)) && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }
}
