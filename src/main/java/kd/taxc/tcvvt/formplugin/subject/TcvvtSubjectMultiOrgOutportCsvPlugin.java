/*
 * Runs the multi-organisation CSV export of tcvvt_clique_account data. When the form is bound, it
 * sets a default organisation and a default year of one year before today. The organisation picker
 * offers only organisations the current user is permitted to use under view scheme "10". After a
 * successful "exportcsv", it builds a year and status filter from the form and downloads the CSV
 * through the parent view.
 */
package kd.taxc.tcvvt.formplugin.subject;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcvvt.business.qhjt.QhjtCommonBusiness;
import kd.taxc.tcvvt.business.taxorg.TcvvtTaxOrgCommonBusiness;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.ExportUtil;

import org.apache.commons.lang3.ObjectUtils;

public class TcvvtSubjectMultiOrgOutportCsvPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	
	@Override
    public void registerListener(EventObject e) {
		BasedataEdit org = this.getControl("org");
		// This registration is what makes beforeF7Select run for the org field.
		org.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		List<Long> orgList = TcvvtTaxOrgCommonBusiness.queryOrgIdByViewWithPerm(RequestContext.get().getCurrUserId(),"10");
        evt.getCustomQFilters().add(new QFilter("id", "in", orgList));
	}
    
    @Override
    public void beforeBindData(EventObject e) {
        validatorAndSetOrg(this.getView(), this.getModel());
        // The default year comes from today's date moved back one year; the export later reduces
        // it to the first date of that year.
        this.getModel().setValue("nd_dm",DateUtils.addYear(new Date(), -1));
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getOperateKey().equals("exportcsv")) {
        	if(args.getOperationResult().isSuccess()) {
        		DynamicObject dataEntity = this.getModel().getDataEntity();
        		MulBasedataDynamicObjectCollection colls = (MulBasedataDynamicObjectCollection) dataEntity.get("org");
        		// Each entry of the multi-select org field stores its organisation under
        		// "fbasedataid", and the id is read from there.
        		List<Long> orgIds = colls.stream().map(o->o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
        		String year = DateUtils.getFirstDateOfMonthStr(dataEntity.getDate("nd_dm"), "yyyy");
        		String status = dataEntity.getString("status");
        		// 判空
        		if(ObjectUtils.isEmpty(orgIds)||ObjectUtils.isEmpty(year)||ObjectUtils.isEmpty(status)) {
        			return;
        		}
        		QFilter filter = new QFilter("year", "=", DateUtils.getFirstDateOfYear(dataEntity.getDate("nd_dm")));
        		// Status "2" adds no enable condition, so both enabled and disabled records are
        		// exported; any other status filters enable to that value.
        		if(!"2".equals(status)) {
        			filter.and(new QFilter("enable", "=", status));
        		}
        		// 主体会计核算体ids，拼接name
        		Map<String,String> orgMap = QhjtCommonBusiness.queryAccountingOrgByIds(orgIds);
        		// The download goes to the parent view, that is, the list that opened this dialog,
        		// with rows sorted by number.
        		ExportUtil.downloadKjGroupCsvFile("tcvvt_clique_account", filter, getView().getParentView(), "number", orgMap,orgIds);   
			}  
        }
    }

    /**
     * Picks the default organisation: the current request organisation if the user is permitted
     * for it, otherwise the first permitted organisation, and -1 if the user has none.
     */
    public static void validatorAndSetOrg(IFormView view, IDataModel model) {
    	// 获取当前用户"10"有权限的组织
    	Long orgId = -1L;
    	List<Long>  orgList = TcvvtTaxOrgCommonBusiness.queryOrgIdByViewWithPerm(RequestContext.get().getCurrUserId(),"10");
    	if(ObjectUtils.isNotEmpty(orgList)) {
    		long currorgId = RequestContext.get().getOrgId();
    		if(orgList.contains(currorgId)) {
    			orgId = currorgId;
    		}else {
    			orgId =orgList.get(0);
    		}
    	}
        model.setItemValueByID("org", orgId);
    }
    
}
