/*
 * Drives the edit form of one accounting-set record. When a record has not been saved yet, it
 * presets the organization from the "org" parameter passed by the list, subject to add-new
 * permission, and derives the linked tax organization and its unified social code. Property
 * changes keep ztmc, taxorg and nsrsbh in step with the chosen organizations. The F7 dialogs for
 * org and taxorg are narrowed to organizations the user may add records for. During import, the
 * year code nd_dm is validated and turned into the "year" date.
 */
package kd.taxc.tcvvt.formplugin.accountset;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.tree.TreeFilterParameter;
import kd.taxc.tcvvt.common.constant.PermItemConst;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.PermissionUtils;

/**
 * @Description 核算组织基本信息编辑页面
 */
public class AccountSetPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Entity key of the organization type relations that setDefaultTaxOrg looks up.
     */
    private static final String BOS_ORG_TYPE_RELATION = "bos_org_typerelation";

    private static final String BOS_ORG = "bos_org";

    @Override
    public void registerListener(EventObject e) {
        // Registering this plugin routes the F7 opening of org, taxorg and jt_dm through
        // beforeF7Select.
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit taxorg = this.getControl("taxorg");
        taxorg.addBeforeF7SelectListener(this);
        BasedataEdit jtdm = this.getControl("jt_dm");
        jtdm.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        Object pk = this.getModel().getDataEntity().getPkValue();
        // A record counts as new when no stored row exists with the model's primary key, so the
        // defaults below apply only before the first save.
        DynamicObject[] load = BusinessDataServiceHelper.load("tcvvt_clique_accountset", "id",
                new QFilter[] {new QFilter("id", "=", pk)});
        // 新增状态
        if (load == null || load.length == 0) {
            // 设置默认核算组织
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView());
            // Without all-organization permission on the view, the passed organization is applied
            // only if it is in the user's add-new permission list. For example, with permitted
            // orgs [101, 205], the parameter "205" sets org to 205 and ztmc to its name. A null
            // lookup or a missing parameter clears org.
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                HasPermOrgResult orgsByUserId = PermissionUtils.getAllPermOrgsByUserId("tcvvt",
                        "tcvvt_clique_accountset", PermItemConst.ADDNEW, RequestContext.get().getCurrUserId());
                if (orgsByUserId != null) {
                    if (this.getView().getFormShowParameter().getCustomParam("org") != null) {
                        String oid = (String)this.getView().getFormShowParameter().getCustomParam("org");
                        if (!orgsByUserId.hasAllOrgPerm() && orgsByUserId.getHasPermOrgs().contains(Long.valueOf(oid))) {
                            this.getView().getModel().setValue("org", Long.valueOf(oid));
                            this.getModel().setValue("ztmc", ((DynamicObject)this.getView().getModel().getValue("org")).getString("name"));
                            // Resetting the changed flag keeps these preset values from marking
                            // the new form as edited by the user.
                            this.getModel().setDataChanged(false);
                        }
                    } else {
                        this.getView().getModel().setValue("org", null);
                    }
                } else {
                    this.getView().getModel().setValue("org", null);
                }
            } else {
                if (this.getView().getFormShowParameter().getCustomParam("org") != null) {
                    String oid = (String)this.getView().getFormShowParameter().getCustomParam("org");
                    this.getView().getModel()
                        .setValue("org", Long.valueOf(oid));
                    this.getModel().setValue("ztmc", ((DynamicObject)this.getView().getModel().getValue("org")).getString("name"));
                    this.getModel().setDataChanged(false);
                }
            }
            // Runs setDefaultTaxOrg once org is known, then resets the changed flag again, because
            // the tax fields set there would otherwise mark the form as modified.
            Object org = this.getModel().getValue("org");
            if (org != null) {
                setDefaultTaxOrg((DynamicObject)org);
                this.getModel().setDataChanged(false);
            }
        }

    }

    /**
     * Follows the organization relations of the first type relation with fromtype "10" and totype
     * "40" from the given organization. It fills taxorg and nsrsbh (the tax organization's unified
     * social code) only if exactly one relation leads to exactly one tax organization, and that
     * tax organization passes the add-new permission check. In every other case, such as zero or
     * two relations, both fields are cleared.
     */
    public void setDefaultTaxOrg(DynamicObject org) {
        if (org == null) {
            return;
        }
        DynamicObject[] typeRelations =
            BusinessDataServiceHelper.load(BOS_ORG_TYPE_RELATION, "id",
                new QFilter[] {new QFilter("totype", "=", "40").and("fromtype", "=", "10")});
        boolean flag = true;
        if (typeRelations != null && typeRelations.length > 0) {
            // Only the first matching type relation is used if several are found.
            Long typeRelationId = typeRelations[0].getLong("id");
            DynamicObject[] orgRelations = BusinessDataServiceHelper.load("bos_org_orgrelation", "toorg,fromorg",
                new QFilter[] {new QFilter("fromorg", "=", org.getLong("id")).and("typerelation", "=", typeRelationId)});
            if (orgRelations != null && orgRelations.length == 1) {
                long taxOrgId = ((DynamicObject)orgRelations[0].get("toorg")).getLong("id");
                DynamicObject[] orgs = BusinessDataServiceHelper.load("bastax_taxorg", "id,name,unifiedsocialcode",
                    new QFilter[] {new QFilter("id", "=", taxOrgId)});
                if (orgs != null && orgs.length == 1) {
                    HasPermOrgResult orgsByUserId = PermissionUtils.getAllPermOrgsByUserId("tcvvt",
                        "tcvvt_clique_accountset", PermItemConst.ADDNEW, RequestContext.get().getCurrUserId());
                    if (orgsByUserId != null && (orgsByUserId.hasAllOrgPerm()
                        || orgsByUserId.getHasPermOrgs().contains(orgs[0].getLong("id")))) {
                        this.getModel().setValue("taxorg", orgs[0].getLong("id"));
                        this.getModel().setValue("nsrsbh", orgs[0].get("unifiedsocialcode"));
                        flag = false;
                    }
                }
            }
        }
        // flag is still true when any lookup or the permission check failed, so stale tax values
        // from an earlier organization do not remain.
        if (flag) {
            this.getModel().setValue("taxorg", null);
            this.getModel().setValue("nsrsbh", null);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Choosing a new organization refreshes ztmc and re-derives the tax organization. Clearing
        // org to null leaves ztmc, taxorg and nsrsbh as they were.
        String key = e.getProperty().getName();
        if ("org".equalsIgnoreCase(key)) {
            if (this.getModel().getValue("org") != null) {
                this.getModel().setValue("ztmc", ((DynamicObject)this.getView().getModel().getValue("org")).getString("name"));
                this.setDefaultTaxOrg((DynamicObject)this.getModel().getValue("org"));
            }
        } else if ("taxorg".equalsIgnoreCase(key)) {
            if (this.getModel().getValue("taxorg") != null) {
                // Reloads the chosen tax organization among those with status "1". nsrsbh changes
                // only when exactly one such record is found, and otherwise keeps its previous
                // value.
                DynamicObject[] orgs = BusinessDataServiceHelper.load("bastax_taxorg",
                    "id,name,unifiedsocialcode",
                    new QFilter[] {new QFilter("id", "in", ((DynamicObject)this.getModel().getValue("taxorg")).getLong("id"))
                        .and("status", "=", "1")});
                if (orgs != null && orgs.length == 1) {
                    this.getModel().setValue("nsrsbh", orgs[0].get("unifiedsocialcode"));
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        if ("taxorg".equalsIgnoreCase(key)) {
            // Starts from every tax organization with status "1" and istaxpayer "1". It keeps only
            // the ones in the user's add-new permission list unless the lookup returns null or
            // grants all organizations. Example: candidates [1, 2, 3] and permitted [2, 9] leave
            // [2].
            QFilter qFilter =
                new QFilter("status", "=", "1").and("istaxpayer", "=",
                    "1");
            DynamicObject[] orgs =
                BusinessDataServiceHelper.load("bastax_taxorg", "id", new QFilter[] {qFilter});
            List<Object> ids =
                Arrays.stream(orgs).map(o -> o.get("id")).collect(Collectors.toList());
            HasPermOrgResult orgsByUserId = PermissionUtils.getAllPermOrgsByUserId("tcvvt",
                "tcvvt_clique_accountset", PermItemConst.ADDNEW, RequestContext.get().getCurrUserId());
            List<Long> hasPermOrgs = null;
            if (orgsByUserId != null && !orgsByUserId.hasAllOrgPerm()) {
                hasPermOrgs = orgsByUserId.getHasPermOrgs();
            }
            if (hasPermOrgs != null && ids != null) {
                ids.retainAll(hasPermOrgs);
            }
            ListShowParameter listShowParameter = (ListShowParameter)event.getFormShowParameter();
            // The same id filter goes to both the list and the tree panel, so the dialog's tree
            // cannot offer organizations that the list hides.
            listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", ids));
            TreeFilterParameter treeFilterParameter =
                ((ListShowParameter)event.getFormShowParameter()).getTreeFilterParameter();
            treeFilterParameter.getQFilters()
                .add(new QFilter("id", "in", ids));
        } else if ("org".equalsIgnoreCase(key)) {
            HasPermOrgResult orgsByUserId = PermissionUtils.getAllPermOrgsByUserId("tcvvt",
                "tcvvt_clique_accountset", PermItemConst.ADDNEW, RequestContext.get().getCurrUserId());
            QFilter filter = null;

            // For org, the dialog is narrowed only when the user lacks all-organization
            // permission, and it is otherwise left unfiltered.
            if (orgsByUserId != null && !orgsByUserId.hasAllOrgPerm()) {
                filter = new QFilter("id", "in", orgsByUserId.getHasPermOrgs());
            }
            if (filter != null) {
                ListShowParameter listShowParameter = (ListShowParameter)event.getFormShowParameter();
                listShowParameter.getListFilterParameter().setFilter(filter);
                TreeFilterParameter treeFilterParameter =
                    ((ListShowParameter)event.getFormShowParameter()).getTreeFilterParameter();
                treeFilterParameter.getQFilters().add(filter);
            }
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();
        // A missing nd_dm becomes the empty string, which fails the digit check below and cancels
        // the row.
        String yearCode = sourceData.get("nd_dm") == null ? "" : sourceData.get("nd_dm").toString();
        // Accepts one to four digits only. For example, "20231" fails on length, and "20a3" and ""
        // fail the pattern.
        if (yearCode.length() > 4 || !yearCode.matches("[0-9]+")) {
            e.addCancelMessage(0, 0,
                ResManager.loadKDString("年度代码格式不正确。", "AccountSetPlugin_1", "taxc-tcvvt", new Object[] {}));
            e.setCancel(true);
            return;
        }
        // 年度代码检查，将导入的 年度 转成日期
        if (Integer.parseInt(yearCode) < 2000 || Integer.parseInt(yearCode) > 2099) {
            // Reached for a numeric code outside 2000 to 2099, such as 1999, or "0999", which
            // parses as 999.
            e.addCancelMessage(0, 0,
                ResManager.loadKDString("年度代码必须在2000~2099之间，请修改。", "AccountSetPlugin_0", "taxc-tcvvt", new Object[] {}));
            e.setCancel(true);
        }
        // Stores January 1 of the year code, so "2023" becomes the date parsed from "2023-01-01".
        sourceData.put("year",DateUtils.stringToDate(yearCode + "-01-01"));
    }
}
