/*
 * Drives a deprecated policy-confirmation child form within a declaration step flow. On creation
 * it takes the org and tax period from the custom params. When getMonthDiff returns 11 and the org
 * is a level-1 member of an active tcvvt_group_book, it sets showmcinfo, records that in the
 * parent page cache, and builds a tree of the org and its child orgs. Later, a valid date change
 * or an org change is pushed to the parent model. Any other field change saves
 * tcvvt_policy_confirm at once and updates the parent's step status.
 */
package kd.taxc.tcvvt.formplugin.confirm;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.DeclareStepsUtils;
import kd.taxc.tcvvt.common.constant.TaxStepsConstant;
import kd.taxc.tcvvt.common.util.DateUtils;

@Deprecated
public class TcvvtPolicyPlugin extends AbstractFormPlugin {
    private static final String ORG_ID = "orgid";
    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";
    private static final int FIRST_DAY = 1;
    /**
     * Resolved lazily by getParentPageCache, which needs a parent view.
     */
    private IPageCache parentPageCache;

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        String orgid = (String) customParams.get("orgid");
        this.getModel().setValue(ORG_ID, orgid);
        Date start = DateUtils.stringToDate(skssqq);
        this.getModel().setValue(START_DATE, start);
        Date end = DateUtils.stringToDate(skssqz);
        this.getModel().setValue(END_DATE, end);
        int monthDiff = DateUtils.getMonthDiff(end, start);
        if (monthDiff == 11) {
            // This branch needs orgid to be a numeric string, because it is parsed with
            // Long.parseLong.
            QFilter q1 = new QFilter("orgrow.orgid", "=", Long.parseLong(orgid));
            QFilter q2 = new QFilter("orgrow.level", "=", 1);
            QFilter q3 = new QFilter(START_DATE, "<=", start);
            // A book counts as active when it started on or before the period start and either has
            // no end date or ends on or after the period end.
            QFilter q4 = new QFilter(END_DATE, "is null", null).or(new QFilter(END_DATE, ">=", end));
            boolean exists = QueryServiceHelper.exists("tcvvt_group_book", new QFilter[]{q1, q2, q3, q4});
            if (exists) {
                this.getModel().setValue("showmcinfo", Boolean.TRUE);
                // This local variable shadows the field but is obtained through the same lazy
                // getter.
                IPageCache parentPageCache = getParentPageCache();
                parentPageCache.put("showmcinfo", "true");
                initTreeEntryEntity(orgid, start, end);
            }
        }
    }

    private void initTreeEntryEntity(String orgid, Date start, Date end) {
        // Matches book rows where the org is either the parent or the org itself, using the same
        // active-date window as afterCreateNewData.
        QFilter q1 = new QFilter("orgrow.parentid", "=", Long.parseLong(orgid));
        QFilter q2 = new QFilter("orgrow.orgid", "=", Long.parseLong(orgid));
        QFilter q3 = new QFilter(START_DATE, "<=", start);
        QFilter q4 = new QFilter(END_DATE, "is null", null).or(new QFilter(END_DATE, ">=", end));
        DynamicObjectCollection objects = QueryServiceHelper.query("tcvvt_group_book", "orgrow.orgid, orgrow.parentid", new QFilter[]{q1.or(q2), q3, q4});
        DynamicObjectCollection treeentryentity = this.getModel().getEntryEntity("treeentryentity");
        DynamicObjectType dynamicObjectType = treeentryentity.getDynamicObjectType();
        // One id is generated per result row before the loop, so a child row's pid can refer to
        // the id already given to its parent.
        long[] pks = DBServiceHelper.genLongIds("tcvvt_policy_confirm.treeentryentity", objects.size());
        Map<Long, Integer> map = new HashMap<>(pks.length);
        for (int i = 0; i < pks.length; i++) {
            // map links each org id to its row index. A parent is found only if its row came
            // earlier in the query result.
            map.put(objects.get(i).getLong("orgrow.orgid"), i);
            DynamicObject entryRow = new DynamicObject(dynamicObjectType);
            entryRow.set("id", pks[i]);
            // The first row gets no pid and acts as a root. For example, rows [org 10, org 11 with
            // parent 10] give pids [unset, pks[0]]. A later row whose parent has not been seen yet
            // gets pid null.
            if (i != 0) {
                Integer parentIndex = map.get(objects.get(i).getLong("orgrow.parentid"));
                entryRow.set("pid", parentIndex == null ? null : Long.valueOf(pks[parentIndex]));
            }
            int row = this.getModel().createNewEntryRow("treeentryentity", entryRow);
            this.getModel().setValue("taxorg", Long.valueOf(objects.get(i).getLong("orgrow.orgid")),row);
        }
        TreeEntryGrid treeEntry = this.getView().getControl("treeentryentity");
        // The tree is shown fully expanded.
        treeEntry.setCollapse(false);
    }

    /**
     * Copies showmcinfo into the parent page cache on every bind. The five merged-info controls
     * are shown only when it is true. The value is unboxed, so it must not be null.
     */
    public void afterBindData(EventObject e) {
        Boolean showmcinfo = (Boolean)this.getModel().getValue("showmcinfo");
        getParentPageCache().put("showmcinfo", showmcinfo.toString());
        this.getView().setVisible(showmcinfo, new String[]{"syzqybdb", "fz", "hbsyzqybdb", "hbfz", "mcflex"});
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if (propertyName.equals(START_DATE) || propertyName.equals(END_DATE)) {
            Date startDate = (Date)this.getModel().getValue(START_DATE);
            Date endDate = (Date)this.getModel().getValue(END_DATE);
            // An incomplete or invalid period stops here, so the parent keeps its previous dates.
            if (!this.checkTaxDate(startDate, endDate))
                return;
            if (this.getView().getParentView() != null) {
                IDataModel parentModel = this.getView().getParentView().getModel();
                parentModel.setValue(START_DATE, startDate);
                parentModel.setValue(END_DATE, endDate);
                // Sends the parent's pending model changes to its page so it shows the new dates.
                this.getView().sendFormAction(this.getView().getParentView());
            }
        } else if (propertyName.equals(ORG_ID)) {
            // A cleared org is ignored. A new org is copied to the parent's org field.
            if (e.getChangeSet()[0].getNewValue() != null) {
                IDataModel parentModel = this.getView().getParentView().getModel();
                Object orgid = e.getChangeSet()[0].getNewValue();
                parentModel.setValue("org", orgid);
                this.getView().sendFormAction(this.getView().getParentView());
            }
        } else {
            // Any other field change saves the whole data entity immediately as
            // tcvvt_policy_confirm.
            OperationResult result = OperationServiceHelper.executeOperate("save", "tcvvt_policy_confirm", new DynamicObject[]{this.getModel().getDataEntity(true)}, OperateOption.create());
            if (result.isSuccess()) {
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                String orgid = customParams.get("orgid") != null ? (String) customParams.get("orgid") : "0";
                String startDate = (String) customParams.get("skssqq");
                String endDate = (String) customParams.get("skssqz");
                // The step status is updated from the original custom params, not the dates edited
                // on this form. The parent's steps are then reset using the size of the tcvvt
                // steps list.
                DeclareStepsUtils.updateStatus(customParams, orgid, startDate, endDate, this
                        .getView());
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TcvvtPolicyPlugin_0", "taxc-tcvvt", new Object[0]));
                DeclareStepsUtils.resetParentSteps(TaxStepsConstant.getTcvvt().size(), "1", "1", this
                        .getView());
            } else if (result.getValidateResult().getValidateErrors().isEmpty()) {
                this.getView().getParentView().showErrorNotification(result.getMessage());
            } else {
                this.getView().getParentView().showErrorNotification(result.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).getMessage());
            }
        }
    }

    private boolean checkTaxDate(Date startDate, Date endDate) {
        if (startDate == null || endDate == null)
            return false;
        // Accepts only a whole month, quarter, half year or year within one calendar year. The
        // start must be day 1, the end must be the last day of its month, and the month span must
        // pass the checks below.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        // Month is zero-based, hence the +1.
        int startDay = calendar.get(Calendar.DAY_OF_MONTH);
        int startMonth = calendar.get(Calendar.MONTH) + 1;
        int startYear = calendar.get(Calendar.YEAR);
        calendar.setTime(endDate);
        int endDay = calendar.get(Calendar.DAY_OF_MONTH);
        int endMonth = calendar.get(Calendar.MONTH) + 1;
        int endYear = calendar.get(Calendar.YEAR);
        // Gets the last day of the end date's month, for example 30 for an end date in June.
        calendar.setTime(DateUtils.getLastDateOfMonth(endDate));
        int lastDay = calendar.get(Calendar.DAY_OF_MONTH);
        if (startDay != FIRST_DAY || endDay != lastDay) {
            this.getView().showTipNotification(ResManager.loadKDString("所属期不合法，必须为整年、季或月。", "TcvvtPolicyPlugin_1", "taxc-tcvvt", new Object[0]));
            return false;
        }
        if (startYear != endYear) {
            this.getView().showTipNotification(ResManager.loadKDString("所属期起和所属期止必须在同一年。", "TcvvtPolicyPlugin_2", "taxc-tcvvt", new Object[0]));
            return false;
        }
        // Examples: months 1 to 3 (diff 2, start 1) pass as a quarter, and 7 to 12 passes as a
        // half year. Months 2 to 4 fail isFullDate2. Months 1 to 2 (diff 1) fail isFullDate1.
        // Months 2 to 12 (diff 10) also fail isFullDate1.
        int monthDiff = endMonth - startMonth;
        boolean isFullDate1 = (monthDiff != 0 && monthDiff != 2 && monthDiff != 5 && monthDiff != 11);
        boolean isFullDate2 = (monthDiff == 2 && startMonth != 1 && startMonth != 4 && startMonth != 7 && startMonth != 10);
        boolean isFullDate3 = (monthDiff == 5 && startMonth != 1 && startMonth != 7);
        boolean isFullDate4 = (monthDiff == 11 && startMonth != 1);
        if (isFullDate1 || isFullDate2 || isFullDate3 || isFullDate4) {
            this.getView().showTipNotification(ResManager.loadKDString("所属期不合法，必须为整年、季或月。", "TcvvtPolicyPlugin_1", "taxc-tcvvt", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Looks up the parent view's IPageCache service on first use and reuses it after that.
     */
    private IPageCache getParentPageCache() {
        if (this.parentPageCache == null)
            this.parentPageCache = this.getView().getParentView().getService(IPageCache.class);
        return this.parentPageCache;
    }
}
