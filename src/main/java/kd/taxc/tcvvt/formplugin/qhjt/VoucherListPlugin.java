/*
 * Drives the voucher list page. It forces the year search to cover exactly one calendar year,
 * turns that range into a year-code filter, and caches the merged filters so later exports reuse
 * them. The CSV export runs in two steps: outportcsv shows a count confirmation, then
 * confirmCallBack either downloads the selected rows directly or dispatches a background CsvTask
 * built from the cached filters. The task's close callback hands back a file URL, which is granted
 * temporary permission and downloaded. Two other operations open a data-collection dialog and a
 * service-flow result list.
 */
package kd.taxc.tcvvt.formplugin.qhjt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.tcvvt.business.qhjt.QhjtCommonBusiness;
import kd.taxc.tcvvt.common.constant.PageShowCommon;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.ExportUtil;
import kd.taxc.tcvvt.common.util.PluginUtil;
import kd.taxc.tcvvt.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

public class VoucherListPlugin extends AbstractListPlugin {

    /**
     * Runs when the filter panel search is clicked. The "year" condition arrives as a date range:
     * a start value, with the end held in its first nested filter.
     */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        QFilter qFilter = args.getSearchClickEvent().getQFilter("year");
        Date dateStart = null;
        if (qFilter != null) {
            boolean isNotCrossYear = false;
            // A non-date value leaves dateStart null.
            if (qFilter.getValue() instanceof Date) {
                dateStart = (Date) qFilter.getValue();
            }

            Date dateEnd = null;
            List<QFilter.QFilterNest> qFilterNests = qFilter.getNests(false);
            if (!CollectionUtils.isEmpty(qFilterNests)) {
                // The nested filter holds the upper bound, and its operator decides whether that
                // bound is inclusive.
                dateEnd = (Date) qFilterNests.get(0).getFilter().getValue();
                String cp = qFilterNests.get(0).getFilter().getCP();
                if ("<".equalsIgnoreCase(cp)) {
                    // An exclusive bound such as "< 2024-01-01" becomes the inclusive day
                    // 2023-12-31, so it can be compared with the year's last date below.
                    dateEnd = DateUtils.addDay(dateEnd, -1);
                }
            }
            if (dateEnd != null) {
                // Passes only when start is the first day of its year, end falls in that same
                // year, and end is its year's last day, as DateUtils computes them. For example,
                // 2023-01-01 to 2023-12-31 passes, while 2023-01-01 to 2024-12-31 and 2023-03-01
                // to 2023-12-31 both fail.
                if (DateUtils.getFirstDateOfYear(dateStart).compareTo(dateStart) == 0 && DateUtils.getFirstDateOfYear(dateStart).compareTo(DateUtils.getFirstDateOfYear(dateEnd)) == 0 && DateUtils.getLastDateOfYear(dateEnd).compareTo(dateEnd) == 0) {
                    isNotCrossYear = true;
                }
            }
            // A missing end date also lands here, since isNotCrossYear stays false. A search with
            // no "year" condition at all is not checked.
            if (!isNotCrossYear) {
                // 请选择完整的年度。
                throw new KDBizException(ResManager.loadKDString("请选择完整的年度。", "VoucherListPlugin_0", "taxc-tcvvt", new Object[0]));
            }
        }

    }

    /**
     * Replaces the date-range year condition with an equality on the year code nd_dm.
     */
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters() == null ? new ArrayList<>() : e.getQFilters();
        Date dateStart = null;
        Iterator<QFilter> iterator = qFilters.iterator();
        while (iterator.hasNext()) {
            QFilter qFilter = iterator.next();
            // Every "year" condition is removed, together with the nested end bound carried inside
            // it; only its start date is kept.
            if ("year".equals(qFilter.getProperty())) {
                if (qFilter.getValue() instanceof Date) {
                    dateStart = (Date) qFilter.getValue();
                }
                iterator.remove();
            }
        }
        if (dateStart != null) {
            // The year code is the four-digit year of the start date, so 2023-01-01 gives "2023".
            // The check in filterContainerSearchClick makes the start date fix the whole year.
            e.getQFilters().add(new QFilter("nd_dm", "=", DateUtils.format(dateStart, "yyyy")));
        }
        // Null entries are removed from the merged filters before they are serialised and cached.
        e.getMergeQFilters().remove(null);
        // outportcsv, confirmCallBack and dispatch read this cache, and an absent entry is treated
        // as having no query condition.
        this.getPageCache().put("filterList", SerializationUtils.serializeToBase64(e.getMergeQFilters()));
    }


    /**
     * Routes the toolbar operations by key; any other key does nothing here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String operateKey = evt.getOperateKey();
        switch (operateKey) {
            case "collect": {
                this.showModal(evt);
                break;
            }
            case "outportcsv": {
                this.outportcsv();
                break;
            }
            case "execresult": {
                this.showExecuteResultBillList(evt);
                break;
            }
        }
    }

    private void showModal(AfterDoOperationEventArgs args) {
        // The collection dialog opens only if the operation itself succeeded.
        if (args.getOperateKey().equals("collect") && args.getOperationResult().isSuccess()) {
            FormShowParameter formshowParameter = new FormShowParameter();
            formshowParameter.setFormId("tcvvt_clique_qcyecollect");
            formshowParameter.setCaption(ResManager.loadKDString("采集数据", "VoucherListPlugin_1", "taxc-tcvvt", new Object[0]));
            formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formshowParameter.setCloseCallBack(new CloseCallBack(this, "close"));
            Map<String, Object> param = new HashMap<>(12);
            // Only the first organisation in the list's "org.id" control filter is passed on, and
            // none if that filter is empty.
            List<Object> orgs = getControlFilters().getFilter("org.id");
            if (orgs != null && orgs.size() > 0) {
                param.put("org", orgs.get(0));
            }
            param.put("entityId", "tcvvt_voucher");
            formshowParameter.setCustomParams(param);
            formshowParameter.setCustomParam("orgFuncId", "10");
            formshowParameter.setCustomParam("orgViewSchemeNumber", "10");
            getView().showForm(formshowParameter);
        }
    }

    /**
     * This method only shows a confirmation with the export size. The export itself starts in
     * confirmCallBack under the same "outportcsv" callback id.
     */
    private void outportcsv() {
        BillList billlist = this.getControl("billlistap");
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("outportcsv", this);
        QFilter filter = null;
        // An empty list still asks the user to confirm a zero-row export; confirming it then ends
        // with the "no data" error in confirmCallBack.
        if (billlist.getCurrentListAllRowCollection().size() == 0) {
            // 当前操作将导出0条数据，确定是否导出？
            this.getView().showConfirm(ResManager.loadKDString("当前操作将导出0条数据，确定是否导出？", "VoucherListPlugin_2", "taxc-tcvvt", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
            return;
        }
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        if (CollectionUtils.isNotEmpty(selectedRows)) {
            // 当前操作将导出x个核算组织共x条数据，确定是否导出？
            List<Object> pkIds = Arrays.stream(selectedRows.getPrimaryKeyValues()).distinct().collect(Collectors.toList());
            List<Long> orgCount = QhjtCommonBusiness.queryOrgCountByVoucherSetIds(new QFilter[]{new QFilter("id", "in", pkIds)});
            this.getView().showConfirm(String.format(ResManager.loadKDString("当前操作将导出%1$s个核算组织共%2$s条数据，确定是否导出？", "VoucherListPlugin_3", "taxc-tcvvt", new Object[0]), orgCount.size(), selectedRows.size()), MessageBoxOptions.OKCancel, confirmCallBackListener);
        } else if (StringUtil.isEmpty(this.getPageCache().get("filterList"))) {
            // 当前操作将导出0条数据，确定是否导出？
            this.getView().showConfirm(ResManager.loadKDString("当前操作将导出0条数据，确定是否导出？", "VoucherListPlugin_2", "taxc-tcvvt", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
        } else {
            // With no selection, the export scope is the cached filters ANDed together, so it
            // covers the whole current query.
            List<QFilter> cachedFilters = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("filterList"));
            for (QFilter qf : cachedFilters) {
                if (filter != null) {
                    filter.and(qf);
                } else {
                    filter = qf;
                }
            }
            // The total is cached as "datacount" so that dispatch can hand it to the background
            // task.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("tcvvt_voucher", "count(id) as total", new QFilter[]{filter});
            List<Long> orgCount = QhjtCommonBusiness.queryOrgCountByVoucherSetIds(new QFilter[]{filter});
            this.getPageCache().put("datacount", String.valueOf(dynamicObject.getLong("total")));
            this.getView().showConfirm(String.format(ResManager.loadKDString("当前操作将导出%1$s个核算组织共%2$s条数据，确定是否导出？", "VoucherListPlugin_3", "taxc-tcvvt", new Object[0]), orgCount.size(), dynamicObject.getLong("total")), MessageBoxOptions.OKCancel, confirmCallBackListener);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The callback id is read before delegating to the base class, and only the export
        // confirmation is handled here.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equalsIgnoreCase("outportcsv", callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                QFilter filter = null;
                final BillList billlist = this.getControl("billlistap");
                // Organisation ids and names are looked up from the selected rows before the
                // branches below run; with no selection, the lookup uses an empty id list.
                List<Object> pkIds = Arrays.stream(billlist.getSelectedRows().getPrimaryKeyValues()).distinct().collect(Collectors.toList());
                List<Long> orgIds = QhjtCommonBusiness.queryOrgCountByVoucherSetIds(new QFilter[]{new QFilter("id", "in", pkIds)});
                Map<String, String> orgMap = QhjtCommonBusiness.queryAccountingOrgByIds(orgIds);
                // The list's own query builder supplies the ordering, so the exported file follows
                // the list's sort.
                QueryBuilder queryBuilder = PluginUtil.getListQueryBuilder(this, billlist);
                ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
                if (billlist.getCurrentListAllRowCollection().size() == 0) {
                    // 当前没有可导出的数据。
                    this.getView().showErrorNotification(ResManager.loadKDString("当前没有可导出的数据。", "VoucherListPlugin_4", "taxc-tcvvt", new Object[0]));
                    return;
                }
                if (CollectionUtils.isNotEmpty(selectedRows)) {
                    Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                    filter = new QFilter("id", "in", primaryKeyValues);
                    // Selected rows are exported directly from this callback, filtered by their
                    // primary keys, without a background job.
                    ExportUtil.downloadKjGroupCsvFile("tcvvt_voucher", filter, this.getView(), queryBuilder.getOrderBys(), orgMap, orgIds);
                } else if (StringUtil.isEmpty(this.getPageCache().get("filterList"))) {
                    // 查询条件为空。
                    this.getView().showErrorNotification(ResManager.loadKDString("查询条件为空。", "VoucherListPlugin_5", "taxc-tcvvt", new Object[0]));
                    return;
                } else {
                    // Unselected, filter-based exports go to a background job instead. That job
                    // relies on the "filterList" and "datacount" values cached by setFilter and
                    // outportcsv.
                    this.dispatch();
                    return;
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The job form opened by dispatch is the one that closes with this action id.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "taskcloseback")) {
            this.taskCallBack(closedCallBackEvent.getReturnData());
        }
    }

    /**
     * Expects the job form's return map with a "taskinfo" JSON string. Any other data is ignored,
     * as are an unfinished task and a task whose data has no "url".
     */
    private void taskCallBack(Object returnData) {
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            //判断是否是定时任务之CsvTask
            Map<String, Object> result = (Map<String, Object>) returnData;
            if (result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (!taskInfo.isTaskEnd()) {
                        return;
                    }
                    String data = taskInfo.getData();
                    // The task's data is itself JSON, which is parsed into a map to get the file
                    // URL.
                    Map<String, Object> paramData = (Map<String, Object>) SerializationUtils.fromJsonString(data, Map.class);
                    if (ObjectUtils.isEmpty(paramData.get("url"))) {
                        return;
                    }
                    String url = (String) paramData.get("url");
                    try {
                        final String appId = this.getView().getFormShowParameter().getAppId();
                        final String billFormId = ((IListView) this.getView()).getBillFormId();
                        // The URL is registered in the temporary file permission cache for this
                        // app and bill form before the download is started.
                        PermissionUtils.putTempFilePermissionCache(url, appId, billFormId, "2BF66VAR06YX");
                        this.getView().download(url);
                    } catch (KDBizException e) {
                        // Rethrows as a new KDBizException that keeps the cause and uses the
                        // original exception's text as the error code message.
                        throw new KDBizException(e, new ErrorCode("", e.toString()), new Object[0]);
                    }
                }
            }
        }

    }

    /**
     * Builds a realtime job that runs CsvTask in the current user's language, with a new random id
     * for each export.
     */
    private void dispatch() {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId("tcvvt");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName("tcvvt-export-csv");
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.taxc.tcvvt.common.task.CsvTask");
        Map<String, Object> params = new HashMap<>();
        final BillList billlist = this.getControl("billlistap");
        QueryBuilder queryBuilder = PluginUtil.getListQueryBuilder(this, billlist);
        // The cached merged filters are combined here only to find the organisations involved. The
        // task itself receives the query builder's filters below.
        List<QFilter> cachedFilters = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("filterList"));
        QFilter filter = null;
        for (QFilter qf : cachedFilters) {
            if (filter != null) {
                filter.and(qf);
            } else {
                filter = qf;
            }
        }
        List<Long> orgIds = QhjtCommonBusiness.queryOrgCountByVoucherSetIds(new QFilter[]{filter});
        Map<String, String> orgMap = QhjtCommonBusiness.queryAccountingOrgByIds(orgIds);
        // The task receives the serialised list filters, the row count cached by outportcsv, and
        // the organisation ids with their names.
        params.put("filterList", SerializationUtils.serializeToBase64(queryBuilder.getFilters()));
        params.put("datacount", this.getPageCache().get("datacount"));
        params.put("orgIds", orgIds);
        params.put("orgMap", orgMap);
        jobInfo.setParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        // Shows the job's progress form. When that form closes, closedCallBack sees
        // "taskcloseback" and taskCallBack downloads the file.
        JobForm.dispatch(jobInfo, this.getView(), closeCallBack);
    }

    private void showExecuteResultBillList(AfterDoOperationEventArgs args) {
        // Responds only to a Donothing operation keyed "execresult". It opens the service-flow
        // instance list in a new main tab, passing a fixed execution result type as a custom
        // parameter.
        if (args.getSource() instanceof Donothing && Objects.equals("execresult", ((Donothing) args.getSource()).getOperateKey())) {
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("execresulttype", "KDflow_CliqueVoucherSyncStream(IERP-IERP)");
            PageShowCommon.showServiceFlowBillList(ShowType.MainNewTabPage, "isc_sf_proc_inst", this.getView(), customParams, null);
        }
    }
}
