/*
 * Drives a deprecated declaration screen. After new data is created, it checks the policy
 * confirmation for the organisation and period, caches the matching group book id and gives a tree
 * of tax organisations to a custom control. When the control raises an event naming an
 * organisation, that org becomes the current one and the tctb_declare form opens inside the
 * flexpanelap container with the cached group id. The page cache links the steps: GROUP_ID is
 * written on load and read when opening the form, and currentOrg is written on the event and read
 * on the next load.
 */
package kd.taxc.tcvvt.formplugin.declare;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.PageIdUtils;

/**
 * @Description 集团
 * @Deprecated
 **/
@Deprecated
public class McDeclarePlugin extends AbstractFormPlugin {

    private static final String CACHE_KEY_GROUP_ID = "GROUP_ID";

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // orgid, skssqq and skssqz must arrive as strings in the custom parameters; a missing or
        // non-numeric orgid makes Long.parseLong throw.
        String orgid = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");

        //获取政策确认
        QFilter orgFilter = new QFilter("orgid", "=", Long.parseLong(orgid));
        Date startDate = DateUtils.stringToDate(skssqq);
        Date endDate = DateUtils.stringToDate(skssqz);
        QFilter startDateFilter = new QFilter("startdate", "=", startDate);
        QFilter endDateFilter = new QFilter("enddate", "=", endDate);
        // Needs a policy confirmation whose start and end dates equal the declaration period
        // exactly; without one the view shows an error and the control is never given data.
        DynamicObject policy = BusinessDataServiceHelper.loadSingleFromCache("tcvvt_policy_confirm", new QFilter[]{orgFilter, startDateFilter, endDateFilter});
        if (null == policy) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("政策确认未完成。", "McDeclarePlugin_0", "taxc-tcvvt", new Object[0]));
            return;
        }

        //缓存分组账簿
        QFilter q1 = new QFilter("orgrow.parentid", "=", Long.parseLong(orgid));
        QFilter q2 = new QFilter("orgrow.orgid", "=", Long.parseLong(orgid));
        QFilter q3 = new QFilter("startdate", "<=", startDate);
        QFilter q4 = new QFilter("enddate", "is null", null).or(new QFilter("enddate", ">=", endDate));
        DynamicObject group = QueryServiceHelper.queryOne("tcvvt_group_book", "id", new QFilter[]{q1.or(q2), q3, q4});
        if (null != group) {
            this.getPageCache().put(CACHE_KEY_GROUP_ID, group.getString("id"));
        }

        //获取树表设置
        DynamicObjectCollection dcs = policy.getDynamicObjectCollection("treeentryentity");
        List<TreeNode> nodeList = new ArrayList<>();
        // Each policy tree row becomes a node whose id is the row id, text is the tax org name,
        // type is the tax org id and parent is the row's pid. The tree is therefore linked by row
        // ids, while selection uses tax org ids.
        for (DynamicObject obj : dcs) {
            TreeNode leftRoot = new TreeNode();
            DynamicObject taxorg = obj.getDynamicObject("taxorg");
            String id = taxorg.getString("id");
            String name = taxorg.getString("name");
            String parentid = obj.getString("pid");
            leftRoot.setId(obj.getString("id"));
            leftRoot.setText(name);
            leftRoot.setType(id);
            leftRoot.setParentid(parentid);
            nodeList.add(leftRoot);
        }
        List<TreeNode> treeNodes = TreeUtils.buildWithChildren(nodeList);
        //加载申报控件
        CustomControl customControl = this.getControl("customcontrolap");
        Map<String, Object> data = new HashMap<>();
        data.put("treeData", treeNodes);
        data.put("pageid", PageIdUtils.getPageId(this.getView()));

        // Falls back to the first built node's tax org id when no org has been picked yet; with an
        // empty tree the selection stays empty.
        String currentOrg = getPageCache().get("currentOrg");
        if (StringUtils.isBlank(currentOrg) && !CollectionUtils.isEmpty(treeNodes)) {
            currentOrg = treeNodes.get(0).getType();
        }
        data.put("selected", currentOrg);

        customControl.setData(data);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // The event payload is JSON whose number field carries the selected org id; it is cached
        // as currentOrg so a later load of the data selects it again.
        Map<String, String> argsMap = SerializationUtils.fromJsonString(e.getEventArgs(), Map.class);
        String orgid = argsMap.get("number");
        getPageCache().put("currentOrg", orgid);
        openDeclarePage(getView(), orgid);
    }

    /**
     * Reuses the map returned by the current view's getCustomParams, adding the declare form's
     * settings before handing that map to the new form.
     */
    private void openDeclarePage(IFormView view, String orgid) {
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        FormShowParameter formShowParameter = new FormShowParameter();
        params.put("sheetname", ResManager.loadKDString("名册信息表", "McDeclarePlugin_1", "taxc-tcvvt",
                new Object[0]));
        params.put("refresh", "false");
        params.put("needwarn", "true");
        params.put("needremark", "true");
        params.put("ParentCache", "true");
        params.put("changedsave", "false");
        params.put("templatetype", "qhjtbs");
        params.put("submittedType", "3");
        params.put("groupid", getPageCache().get(CACHE_KEY_GROUP_ID));
        params.put("grouporgid", orgid);
        formShowParameter.setFormId("tctb_declare");
        formShowParameter.setCustomParams(params);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexpanelap");

        // The page id is read before showForm so the grandparent view's page cache can record it,
        // together with submittedType and the group id, which is null when no group book matched.
        // The view must therefore have a parent that itself has a parent.
        String pageid = formShowParameter.getPageId();
        IPageCache parCache = view.getParentView().getParentView().getService(IPageCache.class);
        parCache.put("declarepageid", pageid);
        parCache.put("submittedType", "3");
        parCache.put("groupid", getPageCache().get(CACHE_KEY_GROUP_ID));
        view.showForm(formShowParameter);
    }
}
