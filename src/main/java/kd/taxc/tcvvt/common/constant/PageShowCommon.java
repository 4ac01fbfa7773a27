/*
 * Static helpers that open another page from an existing view. Each builds a fresh show parameter
 * for a form, a single bill or a bill list, sets the form id, custom parameters, show type and any
 * caption, status or filter, then passes it to IFormView.showForm. Shorter overloads only supply
 * defaults and forward to a fuller variant. Most variants swap a null custom-parameter map for an
 * empty HashMap; the collect-list path and the status-taking showBill do not. No state is kept
 * between calls.
 */
package kd.taxc.tcvvt.common.constant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;

/**
 * 
 * <h3>页面显示常量</h3>
 * 
 */
public class PageShowCommon
{
    public static final String FORM = "Form";
    
    public static final String BILL = "Bill";
    
    public static final String BILL_LIST = "BillList";
    
    public static void showForm(ShowType showType, String pageName, IFormView view, Map<String, Object> customParams, IFormPlugin plugin){
        // Defaults to ADDNEW status and no inline style.
        showForm(OperationStatus.ADDNEW,showType,null,pageName,view, customParams,plugin);
    }

    public static void showForm(ShowType showType, StyleCss styleCss, String pageName, IFormView view, Map<String, Object> customParams, IFormPlugin plugin){
        showForm(OperationStatus.ADDNEW,showType,styleCss,pageName,view, customParams,plugin);
    }
    
    public static void showForm(OperationStatus operationStatus, ShowType showType, String pageName, IFormView view, Map<String, Object> customParams, IFormPlugin plugin){
        // The caller picks the status; the style stays null.
        showForm(operationStatus,showType,null,pageName,view, customParams,plugin);
    }
    
    public static void showForm(OperationStatus operationStatus, ShowType showType, StyleCss styleCss, String pageName, IFormView view, Map<String, Object> customParams, IFormPlugin plugin)
    {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(pageName);
        // A null map becomes an empty HashMap, so the parameter always carries a map.
        if (customParams == null)
        {
            param.setCustomParams(new HashMap<String, Object>());
        }
        else
        {
            param.setCustomParams(customParams);
        }
        if(customParams != null){
        	// A customCaption entry overrides the caption. It stays in the map handed on, so the
        	// opened page sees it too.
        	if(customParams.get("customCaption") != null){
        		param.setCaption((String) customParams.get("customCaption"));
        	}
        }
        param.getOpenStyle().setShowType(showType);
        // Inline CSS applies only to modal display; for other show types styleCss is ignored.
        if (showType == ShowType.Modal && styleCss != null)
        {
            param.getOpenStyle().setInlineStyleCss(styleCss);
        }
        // The callback goes to the calling plugin with pageName as its action id, letting the
        // plugin tell which page closed.
        param.setCloseCallBack(new CloseCallBack(plugin, pageName));
        param.setStatus(operationStatus);
        view.showForm(param);
    }
    
    /**
     * Embeds the page in the container control named by targetKey instead of opening a window.
     * Unlike the other showForm variants it sets no close callback and no status.
     */
    public static void showForm(String targetKey,String pageName, IFormView view, Map<String, Object> customParams)
    {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(pageName);
        if (customParams == null)
        {
            param.setCustomParams(new HashMap<String, Object>());
        }
        else
        {
            param.setCustomParams(customParams);
        }
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(targetKey);
        view.showForm(param);
    }
    
    /**
     * 
     * <h3>showBill</h3>
     * <p>展示单据</p>
     *
     * @return void
     */
    public static void showBill(ShowType showType, String pageName, Object pkId, IFormView view, Map<String, Object> customParams)
    {
        BillShowParameter billShowParameter = new BillShowParameter();
        // Always opens the record pkId in VIEW status, whatever the show type.
        billShowParameter.setStatus(OperationStatus.VIEW);
        if (customParams == null)
        {
            billShowParameter.setCustomParams(new HashMap<String, Object>());
        }
        else
        {
            billShowParameter.setCustomParams(customParams);
        }
        billShowParameter.setPkId(pkId);
        billShowParameter.setFormId(pageName);
        billShowParameter.getOpenStyle().setShowType(showType);
        view.showForm(billShowParameter);
    }

    /**
     * 
     * <h3>showBillList</h3>
     * <p>展示单据列表</p>
     *
     * @return void
     */
    public static void showBillList(ShowType showType,String pageName, IFormView view, Map<String, Object> customParams)
    {
        // A null title leaves the caption unset.
        showBillList(showType,pageName,view,customParams,null);
    }
    
