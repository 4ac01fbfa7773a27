/*
 * Runs a monthly declaration report form for entity "tcvvt_month_declare_list" with template type
 * "qhjtydbs" through the hooks of AbstractDeclareReportPluginNew. The page cache holds orgid,
 * skssqq and skssqz as strings, which initPeriod writes and getTemplateType, getBizParams and
 * getFetchConfigParams read back. The default period is the previous calendar month. Business
 * parameters add the prior-month and same-month-last-year ranges, and in edit mode the ids of
 * those periods' declarations. Saving is blocked unless the staff-count cell holds a positive
 * integer. The org picker is limited to taxpayer organisations and validated after a choice.
 */
package kd.taxc.tcvvt.formplugin.monthly;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.finance.TcvvtCategoryInfoBusinessImpl;
import kd.taxc.bdtaxr.common.taxdeclare.NsrxxValidatorUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.tcvvt.business.monthly.MounthlyDeclareBusinessImpl;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.MainReportUtil;
import kd.taxc.tcvvt.common.util.StringUtil;
import kd.taxc.tcvvt.formplugin.taxdeclare.AbstractDeclareReportPluginNew;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class MonthlyDeclarePlugin extends AbstractDeclareReportPluginNew implements BeforeF7SelectListener, AfterF7SelectListener{
    @Override
    public String getTemplateId(String templateType) {
        return null;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // ORG_SEL comes from the base class; registering this plugin routes the picker's events to
        // beforeF7Select and afterF7Select.
        BasedataEdit org = this.getControl(ORG_SEL);
        org.addBeforeF7SelectListener(this);
        org.addAfterF7SelectListener(this);
    }

    @Override
    public String getMainEntity() {
        return "tcvvt_month_declare_list";
    }

    @Override
    public void init() {
        this.getPageCache().put("templatetype", getTemplateType());
        this.getPageCache().put("accessProjectEntity", "tpo_qhbbxm");
    }

    @Override
    public String setBillno(Date skssqz, String orgid) {
        String entry=getMainEntity();

        // The unsaved object carries only the period end, so the code rule can number the bill by
        // that period.
        DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject(entry);
        dyo.set("skssqz", skssqz);
        return CodeRuleServiceHelper.getNumber(entry, dyo, orgid);
    }

    @Override
    public String getTaxType() {
        return null;
    }

    @Override
    public String getTemplateType() {
        String orgId = this.getPageCache().get("orgid");
        String startDate = this.getPageCache().get("skssqq");
        String endDate = this.getPageCache().get("skssqz");
        // 表的编码
        String templateType = "qhjtydbs";
        // Also caches the type under "templatetype" followed by the org id, start and end strings,
        // so each org and period has its own key.
        getPageCache().put("templatetype"+orgId+startDate+endDate, templateType);
        return templateType;
    }

    @Override
    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {

    }

    @Override
    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
        Date startDate, endDate;
        // A form opened read-only takes its period from the passed strings; otherwise the previous
        // month relative to today is used.
        if(Boolean.TRUE.equals(customParams.get("readonly"))) {
            startDate = DateUtils.stringToDate((String) customParams.get("skssqq"));
            endDate = DateUtils.stringToDate((String) customParams.get("skssqz"));
        }else{
            Map<String, Date> map = preTaxPeriod(orgId, new Date());
            startDate = map.get("startDate");
            endDate = map.get("endDate");
        }
        pageCache.put("dateChanged", "false");
        model.setValue("skssqq",startDate);
        pageCache.put("dateChanged", "false");
        model.setValue("skssqz",endDate);
        // Stored as formatted strings, which getBizParams and getFetchConfigParams parse back into
        // dates.
        pageCache.put("skssqq", DateUtils.format(startDate));
        pageCache.put("skssqz", DateUtils.format(endDate));
    }

    /**
     * Example: called in March, it returns the first and last day of February.
     */
    private static Map<String,Date> preTaxPeriod(String orgId,Date now){
        Map<String,Date> result = new HashMap<>();
        Date lastMonth = DateUtils.addMonth(now, -1);
        Date startDate = DateUtils.getFirstDateOfMonth(lastMonth);
        Date endDate = DateUtils.getLastDateOfMonth(lastMonth);
        result.put("startDate",startDate);
        result.put("endDate",endDate);
        return result;
    }

    @Override
    protected Map<String, String> getBizParams(String operationType, boolean refresh) {
        Map<String, String> map = super.getBizParams(operationType, refresh);
        String skssqq = this.getPageCache().get("skssqq");
        // Both comparison ranges derive from the period start. Example: a May start gives an April
        // range (sq) and a range for May of the previous year (sntq).
        Date currentDate = DateUtils.stringToDate(skssqq);
        Date lastMonth = DateUtils.addMonth(currentDate, -1);
        Date lastYearMonth = DateUtils.addYear(currentDate, -1);

        map.put("sqStartDate", DateUtils.format(DateUtils.getFirstDateOfMonth(lastMonth)));
        map.put("sqEndDate", DateUtils.format(DateUtils.getLastDateOfMonth(lastMonth)));
        map.put("sntqStartDate", DateUtils.format(DateUtils.getFirstDateOfMonth(lastYearMonth)));
        map.put("sntqEndDate", DateUtils.format(DateUtils.getLastDateOfMonth(lastYearMonth)));

        // Only for "edit", compared ignoring case, are earlier declarations looked up; a missing
        // one gives an empty id string.
        if(StringUtil.equalsIgnoreCase(operationType,"edit")) {
            DynamicObject sqObject = queryNsrxx(this.getPageCache().get("orgid"), DateUtils.format(DateUtils.getFirstDateOfMonth(lastMonth)),
                    DateUtils.format(DateUtils.getLastDateOfMonth(lastMonth)));
            DynamicObject sntqObject = queryNsrxx(this.getPageCache().get("orgid"), DateUtils.format(DateUtils.getFirstDateOfMonth(lastYearMonth)),
                    DateUtils.format(DateUtils.getLastDateOfMonth(lastYearMonth)));
            map.put("sqSbbId", null != sqObject ? sqObject.getString("id") : "");
            map.put("sntqSbbId", null != sntqObject ? sntqObject.getString("id") : "");
            map.put("userid", String.valueOf(RequestContext.get().getCurrUserId()));
            map.put("reportdate", DateUtils.format(currentDate,new DateUtils().yyyymmChinese()));
        }

        return map;
    }

    @Override
    protected Map<String, String> getFetchConfigParams() {
        // Raw map; without a cached org id the base parameters are returned unchanged.
        Map map = super.getFetchConfigParams();
        String orgId = this.getPageCache().get("orgid");
        if(ObjectUtils.isEmpty(orgId))return map;
        Date skssqq = DateUtils.stringToDate(this.getPageCache().get("skssqq"));
        Date skssqz = DateUtils.stringToDate(this.getPageCache().get("skssqz"));
        MounthlyDeclareBusinessImpl mounthlyBusiness = new MounthlyDeclareBusinessImpl();
        map.putAll(mounthlyBusiness.getFetchAmountParamsTask(Long.valueOf(orgId), skssqq , skssqz, getTemplateType(), MounthlyDeclareBusinessImpl.getRuleFetchBusiness(), null,null,null));

        return map;
    }

    @Override
    protected String getBillno(String enddate, String type, String billno, String orgId) {
        // A bill number starting with "NTGE" is kept; any other, including an empty one, is
        // replaced by a number generated from the period end.
        if(!ObjectUtils.isEmpty(billno)&&billno.startsWith("NTGE")){
            return billno;
        }
        String entity=getMainEntity();
        Date date = DateUtils.stringToDate(enddate);
        DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject(entity);
        dyo.set("skssqz", date);
        return DeclareServiceHelper.generateSBBNo(getMainEntity(), dyo, orgId);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only "save" is checked here; every other item goes straight to the base handler.
        if("save".equalsIgnoreCase(evt.getItemKey())){
            // The taxpayer-information review check runs for the form's org before the staff count
            // is read.
            NsrxxValidatorUtils.nsrxxReviewed(getModel().getDataEntity().getLong("org.id"));
            String pageid = this.getPageCache().get("declarepageid");
            IFormView childView = this.getView().getView(pageid);
            String changeDataParams = childView.getPageCache().getAll().get("changeDataParams");
            Map showDataMap = JSONObject.parseObject(this.getPageCache().get("showData"), Map.class);
            // Starting value comes from the shown data: commas are stripped, and the value is kept
            // only if it is all digits with at least one non-zero digit. Example: "1,200" becomes
            // "1200", while "12.5" leaves bq at "0".
            String bqOld = "";
            if(!ObjectUtils.isEmpty(showDataMap) && !ObjectUtils.isEmpty(showDataMap.get("tcvvt_monthly_other#1#bq"))){
                bqOld = String.valueOf(showDataMap.get("tcvvt_monthly_other#1#bq"));
            }

            String bq = "0";
            if(bqOld != null && bqOld.contains(",")){
                    bqOld = StringUtils.remove(bqOld, ",");
            }
            if(bqOld != null && bqOld.matches("^[0-9]*[1-9][0-9]*$")){
                bq = bqOld;
            }
            // A pending cell edit wins only when it targets the staff-count cell. With no pending
            // edit, the saved cell data in "updata_cellid_save" is used when present, and that can
            // set bq to null.
            if(!StringUtil.isEmpty(changeDataParams)){
                Map map = JSONObject.parseObject(childView.getPageCache().getAll().get("changeDataParams"), Map.class);
                if(ObjectUtils.isNotEmpty(map) && map.get("cellKey").toString().equalsIgnoreCase("tcvvt_monthly_other#1#bq")){
                    bq = String.valueOf(map.get("value"));
                }
            }else{
                Map<String,String> declareData = TreeUtils.getCache(childView.getPageCache(), "updata_cellid_save",Map.class);
                if(declareData!=null){
                    bq= declareData.get("tcvvt_monthly_other#1#bq");
                }
            }

            // A null, zero or non-positive-integer value shows the error and returns before
            // super.itemClick, so the save does not proceed.
            if(bq == null || !bq.replace(",", "").matches("^[0-9]*[1-9][0-9]*$") || "0".equalsIgnoreCase(bq)){
                getView().showErrorNotification(ResManager.loadKDString("保存失败，“第20行职工人数（个）必须为“正整数”，请修改。", "MonthlyDeclarePlugin_0", "taxc-tcvvt"));
                return;
            }

        }
        super.itemClick(evt);
    }

    @Override
    protected boolean check(String orgid) {
        // A true result from the base check is returned at once. Otherwise the result becomes true
        // only when the org's first category entry row has enable false, in which case an error
        // names that tax org.
        boolean checkResult = super.check(orgid);
        if(checkResult){
            return checkResult;
        }
        DynamicObject dynamicObject = TcvvtCategoryInfoBusinessImpl.queryqhjtCategoryInfoByOrgId(orgid);
        if (ObjectUtils.isNotEmpty(dynamicObject) && !ObjectUtils.isEmpty(dynamicObject.getDynamicObjectCollection("categoryentryentity"))) {
            checkResult = !dynamicObject.getDynamicObjectCollection("categoryentryentity").get(0).getBoolean("enable");
            if (checkResult) {
                String name = dynamicObject.getDynamicObject("taxorg").getString("org.name");
                getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”组织的“千户集团”=“否”，请到纳税主体信息维护。", "MonthlyDeclarePlugin_1", "taxc-tcvvt"), name));
                return checkResult;
            }
        }
        return checkResult;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();

        if(ORG_SEL.equalsIgnoreCase(name)) {
            List<Long> isTaxpayerOrg = getIsTaxpayerOrg();

            // The same filter narrows both the list and its tree, so only ids from
            // getIsTaxpayerOrg can be picked.
            QFilter qFilter = new QFilter("id", "in", isTaxpayerOrg);
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(qFilter);
            formShowParameter.getTreeFilterParameter().getQFilters().add(qFilter);
        }
    }

    @Override
    protected QFilter getOrgFilters(List<Long> orgList) {
        // Keeps orgs whose ids the category query returns and whose bill status is "C".
        List<Long> ids = TcvvtCategoryInfoBusinessImpl.queryqhjtCategoryInfoByOrgIds(orgList);
        QFilter orgFilter=new QFilter("orgid","in",ids);
        QFilter billStatusFilter =new QFilter("billstatus","=","C");
        return orgFilter.and(billStatusFilter);
    }

    @Override
    public Long getSbbid() {
        return  DeclareServiceHelper.generateSBBId(getMainEntity());
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // Only the first selected row's primary key is validated.
        String orgid = afterF7SelectEvent.getListSelectedRowCollection().get(0).getPrimaryKeyValue().toString();
        MainReportUtil.allRequiredFieldValidator(orgid);
    }
}
