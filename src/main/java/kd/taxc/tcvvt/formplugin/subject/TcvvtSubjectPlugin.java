/*
 * Drives the subject bill of entity tcvvt_clique_account. It filters the parent picker by the
 * chosen org and year, checks and resolves rows during import, and blocks saving a second subject
 * with the same org, year and number. When the form is shown it also presets or locks fields.
 * Import runs in two passes: initImportData checks each row's year code and writes the found
 * parent id (or -1) into the row, then beforeImportData cancels rows whose parent id is missing or
 * -1, checks the year code again and derives the year date from it. Changing org or year clears
 * parent, so the chosen parent always matches the picker's org and year filter.
 */
package kd.taxc.tcvvt.formplugin.subject;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcvvt.business.impl.SubjectQueryServiceImpl;
import kd.taxc.tcvvt.common.constant.PermItemConst;
import kd.taxc.tcvvt.common.constant.TaxConstant;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.PermissionUtils;

public class TcvvtSubjectPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final String SAVE = "save";


    @Override
    public void registerListener(EventObject e) {
        // The same instance listens to both pickers, but beforeF7Select only acts on parent, so
        // this code adds no filter to the org picker.
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit fjkm = this.getControl("parent");
        fjkm.addBeforeF7SelectListener(this);
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        // Rows lacking any of org, nd_dm or parent are passed on untouched and left to
        // beforeImportData.
        for (Map<String,Object> rowMap : sourceDataList){
            if (rowMap.containsKey("org") && rowMap.containsKey("nd_dm") && rowMap.containsKey("parent")){
                // Round-tripping through a JSON string turns whatever object the importer supplied
                // into a plain HashMap, so number can be read the same way every time.
                HashMap org =JSONObject.parseObject(JSONObject.toJSONString(rowMap.get("org")),HashMap.class);
                HashMap kmdmMap = JSONObject.parseObject(JSONObject.toJSONString(rowMap.get("parent")),HashMap.class);
                String kmdm = kmdmMap.get("number") == null ? null : kmdmMap.get("number").toString();
                // Skipped rows get no parent id from this pass, so beforeImportData reports them
                // as a missing parent unless the row already carried an id.
                if (!org.containsKey("number") || kmdm==null ){
                    continue;
                }
                String number = org.get("number").toString();
                String ndDm = rowMap.get("nd_dm").toString();
                // At most four characters, digits only, so the parseInt calls below cannot throw;
                // for example "20231" fails the length test and "20a3" fails the pattern.
                if (ndDm.length()>4 ||!ndDm.matches("[0-9]+")){
                    e.addCancelMessage(0, 0, 0, ResManager.loadKDString("\u5e74\u5ea6\u4ee3\u7801\u683c\u5f0f\u4e0d\u6b63\u786e\u3002", "TcvvtSubjectPlugin_1", "taxc-tcvvt", new Object[0]));
                    continue;
                }
                // For example "2023" passes, while "1999" and "0999" (parsed as 999) are rejected.
                if (Integer.parseInt(ndDm)<2000 ||Integer.parseInt(ndDm)>2099){
                    e.addCancelMessage(0, 0, 0, ResManager.loadKDString("\u5e74\u5ea6\u4ee3\u7801\u5fc5\u987b\u57282000~2099\u4e4b\u95f4\uff0c\u8bf7\u4fee\u6539\u3002", "TcvvtSubjectPlugin_0", "taxc-tcvvt", new Object[0]));
                    continue;
                }
                // The parent is looked up by org number, year code and parent number within that
                // org and year.
                DynamicObject subject = SubjectQueryServiceImpl.getInstance().querySubject(number,ndDm,kmdm);
                // The id is written into the row's own parent object, not the HashMap copy, so
                // beforeImportData sees it; -1 marks a parent number with no match.
                JSONObject kmdmJson = (JSONObject) rowMap.get("parent");
                if (subject!=null){
                    kmdmJson.put("id",subject.get("id"));
                }else{
                    kmdmJson.put("id",-1L);
                }
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        //如果是同步生成的禁止编辑
        Object datasource = this.getModel().getValue("datasource");
        // Only the value "1" locks the form; beforeImportData stamps imported rows with "0", so
        // imported subjects stay editable.
        if (datasource != null && "1".equalsIgnoreCase(datasource.toString())) {
            this.getView().setEnable(false, "save", "org", "year", "number", "name", "kmlx", "kmfx", "parent");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Save) {
            String operateKey = ((Save) args.getSource()).getOperateKey();
            if (SAVE.equals(operateKey)) {
                // The record's own id is excluded from the query below, so re-saving an existing
                // subject does not match itself.
                Object pkId = this.getModel().getDataEntity().get("id");
                //校验保存时是否有需要重复数据
                DynamicObject dataEntity = this.getModel().getDataEntity();
                // Without org or year there is nothing to compare; the save's required-field check
                // refuses it.
                if (dataEntity.get("org") == null || dataEntity.getDate("year") == null) {
                    return;
                }
                long oid = ((DynamicObject) dataEntity.get("org")).getLong("id");
                String km = dataEntity.getString("number");
                Date year = dataEntity.getDate("year");
                // nd_dm is kept in step with year, using the year number DateUtils derives from
                // it, and is written before the duplicate check, so it is set even when the save
                // is then cancelled.
                dataEntity.set("nd_dm", String.valueOf(DateUtils.getYearOfDate(year)));
                QFilter[] filters = new QFilter[]{new QFilter("org", "=", oid), new QFilter("year", "=", year), new QFilter("number", "=", km),new QFilter("id","not in",pkId)};
                DynamicObject[] subjects = BusinessDataServiceHelper.load("tcvvt_clique_account", "id", filters);
                // Any matching row cancels the save and shows the error; with no match the save
                // goes ahead.
                if (subjects != null && subjects.length > 0) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadKDString("\u5df2\u5b58\u5728\u76f8\u540c\u7684\u201c\u79d1\u76ee\u201d\uff0c\u8bf7\u4fee\u6539\u3002", "TcvvtSubjectPlugin_2", "taxc-tcvvt", new Object[0]));
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The parent picker is filtered by org and year, so a parent chosen earlier may not belong
        // to the new org or year and is cleared.
        if ("org".equals(e.getProperty().getName())) {
            this.getModel().setValue("parent", null);
        } else if ("year".equals(e.getProperty().getName())) {
            this.getModel().setValue("parent", null);
        }

    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if ("parent".equals(key)) {
            // The picker is cancelled up front and reopened only when both year and org are
            // present; year is checked first, so with both empty only the year message appears.
            evt.setCancel(true);
            Date nddm = (Date) this.getModel().getValue("year");
            if (nddm != null) {
                Object value = getModel().getValue("org");
                if (value != null) {
                    long oid = ((DynamicObject) value).getLong("id");
                    // The same org and year filter goes to the list pane and to the tree pane, so
                    // both show only subjects of this org and year.
                    QFilter filter = new QFilter("org", "=", oid).and("year", "=", nddm);
                    ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                    formShowParameter.getListFilterParameter().getQFilters().add(filter);
                    List<QFilter> qFilters = new ArrayList<>();
                    qFilters.add(filter);
                    formShowParameter.getTreeFilterParameter().setQFilters(qFilters);
                    Date year = (Date) this.getModel().getValue("year");
                    HashMap<String, Object> hashMap = new HashMap<>();
                    // The org id and formatted year travel to the opened picker form as custom
                    // parameters.
                    hashMap.put(TaxConstant.CACHE_DEFAULT_ORG, String.valueOf(oid));
                    hashMap.put("year", DateUtils.format(year));

                    formShowParameter.setCustomParams(hashMap);
                    evt.setCancel(false);
                } else {
                    getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u201c\u7ec4\u7ec7\u201d\u3002", "TcvvtSubjectPlugin_3", "taxc-tcvvt", new Object[0]));
                }
            } else {
                getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u201c\u5e74\u5ea6\u4ee3\u7801\u201d\u3002", "TcvvtSubjectPlugin_4", "taxc-tcvvt", new Object[0]));
            }
        }
    }


    /**
     * Narrows ids in place to orgs where the current user has view permission on
     * tcvvt_clique_account; with permission on all orgs ids is left as it is. When no permission
     * result comes back, perm stays empty and ids is emptied.
     */
    public void getPermOrgResult(List<Long> ids){
        List<Long> perm = new ArrayList<Long>();
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            HasPermOrgResult userPermOrgs = PermissionUtils.getAllPermOrgsByUserId("tcvvt", "tcvvt_clique_account", PermItemConst.VIEW, RequestContext.get().getCurrUserId());
            if (userPermOrgs != null)
                perm = userPermOrgs.getHasPermOrgs();
            ids.retainAll(perm);
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        //如果是新增视图
        Object pk = this.getModel().getDataEntity().getPkValue();
        // The form counts as new when no stored row has this primary key.
        DynamicObject[] load = BusinessDataServiceHelper.load("tcvvt_clique_account", "id", new QFilter[]{new QFilter("id", "=", pk)});
        if (load == null || load.length == 0) {
            // Users with all-org permission get the org custom parameter applied as it is; others
            // need ADDNEW permission and the org must be in their ADDNEW org list, and without
            // ADDNEW the org is cleared.
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                boolean hasSpecificPerm = PermissionUtils.hasSpecificPerm(this.getView(), PermItemConst.ADDNEW);
                if (hasSpecificPerm) {
                    if (this.getView().getFormShowParameter().getCustomParam("org") != null) {
                        String oid = (String) this.getView().getFormShowParameter().getCustomParam("org");
                        //有权限的组织
                        HasPermOrgResult userPermOrgs = PermissionUtils.getAllPermOrgsByUserId("tcvvt", "tcvvt_clique_account", PermItemConst.ADDNEW, RequestContext.get().getCurrUserId());
                        if (userPermOrgs != null && userPermOrgs.getHasPermOrgs().contains(Long.valueOf(oid))) {
                            this.getView().getModel().setValue("org", Long.valueOf(oid));
                            // Resetting the changed flag stops the preset org from marking the new
                            // form as modified.
                            this.getModel().setDataChanged(false);
                        }
                    }

                } else
                    this.getView().getModel().setValue("org", null);

            } else {
                if (this.getView().getFormShowParameter().getCustomParam("org") != null) {
                    String oid = (String) this.getView().getFormShowParameter().getCustomParam("org");
                    this.getView().getModel().setValue("org", Long.valueOf(oid));
                    this.getModel().setDataChanged(false);
                }
            }
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();
        // nd_dm is read before any check, so every row given to this method is expected to carry
        // it.
        String ndDm=sourceData.get("nd_dm").toString();
        // Imported rows get datasource "0", which beforeBindData does not lock.
        sourceData.put("datasource", "0");
        if (sourceData.get("parent")!= null){
            HashMap parent = JSONObject.parseObject(JSONObject.toJSONString(sourceData.get("parent")),HashMap.class);
            // -1 is what initImportData writes for a parent number with no match; a null id means
            // that pass skipped the row.
            if (parent.get("id") == null ||"-1".equalsIgnoreCase(parent.get("id").toString())){
                String number = String.valueOf(parent.get("number"));
                e.addCancelMessage(0, 0,  ResManager.loadKDString("\u7236\u7ea7\u79d1\u76ee\u4ee3\u7801.\u79d1\u76ee\u4ee3\u7801=%s\u5bfc\u5165\u4e0d\u6210\u529f\u3002\u7236\u7ea7\u79d1\u76ee\u4ee3\u7801\u4e0d\u5b58\u5728\uff0c\u8bf7\u5148\u5bfc\u5165\u7236\u7ea7\u79d1\u76ee\u3002", "TcvvtSubjectPlugin_5", "taxc-tcvvt", new Object[]{number}));
                // A parent failure does not stop the year checks, so one row can collect several
                // cancel messages.
                e.setCancel(true);
            }
        }
        if (ndDm.length()>4 ||!ndDm.matches("[0-9]+")) {
            e.addCancelMessage(0, 0, ResManager.loadKDString("\u5e74\u5ea6\u4ee3\u7801\u683c\u5f0f\u4e0d\u6b63\u786e\u3002", "TcvvtSubjectPlugin_1", "taxc-tcvvt", new Object[0]));
            e.setCancel(true);
        } else {
            if (Integer.parseInt(ndDm)<2000 ||Integer.parseInt(ndDm)>2099) {
                e.addCancelMessage(0, 0, ResManager.loadKDString("\u5e74\u5ea6\u4ee3\u7801\u5fc5\u987b\u57282000~2099\u4e4b\u95f4\uff0c\u8bf7\u4fee\u6539\u3002", "TcvvtSubjectPlugin_0", "taxc-tcvvt", new Object[0]));
                e.setCancel(true);
            }
            // year is set whenever the format check passes, even after a failed range check, for
            // example "2023" becomes 2023-01-01.
            sourceData.put("year", DateUtils.stringToDate(ndDm+"-01-01"));
        }
    }

}
