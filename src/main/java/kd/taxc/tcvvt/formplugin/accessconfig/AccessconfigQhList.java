/*
 * Drives the list view of tcvvt_qh_accessconfig access rules. It checks toolbar actions before
 * they run, fills defaults for the bill form opened for new, copied or existing rules, and
 * attaches selected public rules to sharing plans. beforeItemClick records the clicked new or copy
 * button in the page cache as "newtype", and beforeShowBill reads and then clears it, so the org
 * and rule-type defaults apply only when that order holds. The specified_sharing operation opens a
 * sharing-plan list whose close callback, tagged "specifiedsharing", adds the selected rules to
 * each returned plan and saves the plans.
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
import kd.bos.entity.datamodel.ListSelectedRow;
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
import kd.taxc.tcvvt.common.constant.PermItemConst;
import kd.taxc.tcvvt.common.util.PermissionUtils;
import kd.taxc.tcvvt.common.util.StringUtil;

import org.apache.commons.collections4.CollectionUtils;

public class AccessconfigQhList extends AbstractListPlugin {
  /**
   * Entity key of tax organizations, used to confirm that a default org is a taxpayer (istaxpayer
   * "1") with status "1".
   */
  private static final String BASTAX_TAXORG = "bastax_taxorg";

  @Override
  public void beforeItemClick(BeforeItemClickEvent evt) {
    String itemKey = evt.getItemKey();
    if (StringUtil.equalsIgnoreCase(itemKey, "tblshare")
        || StringUtil.equalsIgnoreCase(itemKey, "tblpriuse")
        || StringUtil.equalsIgnoreCase(itemKey, "tblcopy")) {
      // Stored for beforeShowBill, which picks the new bill's org and rule type from it. The old
      // copy org is removed first so a value cached by an earlier copy never carries into this
      // one.
      getPageCache().put("newtype", itemKey);
      getPageCache().remove("tblcopy");
      // A copy org is cached only when exactly one row is selected. With none or several,
      // beforeShowBill finds no cached org and passes a null orgid.
      if (StringUtil.equalsIgnoreCase(itemKey, "tblcopy")
          && getSelectRowsDetail() != null && getSelectRowsDetail().length == 1) {
        getPageCache().put("tblcopy", String.valueOf(getSelectRowsDetail()[0].get("org.id")));
      }
    } else if (StringUtil.equalsIgnoreCase(itemKey, "specifiedsharing")) {
      // Sharing needs at least one selected rule, and cancelling here stops the specified_sharing
      // operation.
      if (getSelectedRows().isEmpty()) {
        this.getView().showTipNotification(
            ResManager.loadKDString("请选择要执行的数据。", "AccessconfigQhList_0", "taxc-tcvvt"));
        evt.setCancel(true);
        return;
      }
      DynamicObject[] dynamicObjects = getSelectRowsDetail();
      // Each selected rule must be enabled (enable "1") and of rule type "public". A failing row
      // shows a tip and cancels the click, and a disabled row skips only its own rule-type check.
      Arrays.stream(dynamicObjects).forEach(selectedRow -> {
        if (!StringUtil.equalsIgnoreCase(selectedRow.getString("enable"), "1")) {
          getView().showTipNotification(ResManager.loadKDString("只有可用的数据才能指定共享方案，请重新选择。",
              "AccessconfigQhList_1", "taxc-tcvvt"));
          evt.setCancel(true);
          return;
        }
        if (!StringUtil.equalsIgnoreCase(selectedRow.getString("ruletype"), "public")) {
          getView().showTipNotification(ResManager.loadKDString("只有可分配规则才能指定共享方案，请重新选择。",
              "AccessconfigQhList_2", "taxc-tcvvt"));
          evt.setCancel(true);
        }
      });
    } else if (StringUtil.equalsIgnoreCase(itemKey, "tblenable")) {
      // Enabling is refused when it would leave two enabled private rules with the same org and
      // access project. The three sets gather the ids of the selected private rules, and pairs ORs
      // one org-and-project filter for each such rule.
      DynamicObject[] selectedRows = getSelectRowsDetail();
      Set<Long> privateSet = new HashSet<>();
      Set<Long> orgSet = new HashSet<>();
      Set<Long> accessprojectSet = new HashSet<>();
      QFilter pairs = null;
      for (DynamicObject o : selectedRows) {
        if (StringUtil.equalsIgnoreCase(o.getString("ruletype"), "private")) {
          privateSet.add(o.getLong("id"));
          orgSet.add(o.getLong("org.id"));
          accessprojectSet.add(o.getLong("accessproject.id"));
          QFilter pair = new QFilter("org", "=", o.getLong("org.id"))
              .and("accessproject", "=", o.getLong("accessproject.id"));
          // Example: private rules (org 1, project 10) and (org 2, project 20) give (org=1 and
          // accessproject=10) or (org=2 and accessproject=20). A match therefore needs both values
          // from the same rule, not any org and any project taken from the sets.
          pairs = pairs == null ? pair : pairs.or(pair);
        }
      }
      // With no private rule selected there is nothing to check, so the enable click goes ahead.
      if (privateSet.isEmpty()) {
        return;
      }
      // Every selected row, public ones included, joins the sets here, so noInid excludes the
      // whole selection from the outside check below, while pairs still limits that check to
      // private combinations.
      Arrays.stream(selectedRows).forEach(item -> {
        privateSet.add(item.getLong("id"));
        orgSet.add(item.getLong("org.id"));
        accessprojectSet.add(item.getLong("accessproject.id"));
      });

      QFilter status = new QFilter("enable", "=", Boolean.TRUE);
      QFilter ruletype = new QFilter("ruletype", "=", "private");
      QFilter noInid = new QFilter("id", "not in", privateSet.toArray());
      QFilter org = new QFilter("org", "in", orgSet.toArray());
      QFilter accessproject = new QFilter("accessproject", "in", accessprojectSet.toArray());
      QFilter inIdQ = new QFilter("id", "in", privateSet.toArray());
      // Counts the selected rules per org and access project. The ruletype filter keeps public
      // rows out of the groups even though their ids are in privateSet.
      DataSet dataSet = QueryServiceHelper.queryDataSet("accessconfigList", "tcvvt_qh_accessconfig",
          "org.id org,accessproject.id accessproject",
          new QFilter[]{inIdQ, ruletype}, null);
      DataSet smartGroupByDataSet =
          dataSet.groupBy(new String[]{"org", "accessproject"}).count("total").finish();
      while (smartGroupByDataSet.hasNext()) {
        Row row = smartGroupByDataSet.next();
        // Example: two selected private rules both on org 1 and project 10 form one group with
        // total 2, so the click is cancelled. Both DataSets are closed on this early exit as well
        // as after the loop.
        if (row.getInteger("total") > 1) {
          this.getView().showErrorNotification(
              ResManager.loadKDString("创建组织和取数项目相同时，自用规则不允许同时启用多条，请重新选择。",
                  "AccessconfigQhList_3", "taxc-tcvvt"));
          evt.setCancel(true);
          smartGroupByDataSet.close();
          dataSet.close();
          return;
        }
      }
      smartGroupByDataSet.close();
      dataSet.close();
      // This looks for an already enabled private rule outside the selection with the org and
      // access project of one selected private rule.
      boolean exists =
          QueryServiceHelper.exists("tcvvt_qh_accessconfig", new QFilter[]{status, ruletype,
              noInid, org, accessproject, pairs});
      // A match means enabling would create a second enabled private rule for that org and
      // project, so the click is cancelled with the same message.
      if (exists) {
        this.getView().showErrorNotification(
            ResManager.loadKDString("创建组织和取数项目相同时，自用规则不允许同时启用多条，请重新选择。",
                "AccessconfigQhList_3", "taxc-tcvvt"));
        evt.setCancel(true);
      }
    }
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs evt) {
    super.afterDoOperation(evt);
    // Only a successful specified_sharing operation opens the sharing-plan list. Its selection
    // comes back to closedCallBack under the "specifiedsharing" action id.
    if ("specified_sharing".equalsIgnoreCase(evt.getOperateKey())) {
      if (evt.getOperationResult().isSuccess()) {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("tcvvt_qhjt_sharingplan", true);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "specifiedsharing"));
        this.getView().showForm(listShowParameter);
      }
    }
  }

  @Override
  public void beforeShowBill(BeforeShowBillFormEvent e) {
    // newtype is set only by beforeItemClick for the share, private-use or copy buttons. Null
    // means the bill was opened another way, such as from an existing row.
    String newtype = this.getPageCache().get("newtype");
    String oid = null;
    if (newtype != null) {
      if (newtype.equalsIgnoreCase("tblshare") || newtype.equalsIgnoreCase("tblpriuse")) {
        this.getPageCache().put(newtype, "1");
        // For a new rule, the default org comes from the list's current org.id filter values.
        // Blank values are dropped, the rest are parsed as longs, and the first loaded org that is
        // an active taxpayer is used. With no such org, oid stays null.
        List<Object> orgid = this.getControlFilters().getFilter("org.id");
        List<Long> ids = orgid
            .stream().filter(item -> !StringUtil.isEmpty(String.valueOf(item)))
            .map(item -> Long.valueOf(String.valueOf(item)))
            .collect(Collectors.toList());
        DynamicObject[] legalOrgs =
            BusinessDataServiceHelper.load(BASTAX_TAXORG, "id",
                new QFilter[] {new QFilter("istaxpayer", "=", "1").and("status", "=",
                    "1").and("id", "in", ids)});
        oid = legalOrgs.length > 0 ? legalOrgs[0].getString("id") : null;
      } else if (newtype.equalsIgnoreCase("tblcopy")) {
        oid = this.getPageCache().get("tblcopy");
      }
      // The chosen org, whether from the filter or the copy cache, is checked again as an active
      // taxpayer and then against the user's add-new permission on access configs. Failing either
      // check clears oid and sets the setnull custom parameter.
      if (oid != null) {
        DynamicObject[] load =
            BusinessDataServiceHelper.load(BASTAX_TAXORG, "id",
                new QFilter[] {new QFilter("istaxpayer", "=", "1").and("status", "=",
                    "1").and("id", "=", Long.valueOf(oid))});
        if (load == null || load.length == 0) {
          oid = null;
          e.getParameter().setCustomParam("setnull", true);
        } else {
          HasPermOrgResult allPermOrgsByUserId = PermissionUtils.getAllPermOrgsByUserId(
              "tcvvt", "tcvvt_qh_accessconfig",
              PermItemConst.ADDNEW,
              RequestContext.get().getCurrUserId());
          // Users with all-org permission pass this check. Other users pass only if the org is
          // among their permitted orgs.
          if (!allPermOrgsByUserId.hasAllOrgPerm() && !allPermOrgsByUserId.getHasPermOrgs()
              .contains(load[0].getLong("id"))) {
            oid = null;
            e.getParameter().setCustomParam("setnull", true);
          }
        }
      }
      // orgid is passed whenever newtype was set, and is null when no usable org was found.
      // newtype is then cleared so a later bill open does not reuse it.
      e.getParameter().setCustomParam("orgid", oid);
      this.getPageCache().put("newtype", null);
    }
    // The share button sets rule type "public". Copy and opens without newtype take the rule type
    // from the focused selected row, and private-use sets no rule type here.
    if (newtype != null) {
      if (newtype.equalsIgnoreCase("tblshare")) {
        e.getParameter().getCustomParams().put("ruletype", "public");
      } else {
        if (newtype.equalsIgnoreCase("tblcopy")) {
          setRuleType(e);
        }
      }
    } else {
      setRuleType(e);
    }
  }

  /**
   * Copies the ruletype of the selected row whose id equals the focused row's primary key. If the
   * selection is empty or the focused row is not in it, no ruletype is set.
   */
  private void setRuleType(BeforeShowBillFormEvent e) {
    DynamicObject[] selectRowsDetails = getSelectRowsDetail();
    if (!ObjectUtils.isEmpty(selectRowsDetails)) {
      Long focusRowPkId = (Long) getFocusRowPkId();
      for (DynamicObject selectRowsDetail : selectRowsDetails) {
        if (selectRowsDetail.getLong("id") == focusRowPkId) {
          String ruletype = selectRowsDetail.getString("ruletype");
          e.getParameter().getCustomParams().put("ruletype", ruletype);
        }
      }
    }
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.closedCallBack(closedCallBackEvent);
    // Only a returned row collection from the sharing-plan list is handled. Any other return data
    // leaves the view unchanged.
    if (StringUtil.equalsIgnoreCase(closedCallBackEvent.getActionId(), "specifiedsharing")) {
      Object returnData = closedCallBackEvent.getReturnData();
      StringBuilder message = new StringBuilder();
      if (returnData instanceof ListSelectedRowCollection) {
        ListSelectedRowCollection returnDataRows = (ListSelectedRowCollection) returnData;
        List<Object> list = returnDataRows.stream()
            .map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        ListSelectedRowCollection accessConfigRows = getSelectedRows();

        DynamicObject[] objects = BusinessDataServiceHelper.load(list.toArray(),
            EntityMetadataCache.getDataEntityType("tcvvt_qhjt_sharingplan"));

        // seletRules holds the selected rule ids, and selRules holds the loaded rules whose
        // access-project names and numbers feed the messages below.
        List<Long> seletRules = accessConfigRows.stream()
            .map(item -> ((Long) item.getPrimaryKeyValue())).collect(Collectors.toList());
        DynamicObject[] selRules = BusinessDataServiceHelper.load(seletRules.toArray(),
            EntityMetadataCache.getDataEntityType("tcvvt_qh_accessconfig"));

        Map<Long, String> map = new HashMap<>(); // 与规则、取数项目名绑定
        Map<Long, List<Long>> accessProjectmap = new HashMap<>(); // 与取数项目ID、规则ID绑定
        Map<Long, String> numberMap = new HashMap<>(); // 与规则、规则编号绑定
        Arrays.stream(selRules).forEach(item -> {
          map.put(item.getLong("id"), item.getString("accessproject.name"));
          numberMap.put(item.getLong("id"), item.getString("number"));
        });

        for (DynamicObject selRule : selRules) { // 取数项目相同同时选的规则绑定
          long accessprojectId = selRule.getLong("accessproject.id");
          long accessconfigId = selRule.getLong("id");
          boolean containsProject = accessProjectmap.containsKey(accessprojectId);
          if (containsProject) {
            List<Long> accessconfigIdList = accessProjectmap.get(accessprojectId);
            accessconfigIdList.add(accessconfigId);
            accessProjectmap.put(accessprojectId, accessconfigIdList);
          } else {
            List<Long> accessconfigIdList = new ArrayList<>();
            accessconfigIdList.add(accessconfigId);
            accessProjectmap.put(accessprojectId, accessconfigIdList);
          }
        }
        // A plan may hold only one rule per access project. If the selection itself has two rules
        // on one project, the whole assignment is refused before anything is saved. Example: rules
        // R1 and R2 on project P give "R1、R2" once the trailing separator is deleted.
        for (Map.Entry<Long, List<Long>> entry : accessProjectmap.entrySet()) {
          List<Long> accessconfigIds = entry.getValue();
          if (accessconfigIds.size() > 1) {
            StringBuilder numberS = new StringBuilder();
            // 校验到时，accessconfigIds必定是会用同个取数项目名
            String accessprojectName = map.get(accessconfigIds.get(0));
            for (Long id : accessconfigIds) {
              numberS.append(numberMap.get(id));
              numberS.append("、");
            }
            String format = String.format(
                ResManager.loadKDString("已选择的取数规则存在相同的取数项目“%1$s”：%2$s。",
                    "AccessconfigQhList_7", "taxc-tcvvt"),
                accessprojectName,
                numberS.deleteCharAt(numberS.lastIndexOf("、")));
            message.append(format);
            message.append("\r\n");
          }
        }
        if (StringUtil.isNotBlank(message)) {
          this.getView().showTipNotification(message.toString());
          return;
        }

        // For each chosen plan, a selected rule is added to ruleentity only if it is not already
        // there and no existing entry has the same access-project name. The name list is read once
        // before adding. This suffices because the check above lets through at most one selected
        // rule per project id.
        Arrays.stream(objects).forEach(planObject -> {
          DynamicObjectCollection ruleCollection =
              planObject.getDynamicObjectCollection("ruleentity");
          // 已经关联的规则ID
          List<Long> rules = ruleCollection.stream().map(item -> item.getLong("rule.id"))
              .collect(Collectors.toList());
          // 已经关联的取数项目名称
          List<String> ruleNames = ruleCollection.stream()
              .map(item -> item.getString("rule.accessproject.name")).collect(Collectors.toList());
          // 重复的取数规则ID
          List<Long> existsRules = (List<Long>)CollectionUtils.intersection(rules,seletRules);

          //算上之前已选的规则若有重复ID和取数项目名，则拼接错误信息，否则新增
          accessConfigRows.stream().forEach(item -> {
            Long ruleId = (Long) item.getPrimaryKeyValue();
            if (!rules.contains(ruleId) && !ruleNames.contains(map.get(ruleId))) {
              DynamicObject dynamicObject = ruleCollection.addNew();
              dynamicObject.set("rule", item.getPrimaryKeyValue());
            }
            if (!rules.contains(ruleId) && ruleNames.contains(map.get(ruleId))) {
              String format = String.format(
                  ResManager.loadKDString("共享方案“%1$s”存在相同的取数项目“%2$s”。",
                      "AccessconfigQhList_4", "taxc-tcvvt"),
                  planObject.getString("name"), map.get(ruleId));
              message.append(format);
              message.append("\r\n");
            }
          });

          // Selected rules already in the plan are not added again. Instead they are reported by
          // rule number, separated by spaces.
          if (!existsRules.isEmpty()) {
            StringBuilder orgMes = new StringBuilder();
            ruleCollection.stream().forEach(item -> {
              if(existsRules.contains(item.get("rule.id"))){
                orgMes.append(item.getString("rule.number"));
                orgMes.append(" ");
              }
            });
            String format =
                String.format(ResManager.loadKDString("共享方案“%1$s”已配置规则“%2$s”。", "AccessconfigQhList_5",
                    "taxc-tcvvt"), (planObject.getString("name")), orgMes);
            message.append(format);
            message.append("\r\n");
          }
        });
        // Every returned plan is saved even when some rules were skipped. The rules that were
        // added are kept, and the message lists the rules that were left out.
        SaveServiceHelper.save(objects);
        if (StringUtil.isNotBlank(message)) {
          this.getView().showTipNotification(message.toString());
        } else {
          this.getView()
              .showSuccessNotification(
                  ResManager.loadKDString("指定共享方案成功。", "AccessconfigQhList_6", "taxc-tcvvt"));
        }
      }
    }
  }

  /**
   * Loads the full tcvvt_qh_accessconfig objects for the selected primary keys, running a new
   * query on each call.
   */
  private DynamicObject[] getSelectRowsDetail() {
    List<Object> ids = getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue)
        .collect(Collectors.toList());
    return BusinessDataServiceHelper.load(ids.toArray(),
        EntityMetadataCache.getDataEntityType("tcvvt_qh_accessconfig"));
  }
}
