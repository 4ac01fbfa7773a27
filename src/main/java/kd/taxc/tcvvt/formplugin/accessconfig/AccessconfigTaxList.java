/*
 * Serves the list of tax access-config rules (tcvvt_tax_accessconfig): it guards toolbar actions,
 * assigns selected rules to sharing plans, and seeds the new or copy form. beforeItemClick records
 * the pressed button in the page cache and checks selections for sharing and enabling.
 * beforeShowBill reads that cache entry to pass an organisation and rule type to the bill form,
 * then clears it. After a successful specified_sharing operation, afterDoOperation opens a
 * sharing-plan picker. Its close callback, closedCallBack, rejects duplicate project/caliber picks
 * and appends the chosen rules to each picked plan before saving. getSelectRowsDetail loads the
 * selected rows in full for these steps.
 */
package kd.taxc.tcvvt.formplugin.accessconfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcvvt.business.tras.TrasSharingplanbusinessImpl;
import kd.taxc.tcvvt.common.constant.PermItemConst;
import kd.taxc.tcvvt.common.util.PermissionUtils;
import kd.taxc.tcvvt.common.util.StringUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds no instance state; everything carried between events goes through the page cache and the
 * current list selection.
 */
public class AccessconfigTaxList extends AbstractListPlugin {
	/**
	 * Entity of tax organisations, queried below for rows with istaxpayer "1" and status "1".
	 */
	private static final String BASTAX_TAXORG = "bastax_taxorg";
    /**
     * Setting cancel on the event stops the button's operation, so each failed check below cancels
     * it.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (StringUtil.equalsIgnoreCase(itemKey, "tblshare") || StringUtil.equalsIgnoreCase(itemKey, "tblpriuse") || StringUtil.equalsIgnoreCase(itemKey, "tblcopy")) {
            // The per-button flag and the "newtype" entry are read later by beforeShowBill when
            // the bill form opens.
            getPageCache().put(itemKey, "1");
            getPageCache().put("newtype",itemKey);
            // For a copy, the cached value becomes the org id of the single selected row; with
            // zero or several rows it stays "1". Each getSelectRowsDetail call loads the rows
            // again.
            if (StringUtil.equalsIgnoreCase(itemKey, "tblcopy") && getSelectRowsDetail() != null && getSelectRowsDetail().length == 1){
                getPageCache().put("tblcopy", String.valueOf(getSelectRowsDetail()[0].get("org.id")));
            }
        } else if (StringUtil.equalsIgnoreCase(itemKey, "specifiedsharing")){ // 指定共享方案
            if (getSelectedRows().isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AccessconfigTaxList_0", "taxc-tcvvt"));
                evt.setCancel(true);
                return;
            }
            DynamicObject[] dynamicObjects = getSelectRowsDetail();
            // The return inside the lambda only ends the current row's check, so later rows are
            // still checked and each failing row raises its own tip.
            Arrays.stream(dynamicObjects).forEach(selectedRow -> {
                if (!StringUtil.equalsIgnoreCase(selectedRow.getString("enable"), "1")){
                    this.getView().showTipNotification(ResManager.loadKDString("只有可用的数据才能指定共享方案，请重新选择。", "AccessconfigTaxList_1", "taxc-tcvvt"));
                    evt.setCancel(true);
                    return;
                }
                if (!StringUtil.equalsIgnoreCase(selectedRow.getString("ruletype"), "public")){
                    this.getView().showTipNotification(ResManager.loadKDString("只有可分配规则才能指定共享方案，请重新选择。", "AccessconfigTaxList_2", "taxc-tcvvt"));
                    evt.setCancel(true);
                    return;
                }
            });
        } else if (StringUtil.equalsIgnoreCase(itemKey, "tblenable")){
            // Enabling is checked only when at least one selected rule is private; a selection of
            // only public rules passes without a query.
            DynamicObject[] selectedRows = getSelectRowsDetail();
            Set<Long> privateSet = new HashSet<>();
            Set<Long> orgSet = new HashSet<>();
            Set<Long> accessprojectSet = new HashSet<>();
            Set<Long> projectcaliberSet = new HashSet<>();
            QFilter triples = null;
            for (DynamicObject selectedRow : selectedRows) {
                if (StringUtil.equalsIgnoreCase(selectedRow.getString("ruletype"), "private")){
                    privateSet.add(selectedRow.getLong("id"));
                    orgSet.add(selectedRow.getLong("org.id"));
                    accessprojectSet.add(selectedRow.getLong("accessproject.id"));
                    // One filter per selected private rule on its exact org, project and caliber,
                    // OR-joined. A clash below must match all three fields of one selected rule,
                    // not just values found somewhere in the sets.
                    QFilter triple = new QFilter("org", "=", selectedRow.getLong("org.id")).and("accessproject", "=", selectedRow.getLong("accessproject.id")).and("projectcaliber", "=", selectedRow.getLong("projectcaliber.id"));
                    triples = triples == null ? triple : triples.or(triple);
                }
            }
            if(!privateSet.isEmpty()){
                // Once a private rule is present, every selected row's id goes into privateSet, so
                // the not-in filter below excludes the whole selection. The value sets also widen
                // to all selected rows, and the caliber set is filled only here.
                Arrays.stream(selectedRows).forEach(item->{
                    privateSet.add(item.getLong("id"));
                    orgSet.add(item.getLong("org.id"));
                    accessprojectSet.add(item.getLong("accessproject.id"));
                    projectcaliberSet.add(item.getLong("projectcaliber.id"));
                });
                QFilter status = new QFilter("enable","=",Boolean.TRUE);
                QFilter ruletype = new QFilter("ruletype", "=", "private");
                QFilter noInid = new QFilter("id", "not in", privateSet.toArray());
                QFilter org = new QFilter("org", "in", orgSet.toArray());
                QFilter accessproject = new QFilter("accessproject", "in", accessprojectSet.toArray());
                QFilter projectcaliber = new QFilter("projectcaliber", "in", projectcaliberSet.toArray());
                QFilter inIdQ = new QFilter("id", "in", privateSet.toArray());
                // 选中的自用规则按组织、取数项目、项目口径分组计数
                DataSet dataSet = QueryServiceHelper.queryDataSet("accessconfigList", "tcvvt_tax_accessconfig", "org.id org,accessproject.id accessproject,projectcaliber.id projectcaliber", new QFilter[]{inIdQ, ruletype}, null);
                // A group total above 1 means two selected private rules share org, project and
                // caliber. For example, two selected rules at org 5, project 7, caliber 9 give
                // total 2 and the enable is cancelled.
                DataSet smartGroupByDataSet = dataSet.groupBy(new String[]{"org", "accessproject", "projectcaliber"}).count("total").finish();
                while(smartGroupByDataSet.hasNext()){
                    Row row = smartGroupByDataSet.next();
                    if (row.getInteger("total") > 1){
                        this.getView().showErrorNotification(ResManager.loadKDString("创建组织、取数项目和项目口径相同时，自用规则不允许同时启用多条，请修改。", "AccessconfigTaxList_3", "taxc-tcvvt"));
                        evt.setCancel(true);
                        // Both DataSets are closed before the early return, as they are on the
                        // normal path below.
                        smartGroupByDataSet.close();
                        dataSet.close();
                        return;
                    }
                }
                smartGroupByDataSet.close();
                dataSet.close();
                // Only an enabled private rule outside the selection with the org, project and
                // caliber of one selected private rule counts as a clash.
                if (QueryServiceHelper.exists("tcvvt_tax_accessconfig", new QFilter[] {status, ruletype, noInid, org, accessproject, projectcaliber, triples})) {
                    this.getView().showErrorNotification(ResManager.loadKDString("创建组织、取数项目和项目口径相同时，自用规则不允许同时启用多条，请修改。", "AccessconfigTaxList_3", "taxc-tcvvt"));
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // Acts only after a successful specified_sharing operation; the plans picked in the opened
        // list come back through closedCallBack under action id "specifiedsharing".
        if ("specified_sharing".equalsIgnoreCase(evt.getOperateKey()) && evt.getOperationResult().isSuccess()) {
            // Opens the sharing-plan list as a picker whose selection is returned on close.
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("tcvvt_tax_sharingplan", true);
            ListSelectedRowCollection accessConfigRows = getSelectedRows();
            List<Object> id = accessConfigRows.stream().map(row -> row.getPrimaryKeyValue()).collect(Collectors.toList());
            QFilter filter = new QFilter("ruleentity.rule", "not in", id);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "specifiedsharing"));
            getView().showForm(listShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtil.equalsIgnoreCase(closedCallBackEvent.getActionId(), "specifiedsharing")){
            Object returnData = closedCallBackEvent.getReturnData();
            // A null or other return, such as closing the picker without a pick, changes nothing.
            if (returnData instanceof ListSelectedRowCollection){
                StringBuilder message = new StringBuilder();
                ListSelectedRowCollection returnDataRows = (ListSelectedRowCollection)returnData;
                List<Object> list = returnDataRows.stream().map(item -> item.getPrimaryKeyValue()).collect(Collectors.toList());
                ListSelectedRowCollection accessConfigRows = getSelectedRows();
                // Plans are loaded in full so that new ruleentity rows can be added and saved with
                // them.
                DynamicObject[] objects = BusinessDataServiceHelper.load(list.toArray(), EntityMetadataCache.getDataEntityType("tcvvt_tax_sharingplan"));
                // The cast assumes the selected access configs have Long primary keys.
                List<Long> seletRules = accessConfigRows.stream().map(item->(Long)item.getPrimaryKeyValue()).collect(Collectors.toList());
                DynamicObject[] selRules = BusinessDataServiceHelper.load(seletRules.toArray(), EntityMetadataCache.getDataEntityType("tcvvt_tax_accessconfig"));
                Map<Long,String> map = new HashMap<>();
                Map<String,List<Long>> accessProjectmap = new HashMap<>();
                Map<Long,String> numberMap = new HashMap<>();
                Arrays.stream(selRules).forEach(item->{
                    // Value is "project name-caliber name". When the caliber name is null,
                    // concatenation yields e.g. "VAT-null", which later code detects by comparing
                    // the text after the last "-" with "null".
                    map.put(item.getLong("id"),item.getString("accessproject.name") + "-" + item.getString("projectcaliber.name"));
                    numberMap.put(item.getLong("id"),item.getString("number"));
                });
                // Groups the selected rules by "projectId-caliberId"; for example, ids 101 and 202
                // give key "101-202". A group of more than one means two picked rules have the
                // same project and caliber.
                for (DynamicObject selRule : selRules) {
                    long accessprojectId = selRule.getLong("accessproject.id");
                    long accessconfigId = selRule.getLong("id");
                    long projectcaliberId = selRule.getLong("projectcaliber.id");
                    String unikey = accessprojectId + "-" + projectcaliberId;
                    if(accessProjectmap.containsKey(unikey)){
                        List<Long> accessconfigIdList = accessProjectmap.get(unikey);
                        accessconfigIdList.add(accessconfigId);
                        accessProjectmap.put(unikey,accessconfigIdList);
                    }else {
                        List<Long> accessconfigIdList = new ArrayList<>();
                        accessconfigIdList.add(accessconfigId);
                        accessProjectmap.put(unikey,accessconfigIdList);
                    }
                }
                for (Map.Entry<String, List<Long>> entry : accessProjectmap.entrySet()) {
                    List<Long> accessconfigIds = entry.getValue();
                    if (accessconfigIds.size() > 1){
                        StringBuilder numberS = new StringBuilder();
                        String accessprojectName = map.get(accessconfigIds.get(0));
                        // Splits at the last hyphen only and keeps a trailing empty part.
                        // "Output-VAT-General" gives ["Output-VAT", "General"] and "VAT-null"
                        // gives ["VAT", "null"]. The names come from the group's first rule.
                        String[] split = accessprojectName.split("-(?=[^-]*$)", -1);
                        for (Long id : accessconfigIds){
                            numberS.append(numberMap.get(id));
                            numberS.append("、");
                        }
                        if (split[1].equalsIgnoreCase("null")){
                            // deleteCharAt drops the trailing "、", so the numbers read, e.g.,
                            // "R001、R002".
                            String format = String.format(ResManager.loadKDString("已选择的取数规则存在相同的取数项目“%1$s”：%2$s。", "AccessconfigTaxList_8", "taxc-tcvvt"),split[0],numberS.deleteCharAt(numberS.lastIndexOf("、")));
                            message.append(format);
                            message.append("\r\n");
                        }else {
                            String format = String.format(ResManager.loadKDString("已选择的取数规则存在相同的取数项目“%1$s”和项目口径“%2$s”：%3$s。", "AccessconfigTaxList_9", "taxc-tcvvt"),split[0],split[1],numberS.deleteCharAt(numberS.lastIndexOf("、")));
                            message.append(format);
                            message.append("\r\n");
                        }
                    }
                }
                // Any duplicate within the selection stops here, before any plan is changed or
                // saved.
                if (StringUtil.isNotBlank(message)){
                    getView().showTipNotification(message.toString());
                    return;
                }
                Arrays.stream(objects).forEach(planObject->{
                    // New rows added to this collection below are saved with the plan.
                    DynamicObjectCollection ruleCollection = planObject.getDynamicObjectCollection("ruleentity");
                    List<Long> rules = ruleCollection.stream().map(item -> item.getLong("rule.id")).collect(Collectors.toList());
                    DynamicObjectCollection sharedAccessconfigs = TrasSharingplanbusinessImpl.getAccessconfigByIds(rules);//需要排查重复的集合
                    // Names of rules already in the plan, built in the same "project-caliber" form
                    // as map, so a selected rule matching one by name is not added.
                    List<String> ruleNames = sharedAccessconfigs.stream().map(item->item.getString("accessproject.name") + "-" + item.getString("projectcaliber.name")).collect(Collectors.toList());
                    // Selected rules already in this plan; they are reported below rather than
                    // added again.
                    List<Long> existsRules =(List<Long>) CollectionUtils.intersection(rules,seletRules);//先前的共享方案与选择的array求交集
                    accessConfigRows.stream().forEach(item->{//原取数规则
                        Long id = (Long)item.getPrimaryKeyValue();
                        // A selected rule is added only when neither its id nor its
                        // project-caliber name is in the plan. The earlier group check keeps two
                        // selected rules with the same project and caliber ids from both reaching
                        // this point.
                        if (!rules.contains(id) && !ruleNames.contains(map.get(id))){
                            DynamicObject dynamicObject = ruleCollection.addNew();
                            dynamicObject.set("rule",item.getPrimaryKeyValue());
                        }
                        if (!rules.contains(id) && ruleNames.contains(map.get(id))){//特殊规则需要排除重复的数据
                            String format="";
                            String[] split = map.get(id).split("-(?=[^-]*$)", -1);
                            // When the part after the last hyphen is empty, format stays "" and
                            // only the line break is appended.
                            if (!ObjectUtils.isEmpty(split[1])){
                                if (split[1].equalsIgnoreCase("null")){
                                    format = String.format(ResManager.loadKDString("共享方案“%1$s”存在相同的取数项目“%2$s”。", "AccessconfigTaxList_4", "taxc-tcvvt"),planObject.getString("name"),split[0]);
                                }else {
                                    format = String.format(ResManager.loadKDString("共享方案:%1$s存在相同的取数项目:“%2$s”和项目口径:“%3$s”", "AccessconfigTaxList_7", "taxc-tcvvt"),planObject.getString("name"),split[0],split[1]);
                                }
                            }
                            message.append(format);
                            message.append("\r\n");
                        }
                    });
                    if (!existsRules.isEmpty()){//如果存在 
                        StringBuilder orgMes = new StringBuilder();
                        ruleCollection.stream().forEach(item->{
                            // Collects the numbers of this plan's rows whose rule was selected
                            // again, separated by spaces.
                            if (existsRules.contains(item.get("rule.id"))){
                                orgMes.append(item.getString("rule.number"));
                                orgMes.append(" ");
                            }
                        });
                        String format = String.format(ResManager.loadKDString("共享方案“%1$s”已配置规则“%2$s”。", "AccessconfigTaxList_5", "taxc-tcvvt"),planObject.getString("name"),orgMes);
                        message.append(format);
                        message.append("\r\n");
                    }
                });
                // All picked plans are saved even when messages were collected; the messages only
                // list rules that were skipped.
                SaveServiceHelper.save(objects);
                if (StringUtil.isNotBlank(message)){
                    getView().showTipNotification(message.toString());
                    return;
                }else {
                    getView().showSuccessNotification(ResManager.loadKDString("指定共享方案成功。", "AccessconfigTaxList_6", "taxc-tcvvt"));
                }
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // newtype is set only by the share, private-use or copy buttons. When it is null, the form
        // was opened some other way, and only the rule type is copied.
        String newtype = getPageCache().get("newtype");

    	String oid = null;
		if(newtype != null) {

		    if(newtype.equalsIgnoreCase("tblshare") || newtype.equalsIgnoreCase("tblpriuse")){
                // For share and private-use, the org comes from the list's org.id control-filter
                // values. Blank entries are dropped, and the first active taxpayer org among them
                // is used.
                List<Object> orgid = getControlFilters().getFilter("org.id");
                List<Long> ids = orgid.stream().filter(item -> !StringUtil.isEmpty(String.valueOf(item))).map(item -> Long.valueOf(item.toString())).collect(Collectors.toList());
                DynamicObject[] legalOrgs = BusinessDataServiceHelper.load(BASTAX_TAXORG, "id",
                        new QFilter[]{new QFilter("istaxpayer", "=", "1").and("status", "=","1").and("id", "in", ids)});
                oid = legalOrgs.length > 0 ? legalOrgs[0].getString("id"):null;
            }else if (newtype.equalsIgnoreCase("tblcopy")){
		        oid = getPageCache().get("tblcopy");
            }
			// 组织须为可用的纳税主体且当前用户有权限，否则清空
			if(oid != null) {
                // The cached copy org, or the filter org, is checked again: it must be an active
                // taxpayer org. The user also needs add-new permission on access configs, either
                // for all orgs or with this org in the permitted list.
                DynamicObject[] load = BusinessDataServiceHelper.load(BASTAX_TAXORG, "id", new QFilter[] { new QFilter("istaxpayer", "=", "1").and("status", "=","1").and("id","=",Long.valueOf(oid)) });
                if (null==load || load.length == 0) {
                    oid = null;
                    // A rejected org leaves orgid null and also sets the setnull custom param to
                    // true. When no org was found at all, setnull is not set.
                    e.getParameter().setCustomParam("setnull",true);
                }else {
                    HasPermOrgResult allPermOrgsByUserId = PermissionUtils.getAllPermOrgsByUserId("tcvvt", "tcvvt_tax_accessconfig", PermItemConst.ADDNEW, RequestContext.get().getCurrUserId());
                    if (!allPermOrgsByUserId.hasAllOrgPerm() && !allPermOrgsByUserId.getHasPermOrgs().contains(load[0].getLong("id"))){
                        oid = null;
                        e.getParameter().setCustomParam("setnull",true);
                    }
                }
			}
			
			e.getParameter().setCustomParam("orgid", oid);
			// Clearing newtype makes the next form opening, such as of an existing row, take the
			// null branch below instead of reusing this button's settings.
			getPageCache().put("newtype", null);
		}
		// Share forces a public rule, and copy takes the focused source row's rule type.
		// Private-use sets no rule type here.
		if(newtype != null) {
		    //公共更新
            if (newtype.equalsIgnoreCase("tblshare")){
                e.getParameter().getCustomParams().put("ruletype", "public");
            } else if (newtype.equalsIgnoreCase("tblcopy")){
                setRuleType(e);
            }
		}else {
		    setRuleType(e);
        }

    }

    /**
     * Passes on the rule type of the focused row only when that row is among the selected rows;
     * otherwise no ruletype param is set.
     */
    private void setRuleType(BeforeShowBillFormEvent e) {
        DynamicObject[] selectRowsDetails = getSelectRowsDetail();
        if (!ObjectUtils.isEmpty(selectRowsDetails)){
            Long focusRowPkId = (Long)getFocusRowPkId();
            for (DynamicObject selectRowsDetail : selectRowsDetails) {
                if (selectRowsDetail.getLong("id") == focusRowPkId){
                    String ruletype = selectRowsDetail.getString("ruletype");
                    e.getParameter().getCustomParams().put("ruletype", ruletype);
                }
            }
        }
    }

    /**
     * Loads the full access-config objects of the current selection; every call issues a fresh
     * load.
     */
    private DynamicObject[] getSelectRowsDetail(){
        List<Object> ids = getSelectedRows().stream().map(row -> row.getPrimaryKeyValue()).collect(Collectors.toList());
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("tcvvt_tax_accessconfig"));
    }



}
