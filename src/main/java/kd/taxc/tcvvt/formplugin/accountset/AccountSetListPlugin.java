/*
 * Backs the list of accounting-set records ("tcvvt_clique_accountset"). It limits the organization
 * choices in the filter panel to those the current user may view and picks a default organization
 * for that filter. It also runs the "outportcsv" export in two steps. beforeDoOperation counts the
 * rows and organizations and shows a confirmation tagged "outportcsv". confirmCallBack then
 * rebuilds the same conditions and writes the CSV when the user answers Yes. setFilter stores the
 * list's merged filters in the page cache under "filterList", and both export steps read them back
 * from there. beforeShowBill passes the chosen organization to the record form it opens.
 */
package kd.taxc.tcvvt.formplugin.accountset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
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
import kd.taxc.tcvvt.common.constant.PermItemConst;
import kd.taxc.tcvvt.common.helper.OrgServiceHelper;
import kd.taxc.tcvvt.common.util.ExportUtil;
import kd.taxc.tcvvt.common.util.PermissionUtils;
import kd.taxc.tcvvt.common.util.PluginUtil;
import kd.taxc.tcvvt.common.util.StringUtil;

/**
 * @Description 核算组织列表插件
 */
public class AccountSetListPlugin extends AbstractListPlugin {

	/**
	 * Restricts the organization F7 in the filter panel to the organizations on which the current
	 * user holds view permission for this entity. When the permission lookup returns null or
	 * grants all organizations, no id restriction is built.
	 */
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		HasPermOrgResult orgsByUserId = PermissionUtils.getAllPermOrgsByUserId("tcvvt",
				"tcvvt_clique_accountset", PermItemConst.VIEW, RequestContext.get().getCurrUserId());
		QFilter filter = null;
		if (orgsByUserId != null && !orgsByUserId.hasAllOrgPerm()) {
			filter = new QFilter("id", "in", orgsByUserId.getHasPermOrgs());
		}

