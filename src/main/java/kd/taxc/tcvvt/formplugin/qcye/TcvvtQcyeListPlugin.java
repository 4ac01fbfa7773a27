/*
 * Backs the list of opening-balance records (entity tcvvt_clique_qcye) and mainly drives a
 * two-step CSV export: beforeDoOperation counts the rows and organizations to be exported and asks
 * for confirmation, then confirmCallBack runs the export when the user answers Yes. setFilter
 * stores the merged list filters as a Base64 string in the page cache under "filterList". Both
 * export steps read that cache whenever no rows are selected, so a search must have run first. The
 * plugin also checks the year filter range, limits the organization picker to permitted
 * organizations, opens the collection form after a successful collect, and passes the chosen
 * organization to opened bills.
 */
package kd.taxc.tcvvt.formplugin.qcye;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvvt.business.qhjt.QhjtCommonBusiness;
import kd.taxc.tcvvt.common.constant.PageShowCommon;
import kd.taxc.tcvvt.common.constant.PermItemConst;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.ExportUtil;
import kd.taxc.tcvvt.common.util.PermissionUtils;
import kd.taxc.tcvvt.common.util.PluginUtil;
import kd.taxc.tcvvt.common.util.StringUtil;

/**
 * 期初余额列表插件
 */
public class TcvvtQcyeListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the outportcsv and execresult operation keys are handled, and only when the source
        // is a Donothing operation; any other operation passes through untouched.
        if (args.getSource() instanceof Donothing && "outportcsv".equals(((Donothing) args.getSource()).getOperateKey())) {
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlist.getSelectedRows();

            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("outportcsv", this);

            if (selectedRows != null && selectedRows.size() > 0) {
                // Duplicate primary keys are removed, so the in-filter lists each record once; the
                // row count shown still uses selectedRows.size().
                List<Object> pkIds = Arrays.stream(selectedRows.getPrimaryKeyValues()).distinct().collect(Collectors.toList());
                // The size of the returned list is shown as the organization count in the message.
                List<Long> orgCount = QhjtCommonBusiness.queryOrgCountByQcyeSetIds(new QFilter("id", "in", pkIds));

                getView().showConfirm(String.format(ResManager.loadKDString("当前操作将导出%1$s个核算组织共%2$s条数据，确定是否导出？", "TcvvtQcyeListPlugin_0", "taxc-tcvvt", new Object[0]), orgCount.size(), selectedRows.size()), MessageBoxOptions.OKCancel, confirmCallBackListener);
            } else if (billlist.getCurrentListAllRowCollection().size() == 0) {
                // With nothing selected and an empty list, the dialog reports 0 rows, and the
                // operation itself is cancelled.
                getView().showConfirm(ResManager.loadKDString("当前操作将导出0条数据，确定是否导出？", "TcvvtQcyeListPlugin_1", "taxc-tcvvt", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
                args.setCancel(true);
            } else {
                // Without a cached filter there is nothing to count, so this case is handled like
                // an empty list.
                if(StringUtil.isEmpty(this.getPageCache().get("filterList"))){
                    getView().showConfirm(ResManager.loadKDString("当前操作将导出0条数据，确定是否导出？", "TcvvtQcyeListPlugin_1", "taxc-tcvvt", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
                    args.setCancel(true);
                    return;
                }
                List<QFilter> cachedFilters = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("filterList"));
                QFilter filter = null;
                // The cached filters are folded into the first one by calling and on it, so the
                // count, the organization lookup and the later export all use the same combined
                // condition.
                for (QFilter qf : cachedFilters) {
                    if (filter != null) {
                        filter.and(qf);
                    } else {
                        filter = qf;
                    }
                }
                // The total is a single aggregate row, so the size is known before anything is
                // exported.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("tcvvt_clique_qcye", "count(id) as total", new QFilter[]{filter});
                List<Long> orgCount = QhjtCommonBusiness.queryOrgCountByQcyeSetIds(filter);

                // More than 5000000 rows stops the export here with an error notification, and no
                // dialog is shown. For example, 5000001 rows is refused.
                if (dynamicObject.getLong("total") > 5000000) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("本次需要导出的总数据行数%s条超出系统最大行数限制：5000000条数据，请合理设置过滤条件，分批导出。", "TcvvtQcyeListPlugin_2", "taxc-tcvvt", new Object[0]), dynamicObject.getLong("total")));
                    args.setCancel(true);
                    return;
                }

                getView().showConfirm(String.format(ResManager.loadKDString("当前操作将导出%1$s个核算组织共%2$s条数据，确定是否导出？", "TcvvtQcyeListPlugin_0", "taxc-tcvvt", new Object[0]), orgCount.size(), dynamicObject.getLong("total")), MessageBoxOptions.OKCancel, confirmCallBackListener);
            }
        } else if (args.getSource() instanceof Donothing && Objects.equals("execresult", ((Donothing) args.getSource()).getOperateKey())) {
            // Opens the service-flow process-instance list in a new main tab, passing
            // execresulttype so that list can narrow its records.
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("execresulttype", "KDflow_CliqueQcye(IERP-IERP)");
            PageShowCommon.showServiceFlowBillList(ShowType.MainNewTabPage, "isc_sf_proc_inst", this.getView(), customParams, null);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        // The callback id is read before the base class handles the event; only the outportcsv id
        // with a Yes result starts the export.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equalsIgnoreCase("outportcsv", callBackId)
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            BillList billlist = this.getControl("billlistap");

            List<Object> pkIds = Arrays.stream(billlist.getSelectedRows().getPrimaryKeyValues()).distinct().collect(Collectors.toList());

            // By default the export's organization ids come from the selected record ids, and
            // orgMap is built from those ids.
            List<Long> orgIds = QhjtCommonBusiness.queryOrgCountByQcyeSetIds(new QFilter("id", "in", pkIds));

            Map<String, String> orgMap = QhjtCommonBusiness.queryAccountingOrgByIds(orgIds);


            // The builder is taken from the list so the file keeps the list's current sort order.
            QueryBuilder queryBuilder = PluginUtil.getListQueryBuilder(this, billlist);

            // Selected rows take priority, and only their ids are exported. Otherwise the whole
            // filtered list is exported through the cached filters.
            ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
            QFilter filter = null;
            if (selectedRows != null && selectedRows.size() > 0) {
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                filter = new QFilter("id", "in", primaryKeyValues);
            } else if (billlist.getCurrentListAllRowCollection().size() == 0) {
                getView().showErrorNotification(ResManager.loadKDString("当前没有可导出的数据。", "TcvvtQcyeListPlugin_3", "taxc-tcvvt", new Object[0]));
                return;
            } else {
                if(StringUtil.isEmpty(this.getPageCache().get("filterList"))){
                    getView().showErrorNotification(ResManager.loadKDString("查询条件为空。", "TcvvtQcyeListPlugin_4", "taxc-tcvvt", new Object[0]));
                    return;
                }
                List<QFilter> cachedFilters = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("filterList"));
                // With no selection, the organization ids and map come from the list's selected
                // main organizations instead.
                orgIds = billlist.getSelectedMainOrgIds();

                orgMap = QhjtCommonBusiness.queryAccountingOrgByIds(orgIds);

                for (QFilter qf : cachedFilters) {
                    if (filter != null) {
                        filter.and(qf);
                    } else {
                        filter = qf;
                    }
                }
            }
            // The file is only produced when a filter was built; otherwise nothing is downloaded.
            if (filter != null) {
                ExportUtil.downloadKjGroupCsvFile("tcvvt_clique_qcye", filter, getView(), queryBuilder.getOrderBys(), orgMap, orgIds);
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {


        // The collection form opens only after the collect operation succeeds.
        if (afterDoOperationEventArgs.getOperateKey().equals("collect")) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                FormShowParameter formshowParameter = new FormShowParameter();
                formshowParameter.setFormId("tcvvt_clique_qcyecollect");
                formshowParameter.setCaption(ResManager.loadKDString("采集数据", "TcvvtQcyeListPlugin_5", "taxc-tcvvt", new Object[0]));
                formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The action id close is matched in closedCallBack to refresh the list once this
                // modal form is closed.
                formshowParameter.setCloseCallBack(new CloseCallBack(this, "close"));
                Map<String, Object> param = new HashMap<>(12);
                // Only the first organization in the list's org.id filter is passed on; if that
                // filter is empty, no org parameter is set.
                List<Object> orgs = this.getControlFilters().getFilter("org.id");
                if (orgs != null && orgs.size() > 0) {
                    param.put("org", orgs.get(0));
                }
                param.put("entityId", "tcvvt_clique_qcye");
                formshowParameter.setCustomParams(param);

                // Fixed organization-function and view-scheme numbers are passed to the collection
                // form as custom parameters.
                formshowParameter.setCustomParam("orgFuncId", "10");
                formshowParameter.setCustomParam("orgViewSchemeNumber", "10");
                getView().showForm(formshowParameter);
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closeEvent) {
        if ("close".equals(closeEvent.getActionId())) {
            // The refresh reloads the list so that data collected in the modal form appears.
            getView().invokeOperation("refresh");
        }

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {


        List<Long> perm = new ArrayList<>();
        // Users who have permission on all organizations get an unrestricted picker.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
        if (!hasPermOrgResult.hasAllOrgPerm() ) {
            // Otherwise the picker is limited to organizations where the current user has VIEW
            // permission on this entity. If that lookup returns null, perm stays empty and the
            // in-filter matches nothing.
            HasPermOrgResult userPermOrgs = PermissionUtils.getAllPermOrgsByUserId("tcvvt", "tcvvt_clique_qcye", PermItemConst.VIEW, RequestContext.get().getCurrUserId());
            if (userPermOrgs != null) {
                perm = userPermOrgs.getHasPermOrgs();
            }

            args.getCustomQFilters().add(new QFilter("id", "in", perm));
        }
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {

        // Only the year filter is checked; if no year is chosen, the search goes ahead unchanged.
        QFilter qFilter = args.getQFilter("year");
        Date startdata = null;
        if (qFilter != null) {
            // A non-Date value means the year was not fully chosen, and the search is rejected.
            if (qFilter.getValue() instanceof Date) {
                startdata = (Date) qFilter.getValue();
            } else {
                throw new KDBizException(ResManager.loadKDString("请选择完整的年度。", "TcvvtQcyeListPlugin_6", "taxc-tcvvt", new Object[0]));
            }
            // The range end comes from the first nested filter, so these checks run only when a
            // nested end condition exists.
            if (qFilter.getNests(false) != null && qFilter.getNests(false).size() > 0) {
                Date enddata = (Date) qFilter.getNests(false).get(0).getFilter().getValue();
                Date endresult = DateUtils.getFirstDateOfYear(DateUtils.addYear(startdata, 1));
                // The range must run exactly from the first instant of a year to the first instant
                // of the next year. For example, a start on the first day of year N needs an end
                // on the first day of year N+1; any other start or end is rejected.
                if (startdata.getTime() > DateUtils.getFirstDateOfYear(startdata).getTime() || enddata.getTime() != endresult.getTime()) {
                    throw new KDBizException(ResManager.loadKDString("请选择完整的年度。", "TcvvtQcyeListPlugin_6", "taxc-tcvvt", new Object[0]));
                }
                // This rejects a range whose end lies in a later year and after the start of that
                // year.
                if (DateUtils.getYearOfDate(enddata) - DateUtils.getYearOfDate(startdata) > 0 && enddata.getTime() > DateUtils.getFirstDateOfYear(enddata).getTime()) {
                    throw new KDBizException(ResManager.loadKDString("不能跨年度查询。", "TcvvtQcyeListPlugin_7", "taxc-tcvvt", new Object[0]));
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {


        // A null filter list is swapped for an empty one so the loop can run safely.
        List<QFilter> qFilters = e.getQFilters() == null ? new ArrayList<>() : e.getQFilters();
        Date dateStart = null;
        // 年度过滤转换为 nd_dm 条件
        for (Iterator<QFilter> iterator = qFilters.iterator(); iterator.hasNext(); ) {
            // The year filter is removed from the query in every case, and its start date is kept
            // only when the value is a Date.
            QFilter qFilter = iterator.next();
            if ("year".equals(qFilter.getProperty())) {
                if (qFilter.getValue() instanceof Date) {
                    dateStart = (Date) qFilter.getValue();
                }
                iterator.remove();
            }
        }
        if (dateStart != null) {
            // The year is matched as a four-digit string against nd_dm, replacing the removed date
            // filter.
            e.getQFilters().add(new QFilter("nd_dm", "=", DateUtils.format(dateStart, "yyyy")));
        }

        // 缓存合并后的过滤条件，供导出使用
        this.getPageCache().put("filterList", SerializationUtils.serializeToBase64(e.getMergeQFilters()));

    }


    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {

        // The first value of the list's org.id filter is copied into the opened bill's custom
        // parameters as org; nothing is added when that filter is absent or its first value is
        // null.
        if( this.getControlFilters().getFilters().get("org.id") != null){
            Object orgId = this.getControlFilters().getFilters().get("org.id").getValue().get(0);
            if(orgId != null){
                e.getParameter().getShowParameter().getCustomParams().put("org",orgId );
            }
        }

    }



}
