/*
 * Drives a list of records with start and end dates. Operation "whjt" opens the tcvvt_qhjt list in
 * a new main tab, and "syncdata" opens a modal dialog; a return value containing "success"
 * refreshes the billlistap list. The currentstatus column is computed per row by comparing
 * startdate and enddate with the start of today. setFilter rewrites any currentstatus or startdate
 * filter into date conditions that match that computation, and the common filter on
 * jt_mc.groupname defaults to its first option.
 */
package kd.taxc.tcvvt.formplugin.qhjt;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvvt.common.util.DateUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Description: 列表插件
 */
public class QhjtBookListPlugin extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String operateKey = evt.getOperateKey();
        if ("whjt".equals(operateKey)) {
        	OpenStyle openStyle = new OpenStyle();
    		openStyle.setShowType(ShowType.MainNewTabPage); 
        	ListShowParameter showParameter = ShowFormHelper.createShowListForm("tcvvt_qhjt", true, 0, false);
        	showParameter.setOpenStyle(openStyle);
        	getView().showForm(showParameter);
        	
        } else if ("syncdata".equals(operateKey)) {
            this.showModal();
        }
    }

    private void showModal() {
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("tcvvt_syncqhjtdata_dialog");
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The "sure" callback id routes the dialog's close back to closedCallBack on this plugin.
        formshowParameter.setCloseCallBack(new CloseCallBack(this, "sure"));
        this.getView().showForm(formshowParameter);
    }

    /**
     * 弹框关闭回调
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A null or empty return, such as from a dialog closed without a result, leaves the list
        // as it is.
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (MapUtils.isNotEmpty(returnData)) {
            if (returnData.containsKey("success")) {
            	BillList billList = this.getControl("billlistap");
            	billList.refreshData();
            }
        }

    }


    @Override
	public void packageData(PackageDataEvent e) {
		DynamicObject data = e.getRowData();
		AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
		// currentstatus is not taken from storage here: each row's value is computed and written
		// both to the shown text and to the row data.
		if("currentstatus".equals(columnDesc.getKey())){
			Date startdate = data.getDate("startdate");
			Date enddate = data.getDate("enddate");
			
			String valid = getValidStatus(startdate,enddate);
			e.setFormatValue(valid);
			data.set("currentstatus", valid);
		}
	}

	// null 永久有效的，显示 1
	private String getValidStatus(Date startDate, Date endDate) {
		//今天的起始时刻
    	Date now = DateUtils.getDayFirst(new Date());
		// A row is valid ("1") when it has started by the start of today and either has no end
		// date or ends no earlier than that moment. For example, an end date at today's midnight
		// still counts as valid, while a missing start date always gives "0".
		if (startDate != null && now.compareTo(startDate) >= 0  && (endDate == null || endDate.compareTo(now) >= 0)) {
			return "1";
		}
		return "0";
	}

    @Override
    public void setFilter(SetFilterEvent e) {
    	List<QFilter> qFilters = e.getQFilters() == null ? new ArrayList<QFilter>() : e.getQFilters();
		Date now  = DateUtils.getDayFirst(new Date());
		Iterator<QFilter> iterator = qFilters.iterator();
		Date startDateReq = null;
		Date endDateReq = null;
		List<String> statusList = new ArrayList<>();
		while (iterator.hasNext()) {
			QFilter qFilter = iterator.next();
			// Status conditions are collected and removed here, then re-added after the loop as
			// date conditions, so currentstatus is not passed on as a stored-field condition.
			if("currentstatus".equals(qFilter.getProperty())) {
				
				String currentstatus = qFilter.getValue().toString();
				// 是否有效的条件改为根据日期过滤
				// 如果失效，只查“开始日期>今天”或者“结束日期<今天”的数据
				if ("0".equalsIgnoreCase(currentstatus) || "[0]".equalsIgnoreCase(currentstatus) ) {
						statusList.add("0");
					} // 如果有效，只查“开始日期<=今天”并且（“结束日期”=空 或“结束日期>=今天”）的数据
				 else if ("1".equalsIgnoreCase(currentstatus)|| "[1]".equalsIgnoreCase(currentstatus)  ) {
						statusList.add("1");
					}
				iterator.remove();
			}
			else if("startdate".equals(qFilter.getProperty()) ) {
				// The startdate filter holds the lower bound of the requested range, and its first
				// nested filter holds the upper bound.
				startDateReq = (Date)qFilter.getValue();
				if(qFilter.getNests(false)!=null && qFilter.getNests(false).size()>0) {
					endDateReq = (Date)qFilter.getNests(false).get(0).getFilter().getValue();
					String cp = qFilter.getNests(false).get(0).getFilter().getCP();
					// A strict "<" upper bound is made inclusive by stepping back one day; for
					// example, "< day 10" becomes day 9 for the overlap test below.
					if(cp.equalsIgnoreCase("<")) {
						endDateReq = DateUtils.addDay(endDateReq, -1);
					}
				}
				iterator.remove();
			}
		}
		// Every tcvvt_group row is loaded unfiltered, and the overlap check runs in memory.
		DynamicObjectCollection allGroups = QueryServiceHelper.query("tcvvt_group", "startdate,enddate,id,nsrmc", new QFilter[] {});
		List<Long> ids = new ArrayList<Long>();
		
		// The id filter is added only when both bounds were found. A startdate filter with no
		// nested upper bound is removed above, and nothing replaces it.
		if(startDateReq!=null && endDateReq!=null) {
			for (DynamicObject group : allGroups) {
				Date startdate = group.getDate("startdate");
				Date enddate = group.getDate("enddate");
				// 结束日期为空且开始日期不晚于查询结束日期，或有效期与查询区间有交集
				if(enddate == null && endDateReq.compareTo(startdate)>=0) {
					ids.add(group.getLong("id"));
				}else if(	(enddate != null && 
						(startdate.compareTo(endDateReq)<=0 && (startDateReq.compareTo(enddate)<=0)))){
					ids.add(group.getLong("id"));
				}
			}
			e.getQFilters().add(new QFilter("id","in",ids));
		}
		
		for (String status : statusList) {
			// These conditions mirror getValidStatus, so the filter agrees with the displayed status.
			if( "1".equalsIgnoreCase(status)) {
				QFilter filterStartDate1 = new QFilter("startdate", "<=", now);
				QFilter filterEndDate1 = new QFilter("enddate", "=", null);
				// or returns the combined filter, so reassigning keeps "no end date or not yet
				// ended" as a single condition.
				filterEndDate1 = filterEndDate1.or(new QFilter("enddate", ">=", now));
				e.getQFilters().add(filterStartDate1);
				e.getQFilters().add(filterEndDate1);
			}
			else if( "0".equalsIgnoreCase(status)) {
				QFilter filterStartDate0 = new QFilter("startdate", ">", now);
				// Expired means a non-null end date before today. Together with a future or missing
				// start, this covers everything getValidStatus shows as "0".
				QFilter filterEndDate0 = new QFilter("enddate", "is not null", null).and(new QFilter("enddate", "<", now));
				e.getQFilters().add(filterStartDate0.or(filterEndDate0).or(new QFilter("startdate", "is null", null)));
			}
		}
    }
    
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
    	super.filterContainerInit(args);
    	FilterContainerInitEvent contInitEvent = args.getFilterContainerInitEvent();
		List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();

		for (FilterColumn filterColumn : commonFilterColumns) {
			String fieldName = filterColumn.getFieldName();
			// Only the jt_mc.groupname column gets a default, and it gets none when it has no
			// options.
			if (fieldName.equals("jt_mc.groupname")) {
				CommonFilterColumn filter = (CommonFilterColumn) filterColumn;
				List<ComboItem> comboItems = filter.getComboItems();
				if (CollectionUtils.isNotEmpty(comboItems)) {
					// 默认展示第一个
					filter.setDefaultValues(new Object[]{comboItems.get(0).getValue()});
				}
			} 
		}
    }
}