		args.getQfilters().add(filter);

	}

	// 初始化默认核算组织
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// Builds the candidates from the keys of the organization map returned for view 10L and
		// parses each key as a Long. It then narrows them through getPermOrgResult and picks a
		// default. The current organization is used if it survives, otherwise the first remaining
		// id. Example: with ids [101, 205], a current org of 205 gives "205" and a current org of
		// 300 gives "101". An empty list leaves no default.
		super.filterContainerInit(args);
		long orgId = RequestContext.get().getOrgId();
		Map<String, Map<String, String>> allOrgByViewId = OrgServiceHelper.getAllOrgByViewId(10L,
				null);
		Set<String> oids = allOrgByViewId.keySet();
		List<Long> ids = new ArrayList<Long>(12);
		for (String id : oids) {
			ids.add(Long.valueOf(id));
		}
		getPermOrgResult(ids);

		if (ids != null && ids.size() > 0) {
			if (ids.contains(orgId)) {
				args.getFilterColumn("org.name").setDefaultValue(String.valueOf(orgId));
			} else {
				args.getFilterColumn("org.name").setDefaultValue(ids.get(0).toString());
			}
		}

	}

	/**
	 * Narrows the caller's list in place and returns nothing. When the view reports
	 * all-organization permission, ids stays untouched. Otherwise only ids in the user's
	 * view-permission list are kept. If that lookup returns null, perm stays empty and retainAll
	 * clears ids, so filterContainerInit then sets no default.
	 */
	public void getPermOrgResult(List<Long> ids) {
		List<Long> perm = new ArrayList<>();
		HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
		if (hasPermOrgResult.hasAllOrgPerm() == false) {
			HasPermOrgResult orgsByUserId = PermissionUtils.getAllPermOrgsByUserId("tcvvt",
					"tcvvt_clique_accountset", PermItemConst.VIEW, RequestContext.get().getCurrUserId());
			if (orgsByUserId != null) {
				perm = orgsByUserId.getHasPermOrgs();
			}
			ids.retainAll(perm);

		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Only the "outportcsv" no-op operation is handled here. This step only computes the
		// counts for the confirmation, and the file is written later in confirmCallBack once the
		// user answers Yes.
		if (args.getSource() instanceof Donothing
				&& "outportcsv".equals(((Donothing) args.getSource()).getOperateKey())) {
			BillList billlist = this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("outportcsv", this);
			QFilter filter = null;

			if (selectedRows != null && selectedRows.size() > 0) {
				// distinct drops repeated primary keys before counting organizations, but the row
				// count shown is selectedRows.size(). For example, three selected rows with two
				// distinct keys under one organization read as 1 organization and 3 rows.
				List<Object> pkIds = Arrays.stream(selectedRows.getPrimaryKeyValues()).distinct().collect(Collectors.toList());
				List<Long> orgCount = QhjtCommonBusiness.queryOrgCountByAccountSetIds(new QFilter("id", "in", pkIds));
				this.getView()
						.showConfirm(String.format(
								ResManager.loadKDString("当前操作将导出%1$s个核算组织共%2$s条数据，确定是否导出？",
										"AccountSetListPlugin_0", "taxc-tcvvt", new Object[] {}),
								orgCount.size(), selectedRows.size()),
								MessageBoxOptions.OKCancel, confirmCallBackListener);
				return;
			} else {
				// With an empty list, the zero-row confirmation is still shown, but the operation
				// itself is cancelled.
				if (billlist.getCurrentListAllRowCollection().size() == 0) {
					this.getView().showConfirm(
							ResManager.loadKDString("当前操作将导出0条数据，确定是否导出？", "AccountSetListPlugin_1",
									"taxc-tcvvt", new Object[] {}),
							MessageBoxOptions.OKCancel, confirmCallBackListener);
					args.setCancel(true);
					return;
				}
				// The cache entry exists only after setFilter has run for this list.
				if (StringUtil.isEmpty(getPageCache().get("filterList"))) {
					this.getView().showConfirm(
							ResManager.loadKDString("当前操作将导出0条数据，确定是否导出？", "AccountSetListPlugin_1",
									"taxc-tcvvt", new Object[] {}),
							MessageBoxOptions.OKCancel, confirmCallBackListener);
					return;
				}
				List<QFilter> setFilter = (List<QFilter>) SerializationUtils.deSerializeFromBase64(getPageCache().get("filterList"));
				// Combines the cached filters by and-ing each one onto the first, giving a single
				// condition for both the count query and the organization lookup.
				for (QFilter qf : setFilter) {
					if (filter != null) {
						filter.and(qf);
					} else {
						filter = qf;
					}
				}
			}
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("tcvvt_clique_accountset", "count(id) as total", new QFilter[] {filter});
			List<Long> orgCount = QhjtCommonBusiness.queryOrgCountByAccountSetIds(filter);
			// Above 5000000 matching account sets, an error replaces the confirmation and the
			// operation is cancelled.
			if (dynamicObject.getLong("total") > 5000000L) {
				this.getView().showErrorNotification(
						String.format(ResManager.loadKDString(
								"本次需要导出的总数据行数%s条超出系统最大行数限制：5000000条数据，请合理设置过滤条件，分批导出。",
								"AccountSetListPlugin_2", "taxc-tcvvt", new Object[] {}), dynamicObject.getLong("total")));
				args.setCancel(true);
				return;
			}
			this.getView()
					.showConfirm(String.format(
							ResManager.loadKDString("当前操作将导出%1$s个核算组织共%2$s条数据，确定是否导出？",
									"AccountSetListPlugin_0", "taxc-tcvvt", new Object[] {}),
							orgCount.size(), dynamicObject.getLong("total")),
							MessageBoxOptions.OKCancel, confirmCallBackListener);
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// Serializes to Base64 because the page cache stores strings. Later requests for the same
		// view use this entry to rebuild the exact conditions the list used.
		getPageCache().put("filterList", SerializationUtils.serializeToBase64(e.getMergeQFilters()));
	}

	public void beforeShowBill(BeforeShowBillFormEvent e) {
		// Takes the first value of the list's org.id control filter and passes it as the custom
		// parameter "org". AccountSetPlugin.afterBindData casts that parameter to String to preset
		// the organization on a new record.
		if (getControlFilters().getFilters().get("org.id") != null) {
			Object o = getControlFilters().getFilters().get("org.id").getValue().get(0);
			if (o != null) {
				e.getParameter().getShowParameter().getCustomParams().put("org", o);
			}
		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String fieldKey = messageBoxClosedEvent.getCallBackId();
		super.confirmCallBack(messageBoxClosedEvent);
		// The case-insensitive check on the callback id ties this branch to the confirmation
		// raised in beforeDoOperation. Any answer other than Yes exports nothing.
		if (StringUtils.equalsIgnoreCase("outportcsv", fieldKey)
				&& MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult()))

		{
			BillList billlist = this.getControl("billlistap");
			// These organization ids and names come from the selected rows and serve the
			// selected-rows path. The unselected path replaces both with the list's selected main
			// organizations.
			List<Object> pkIds = Arrays.stream(billlist.getSelectedRows().getPrimaryKeyValues()).distinct().collect(Collectors.toList());
			List<Long> orgIds = QhjtCommonBusiness.queryOrgCountByAccountSetIds(new QFilter("id", "in", pkIds));
			Map<String, String> orgMap = QhjtCommonBusiness.queryAccountingOrgByIds(orgIds);
			QueryBuilder queryBuilder = PluginUtil.getListQueryBuilder(this, billlist);
			ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
			QFilter filter = null;
			if (selectedRows != null && selectedRows.size() > 0) {
				Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
				filter = new QFilter("id", "in", primaryKeyValues);
			} else {
				// The same guards as beforeDoOperation apply here, but they report an error
				// instead of asking again.
				if (billlist.getCurrentListAllRowCollection().size() == 0) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("当前没有可导出的数据。", "AccountSetListPlugin_3", "taxc-tcvvt", new Object[] {}));
					return;
				}
				if (StringUtil.isEmpty(getPageCache().get("filterList"))) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("查询条件为空。", "AccountSetListPlugin_4", "taxc-tcvvt", new Object[] {}));
					return;
				}
				List<QFilter> setFilter = (List<QFilter>) SerializationUtils.deSerializeFromBase64(getPageCache().get("filterList"));
				orgIds = billlist.getSelectedMainOrgIds();
				orgMap = QhjtCommonBusiness.queryAccountingOrgByIds(orgIds);
				for (QFilter qf : setFilter) {
					if (filter != null) {
						filter.and(qf);
					} else {
						filter = qf;
					}
				}
			}
			// filter is null only when the cached filter list was empty, and in that case nothing
			// is downloaded.
			if (filter != null) {
				ExportUtil.downloadKjGroupCsvFile("tcvvt_clique_accountset", filter, this.getView(), queryBuilder.getOrderBys(), orgMap, orgIds);
			}
		}
	}

}
