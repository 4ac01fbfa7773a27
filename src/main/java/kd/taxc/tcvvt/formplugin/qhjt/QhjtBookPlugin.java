/*
 * Limits the nsrmc and sjnsrmc selectors to organizations the current user has permission on. It
 * excludes those whose tax organization in bastax_taxorg has status "0" or is not marked as a
 * taxpayer. eligibleOrg builds the list, mergeTaxOrgIds runs the exclusion query, and
 * beforeF7Select passes the remaining ids to the selector as an id filter.
 */
package kd.taxc.tcvvt.formplugin.qhjt;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.tcvvt.common.util.PermissionUtils;
import kd.taxc.tcvvt.common.util.StringUtil;

public class QhjtBookPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener{

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit nsrmc = this.getControl("nsrmc");
		nsrmc.addBeforeF7SelectListener(this);
		BasedataEdit sjnsrmc = this.getControl("sjnsrmc");
		sjnsrmc.addBeforeF7SelectListener(this);
	}
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String name = evt.getProperty().getName();
		
		// nsrmc、sjnsrmc 只能选择有权限且未被剔除的组织
		if (StringUtil.equalsIgnoreCase(name, "nsrmc") || StringUtil.equalsIgnoreCase(name, "sjnsrmc")) {
			// 查询有权限的组织
			DynamicObjectCollection col = eligibleOrg();
			// When eligibleOrg returns null, the id list stays empty and the filter is built from
			// an empty list.
			List<Long> ids = new ArrayList<>();
			if (col != null) {
				ids = col.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
			}
			QFilter idFilter = new QFilter("id", "in", ids);
			evt.addCustomQFilter(idFilter);
		}
	}
	private DynamicObjectCollection eligibleOrg() {
		HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());

		DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
		// 剔除税务组织中状态为停用或非纳税人的组织
		if (null == col || col.isEmpty()) {
			return null;
		}
		List<Long> orgList = col.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
		orgList = mergeTaxOrgIds(orgList, "3");
		List<Long> finalOrgList = orgList;
		// removeIf trims the permission query's collection in place, keeping only the ids that
		// passed the tax-organization check.
		col.removeIf(o -> !finalOrgList.contains(o.getLong("id")));

		return col;
	}

	/**
	 * Returns idList minus every organization whose tax-organization row matches the status or is
	 * not a taxpayer. Status "2" is queried as "1" and "3" as "0", so eligibleOrg's "3" excludes
	 * status "0". For example, ids [10, 20, 30] with organization 20 at status "0" give [10, 30].
	 */
	public static List<Long> mergeTaxOrgIds(List<Long> idList,String status){
		if (StringUtils.equals(status, "2")){
			status = "1";
		}
		if (StringUtils.equals(status, "3")){
			status = "0";
		}
		// 状态匹配或非纳税人的税务组织都从列表中剔除
		QFilter statusFilter = new QFilter("status", "=",status);
		QFilter orgFilter = new QFilter("org.id", "in", idList);
		// An istaxpayer value other than "1" excludes an organization whatever its status, since
		// the two conditions are or-ed.
		QFilter nsFilter = new QFilter("istaxpayer", "!=", "1");
		DynamicObjectCollection collection = QueryServiceHelper.query("bastax_taxorg", "id,org.id as orgid", new QFilter[] {orgFilter, statusFilter.or(nsFilter)});
		List<Long> disabledOrgList = collection.stream().map(o -> o.getLong("orgid")).collect(Collectors.toList());

		return idList.stream().filter(v -> !disabledOrgList.contains(v)).collect(Collectors.toList());
	}

}
