/*
 * Limits organization choices on batch collection forms to what the current user may access.
 * setAccountancyOrgView runs from an F7 before-select event and narrows the org picker list, while
 * validatorAndSetOrg presets the org field from the form's custom parameter "org". Both first ask
 * PermissionUtils whether the user holds global org permission. Only when the user lacks it do
 * they look up permitted orgs for app "tcvvt" under the bill form id of the parent view. That
 * parent must be a ListView, or the casts throw ClassCastException.
 */
package kd.taxc.tcvvt.common.collection;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.tcvvt.common.constant.PermItemConst;
import kd.taxc.tcvvt.common.constant.QhjtConstant;
import kd.taxc.tcvvt.common.util.PermissionUtils;

/**
 * 批量采集公共方法类
 *
 */
public class CollectionCommonMethod {

    public static void setAccountancyOrgView(BeforeF7SelectEvent evt, IFormView view) {
        String key = evt.getProperty().getName();
        // Both parameters are set before the key check, so every F7 opened through this method
        // receives them, not only the org field.
        evt.getFormShowParameter().getCustomParams().put("orgFuncId", "10");
        evt.getFormShowParameter().getCustomParams().put("orgViewSchemeNumber", "10");
        {
            if ("org".equals(key)) {

                //判断登录用户是否具有全局组织权限，
                //有全局组织权限时显示出所有组织，不过滤组织
                //否则按用户的权限组织过滤可选组织
                HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(view);
                String billFormId = ((ListView) view.getParentView()).getBillFormId();
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    HasPermOrgResult billPerm = PermissionUtils.getAllPermOrgsByUserId("tcvvt", billFormId, PermItemConst.VIEW, RequestContext.get().getCurrUserId());
                    // The id filter is set only when both lookups return a result, first for the
                    // VIEW item and then for COLLECT_VIEW. The filter itself uses the COLLECT_VIEW
                    // orgs.
                    if (billPerm != null) {
                        HasPermOrgResult allPermOrgs = PermissionUtils.getAllPermOrgsByUserId("tcvvt", billFormId, QhjtConstant.COLLECT_VIEW, RequestContext.get().getCurrUserId());
                        if (allPermOrgs != null) {
                            ListShowParameter listParam = (ListShowParameter) evt.getFormShowParameter();
                            listParam.getListFilterParameter().setFilter(new QFilter("id", "in", allPermOrgs.getHasPermOrgs()));
                        }
                    }
                }
            }
        }
    }

    public static void validatorAndSetOrg(IFormView view, IDataModel model) {
        if (view.getFormShowParameter().getCustomParams().get("org") != null){
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(view);
            if (!hasPermOrgResult.hasAllOrgPerm()){
                String billFormId = ((ListView) view.getParentView()).getBillFormId();
                HasPermOrgResult allPermOrgs = PermissionUtils.getAllPermOrgsByUserId("tcvvt", billFormId, QhjtConstant.COLLECT_VIEW, RequestContext.get().getCurrUserId());
                // The parameter goes through toString and Long.valueOf, so "123" is checked as
                // 123L and a non-numeric value throws NumberFormatException. If the id is not
                // among the permitted orgs, the org field is left unset.
                if (allPermOrgs != null && allPermOrgs.getHasPermOrgs().contains(Long.valueOf(view.getFormShowParameter().getCustomParams().get("org").toString()))){
                    model.setItemValueByID("org",view.getFormShowParameter().getCustomParams().get("org"));
                }
            }else {
                model.setItemValueByID("org",view.getFormShowParameter().getCustomParams().get("org"));
            }
        }
    }
}
