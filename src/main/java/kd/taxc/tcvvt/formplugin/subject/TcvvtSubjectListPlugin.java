/*
 * Backs the list of tcvvt_clique_account records: it exports rows to CSV, opens the
 * data-collection and multi-org export dialogs, restricts organisation choices by permission and
 * checks the year filter. A CSV export runs in two steps. beforeDoOperation counts the rows and
 * shows a confirm box with callback id "outportcsv". confirmCallBack runs the download only after
 * the user answers Yes. Both dialogs opened in afterDoOperation register the close action "close",
 * so closedCallBack refreshes the list after either one is closed.
 */
package kd.taxc.tcvvt.formplugin.subject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcvvt.business.qhjt.QhjtCommonBusiness;
import kd.taxc.tcvvt.common.constant.PageShowCommon;
import kd.taxc.tcvvt.common.constant.PermItemConst;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.ExportUtil;
import kd.taxc.tcvvt.common.util.PermissionUtils;
import kd.taxc.tcvvt.common.util.PluginUtil;

/**
 * 会计成员代表户核算主体列表插件
 *
 */
public class TcvvtSubjectListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // There are three cases: selected rows are counted directly, an empty list shows a
        // zero-count prompt, and otherwise the records matching the current list filters are
        // counted.
        if (args.getSource() instanceof Donothing && "outportcsv".equals(((Donothing) args.getSource()).getOperateKey())) {
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("outportcsv", this);
            if (selectedRows != null && selectedRows.size() > 0) {
                getView().showConfirm(String.format(ResManager.loadKDString("当前操作将导出%1$s条数据，确定是否导出？", "TcvvtSubjectListPlugin_0", "taxc-tcvvt"), selectedRows.size()), MessageBoxOptions.OKCancel, confirmCallBackListener);
            } else if (billlist.getCurrentListAllRowCollection().size() == 0) {
                getView().showConfirm(ResManager.loadKDString("当前操作将导出0条数据，确定是否导出？", "TcvvtSubjectListPlugin_1", "taxc-tcvvt"), MessageBoxOptions.OKCancel, confirmCallBackListener);
                // Cancelling here applies only to the empty-list case; the other branches leave
                // the operation uncancelled.
                args.setCancel(true);
            } else {
                QueryBuilder queryBuilder = PluginUtil.getListQueryBuilder(this, billlist);
                QFilter[] qFilters = queryBuilder.getFilters();
                // Loads every record that matches the current list filters only to count them. The
                // message shows subjects.length.
                DynamicObject[] subjects = BusinessDataServiceHelper.load("tcvvt_clique_account", "number", qFilters);
                getView().showConfirm(String.format(ResManager.loadKDString("当前操作将导出%1$s条数据，确定是否导出？", "TcvvtSubjectListPlugin_0", "taxc-tcvvt"), subjects.length), MessageBoxOptions.OKCancel, confirmCallBackListener);
            }
        } else if (args.getSource() instanceof Donothing && Objects.equals("execresult", ((Donothing) args.getSource()).getOperateKey())) {
            Map<String, Object> customParams = new HashMap<>();
            // The execresulttype parameter tells the service-flow instance list, opened in a new
            // main tab, which flow's results to show.
            customParams.put("execresulttype", "KDflow_CliqueAccount(IERP-IERP)");
            PageShowCommon.showServiceFlowBillList(ShowType.MainNewTabPage, "isc_sf_proc_inst", getView(), customParams, null);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        super.confirmCallBack(messageBoxClosedEvent);
        // Export happens only for the "outportcsv" callback and only when the user chose Yes; any
        // other answer does nothing.
        if (StringUtils.equalsIgnoreCase("outportcsv",callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                BillList billlist = this.getControl("billlistap");
                // 会计核算主体数据id
                List<Object> pkIds = Arrays.stream(billlist.getSelectedRows().getPrimaryKeyValues()).distinct().collect(Collectors.toList());
                // The organisation ids and the id-to-name map are built from the selected subject
                // ids, and both are passed to the CSV writer.
                List<Long> orgIds = QhjtCommonBusiness.queryOrgCountBySubjectIds(new QFilter[]{new QFilter("id", "in",pkIds)});
                // 主体会计核算体ids，拼接name
                Map<String,String> orgMap = QhjtCommonBusiness.queryAccountingOrgByIds(orgIds);
                QueryBuilder queryBuilder = PluginUtil.getListQueryBuilder(this, billlist);
                ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
                QFilter filter = null;
                // The branches mirror beforeDoOperation, so the count the user confirmed matches
                // the rows exported.
                if (selectedRows != null && selectedRows.size() > 0) {
                    Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                    filter = new QFilter("id", "in", primaryKeyValues);
                    ExportUtil.downloadKjGroupCsvFile("tcvvt_clique_account", filter, getView(), queryBuilder.getOrderBys(),orgMap,orgIds);
                } else if (billlist.getCurrentListAllRowCollection().size() == 0) {
                    getView().showErrorNotification(ResManager.loadKDString("当前没有可导出的数据。", "TcvvtSubjectListPlugin_2", "taxc-tcvvt"));
                } else {
                    QFilter[] filters = queryBuilder.getFilters();
                    // The "1 = 1" filter is always true and serves as a seed, so each list filter
                    // can be AND-ed onto a single QFilter even when the filter array is empty.
                    QFilter qFilter = new QFilter("1", "=", 1);
                    for (QFilter listFilter : filters) {
                        qFilter.and(listFilter);
                    }
                    // When nothing is selected, the org ids and names computed above are replaced
                    // with the list's selected main organisations.
                    orgIds = billlist.getSelectedMainOrgIds();
                    orgMap = QhjtCommonBusiness.queryAccountingOrgByIds(orgIds);
                    // 所有符合单据，会计核算会计主体数据
                    ExportUtil.downloadKjGroupCsvFile("tcvvt_clique_account", qFilter, getView(), queryBuilder.getOrderBys(),orgMap,orgIds);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The dialog opens only if the "collect" operation succeeded; a failed operation opens
        // nothing.
        if (args.getOperateKey().equals("collect") && args.getOperationResult().isSuccess()) {
            FormShowParameter formshowParameter = new FormShowParameter();
            formshowParameter.setFormId("tcvvt_clique_collect");
            formshowParameter.setCaption(ResManager.loadKDString("采集数据", "TcvvtSubjectListPlugin_3", "taxc-tcvvt"));
            formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formshowParameter.setCloseCallBack(new CloseCallBack(this, "close"));
            Map<String, Object> param = new HashMap<>(12);
            // Only the first organisation in the list's "org.id" filter is passed to the dialog,
            // as "org"; with no org filter the parameter is omitted.
            List<Object> orgs = this.getControlFilters().getFilter("org.id");
            if (orgs != null && orgs.size() > 0) {
                param.put("org", orgs.get(0));
            }
            formshowParameter.setCustomParams(param);
            formshowParameter.setCustomParam("orgFuncId", "10");
            formshowParameter.setCustomParam("orgViewSchemeNumber", "10");
            getView().showForm(formshowParameter);
        } else if (args.getOperateKey().equals("multiorgoutportcsv") && args.getOperationResult().isSuccess()) {
            FormShowParameter formshowParameter = new FormShowParameter();
            formshowParameter.setFormId("tcvvt_multi_org_outportcs");
            formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Sharing the "close" action id with the collect dialog means closing either dialog
            // refreshes the list.
            formshowParameter.setCloseCallBack(new CloseCallBack(this, "close"));
            formshowParameter.setCustomParam("orgFuncId", "10");
            formshowParameter.setCustomParam("orgViewSchemeNumber", "10");
            getView().showForm(formshowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closeEvent) {
        // Refreshing reloads the list so it shows data changed by the dialog that just closed.
        if ("close".equals(closeEvent.getActionId())) {
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        List<Long> perm = new ArrayList<>();
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
        // Users with permission on all organisations get no extra filter; everyone else is limited
        // to organisations where they hold VIEW permission on tcvvt_clique_account.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            HasPermOrgResult userPermOrgs = PermissionUtils.getAllPermOrgsByUserId("tcvvt", "tcvvt_clique_account", PermItemConst.VIEW, RequestContext.get().getCurrUserId());
            if (userPermOrgs != null) {
                perm = userPermOrgs.getHasPermOrgs();
            }
            // If the permission lookup returns null, perm stays an empty list and the F7 is
            // filtered with "id in" an empty list.
            args.getCustomQFilters().add(new QFilter("id", "in", perm));
        }
    }


    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        // Nothing is checked unless a "year" filter is present.
        QFilter qFilter = args.getQFilter("year");
        if (qFilter != null) {
            //开始年份
            Date startdata = (Date) qFilter.getValue();
            // The range checks run only when the year filter has a nested condition, which is read
            // as the end of the range.
            if (qFilter.getNests(false) != null && qFilter.getNests(false).size() > 0) {
                //结束年份
                Date enddata = (Date) qFilter.getNests(false).get(0).getFilter().getValue();
                Date endresult = DateUtils.getFirstDateOfYear(DateUtils.addYear(startdata, 1));
                // The start must equal the first date of its own year, and the end must equal the
                // first date of the following year. For example, a start at the first date of year
                // Y requires an end at the first date of year Y+1; anything else raises "select a
                // complete year".
                if (startdata.getTime() > DateUtils.getFirstDateOfYear(startdata).getTime() || enddata.getTime() != endresult.getTime()) {
                    throw new KDBizException(ResManager.loadKDString("请选择完整的年度。", "TcvvtSubjectListPlugin_4", "taxc-tcvvt"));
                }
                // The range is rejected as cross-year when the end is in a later year than the
                // start and falls after the first date of its own year.
                if (DateUtils.getYearOfDate(enddata) - DateUtils.getYearOfDate(startdata) > 0 && enddata.getTime() > DateUtils.getFirstDateOfYear(enddata).getTime()) {
                    throw new KDBizException(ResManager.loadKDString("不能跨年度查询。", "TcvvtSubjectListPlugin_5", "taxc-tcvvt"));
                }
            }
        }
    }

    /**
     * 单据展示前传递过滤的组织参数
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Only the first value of the "org.id" filter is forwarded to the opened bill, and only
        // when it is not null.
        if (this.getControlFilters().getFilters().get("org.id") != null) {
            Object orgId = this.getControlFilters().getFilters().get("org.id").getValue().get(0);
            if (orgId != null) {
                e.getParameter().getShowParameter().getCustomParams().put("org", orgId);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // List rows are always sorted by number.
        e.setOrderBy("number");
    }

}