    public static void showBillList(ShowType showType,String pageName, IFormView view, Map<String, Object> customParams,String title)
    {
        ListShowParameter listShowParameter = new ListShowParameter();
        // The generic bos_list form hosts the list; the bill form id picks the entity whose
        // records it lists.
        listShowParameter.setBillFormId(pageName);
        listShowParameter.setFormId("bos_list");
        if (customParams == null)
        {
            listShowParameter.setCustomParams(new HashMap<String, Object>());
        }
        else
        {
            listShowParameter.setCustomParams(customParams);
        }
        listShowParameter.getOpenStyle().setShowType(showType);
        if(title != null){
            listShowParameter.setCaption(title);
        }
        view.showForm(listShowParameter);
    }
    
    public static void showCollectBillList(ShowType showType,String pageName, IFormView view, Map<String, Object> customParams, String title)
    {
        // Lists records whose data_copy_trigger.number is among the values under the
        // EXEC_RESULT_TYPE custom parameter.
        showCollectBillList(showType, pageName, view, customParams, title, "data_copy_trigger.number");
    }
    public static void showServiceFlowBillList(ShowType showType,String pageName, IFormView view,Map<String, Object> customParams,String title)
    {
        // Same list, but the values are matched against flow.number.
        showCollectBillList(showType, pageName, view, customParams, title, "flow.number");
    }

    private static void showCollectBillList(ShowType showType,String pageName, IFormView view,Map<String, Object> customParams,String title, String filterKey)
    {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(pageName);
        listShowParameter.setFormId("bos_list");
        // Custom parameters are attached only when the map has entries.
        if (!CollectionUtils.isEmpty(customParams))
        {
            listShowParameter.setCustomParams(customParams);
        }
        ListFilterParameter queryFliter = new ListFilterParameter();
        List<QFilter> list = new ArrayList<QFilter>();
        // Builds an "in" filter on filterKey. If the EXEC_RESULT_TYPE entry holds two numbers,
        // only records whose filterKey field equals one of them are shown.
        list.add(new QFilter(filterKey, "in", customParams.get(QhjtConstant.EXEC_RESULT_TYPE)));
        queryFliter.setQFilters(list);
        // A new filter parameter replaces the one the list parameter held, unlike the six-argument
        // showBillList, which appends.
        listShowParameter.setListFilterParameter(queryFliter);
        listShowParameter.getOpenStyle().setShowType(showType);
        if(title != null){
            listShowParameter.setCaption(title);
        }
        view.showForm(listShowParameter);
    }
    
    public static void showBillList(ShowType showType,String pageName, IFormView view, Map<String, Object> customParams, String title, QFilter filter)
    {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(pageName);
        listShowParameter.setFormId("bos_list");
        if (customParams == null)
        {
            listShowParameter.setCustomParams(new HashMap<String, Object>());
        }
        else
        {
            listShowParameter.setCustomParams(customParams);
        }
        // Appends to the existing QFilter list, so filters already there are kept; a null filter
        // adds nothing.
        if (filter != null) {
            listShowParameter.getListFilterParameter().getQFilters().add(filter);
        }
        listShowParameter.getOpenStyle().setShowType(showType);
        if(title != null){
            listShowParameter.setCaption(title);
        }
        view.showForm(listShowParameter);
    }
    
    /**
     * 
     * <h3>showBill</h3>
     * <p>展示单据</p>
     *
     * @return void
     */
    public static void showBill(ShowType showType, String formId, Object pkId, IFormView view, Map<String, Object> customParams,BillOperationStatus status)
    {
        BillShowParameter billShowParameter = new BillShowParameter();
        // Custom parameters pass through as given; null is not replaced here.
        billShowParameter.setCustomParams(customParams);
        // A null pkId leaves the key unset.
        if (pkId != null)
        {
            billShowParameter.setPkId(pkId);
        }
        // Status goes through setBillStatus, not the setStatus used by the other showBill.
        billShowParameter.setBillStatus(status);
        billShowParameter.setFormId(formId);
        billShowParameter.getOpenStyle().setShowType(showType);
        view.showForm(billShowParameter);
    }
    
    /**
     * Returns the view's entity id, except that for a ListView the bill form id replaces it; a
     * null view yields an empty string.
     */
    public static String getMetadataNumberByView(IFormView view){
    	String formId = "";
    	if(view != null){
    		formId = view.getEntityId();
    		if(view instanceof ListView){
    			formId = ((ListView)view).getBillFormId();
    		}
    	}
    	return formId;
    }
}
