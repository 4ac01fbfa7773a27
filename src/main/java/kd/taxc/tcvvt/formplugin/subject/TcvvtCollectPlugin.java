/*
 * Drives collection of group accounts from a bill. The org picker is narrowed through a shared
 * helper, and the bill's org is validated and set before data binding. When the "sure" operation
 * runs, the code reads the chosen orgs, year and account level, then finds the top-level
 * tdm_account records of those orgs. For each such account it starts one asynchronous integration
 * flow. If an account level is given, existing tcvvt_clique_account records of each org for that
 * year are deleted first, and a disabled one stops the run. Outcomes are reported as notifications
 * on the parent view, not on this form.
 */
package kd.taxc.tcvvt.formplugin.subject;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.tcvvt.common.collection.CollectionCommonMethod;
import kd.taxc.tcvvt.common.helper.ISCDataCopyHelper;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.EmptyCheckUtils;

/**
 * 集团科目表-采集
 */
public class TcvvtCollectPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Operate key of the no-op operation whose execution starts a collection run.
     */
    private static final String SURE = "sure";

    @Override
    public void registerListener(EventObject e) {
        // Hooks this plugin onto the org field so beforeF7Select can narrow the org picker.
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        CollectionCommonMethod.setAccountancyOrgView(evt, this.getView());
    }

    @Override
    public void beforeBindData(EventObject e) {
        CollectionCommonMethod.validatorAndSetOrg(this.getView(),this.getModel());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the "sure" no-op operation is handled; every other operation passes through
        // unchanged.
        if (args.getSource() instanceof Donothing && SURE.equals(((Donothing) args.getSource()).getOperateKey())) {
            // 确定 单据中 的机构 和年份 选择的 科目类别
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // The org field is multi-valued; each entry's "fbasedataid" holds the org object whose
            // id is taken.
            MulBasedataDynamicObjectCollection colls = (MulBasedataDynamicObjectCollection) dataEntity.get("org");
            List<Long> orgids = colls.stream().map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            // The year is sent as four-digit text derived from the bill's "nd_dm" date; the same
            // text is used to match existing accounts below.
            String year = DateUtils.getFirstDateOfMonthStr((dataEntity.getDate("nd_dm")), "yyyy");
            // One map is reused for every flow call; "orgList" and "number" are overwritten before
            // each call while "year" and "accountLevel" stay fixed.
            Map<String, Object> params = new HashMap<>(2);
            String accountLevel = dataEntity.getString("accountlevel");
            // A blank level is sent as 0. Non-numeric text makes parseInt throw, which the catch
            // below reports as a collection failure.
            if (ObjectUtils.isEmpty(accountLevel)) {
                params.put("accountLevel", 0);
            } else {
                params.put("accountLevel", Integer.parseInt(accountLevel));
            }
            params.put("year", year);
            // 触发后台采集任务
            try {
                // With no org chosen, nothing is queried or triggered and no notification appears.
                if (EmptyCheckUtils.isNotEmpty(orgids)) {
                    // 查询 父级科目
                    DynamicObjectCollection  subjectList= queryParentSubject(orgids);
                    // The maps default to empty, so when no level is given the deletion step below
                    // is skipped entirely.
                    Map<String, List<Long>> idMap = new HashMap(orgids.size());
                    Map<Long, String> disableCollect = new HashMap(orgids.size());
                    // When the orgs have no top-level accounts, no flow is started, yet the
                    // success notification is still shown.
                    if (EmptyCheckUtils.isNotEmpty(subjectList)) {
                        Map<Long, String> orgNames = new HashMap(orgids.size());
                        // 查询机构在该年度已存在的集团科目
                        if (EmptyCheckUtils.isNotEmpty(accountLevel)) {
                            // Existing group accounts are looked up only when an account level was
                            // chosen.
                            DynamicObjectCollection existAccounts = QueryServiceHelper.query("tcvvt_clique_account", "id,org,nd_dm,enable", new QFilter[]{new QFilter("org", "in", orgids), new QFilter("nd_dm", "=", year)}, "longnumber");
                            // 已存在的科目
                            if (EmptyCheckUtils.isNotEmpty(existAccounts)) {
                                // 每个机构年度下的 科目id:
                                 idMap = existAccounts.stream().collect(Collectors.groupingBy(r -> r.getLong("org") + r.getString("nd_dm"))).entrySet().stream()
                                        .collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().stream().map(e -> e.getLong("id")).collect(Collectors.toList())));
                                // Orgs with an account of enable "0" are gathered, keyed by org id.
                                disableCollect = existAccounts.stream().filter(e->StringUtils.equals("0",e.getString("enable"))).collect(Collectors.toMap(k -> k.getLong("org"), v -> v.getString("enable"),(k1,k2)->k1));
                                // 机构名称
                                TaxResult<List<DynamicObject>> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgIds(orgids);
                                // Org names are used only in error messages; if the lookup fails,
                                // the messages show null in place of the name.
                                if (EmptyCheckUtils.isNotEmpty(taxResult) && StringUtils.equals(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
                                    List<DynamicObject> data = taxResult.getData();
                                    if (EmptyCheckUtils.isNotEmpty(data)) {
                                        orgNames = data.stream().collect(Collectors.toMap(k -> k.getLong("org.id"),v -> v.getString("org.name"),(k1, k2)->k1));
                                    }
                                }
                            }
                        }
                        // 机构下所有父级科目
                        Map<Long, List<DynamicObject>> orgmap = subjectList.stream()
                                .collect(Collectors.groupingBy(r -> r.getLong("org"), Collectors.toList()));
                        // Only orgs that have top-level accounts are visited, so an org without
                        // them gets neither deletion nor collection.
                        for (Map.Entry<Long, List<DynamicObject>> entry : orgmap.entrySet()) {
                            Long orgid = entry.getKey();
                            // 机构下有已存在的科目数据 则 先删除对应数据 在来采集
                            if (EmptyCheckUtils.isNotEmpty(accountLevel) && EmptyCheckUtils.isNotEmpty(idMap)) {
                                // A disabled account in any chosen org stops the whole run before any
                                // delete or flow call; the message names that account's org.
                                if (EmptyCheckUtils.isNotEmpty(disableCollect)){
                                    getView().getParentView().showErrorNotification(String.format(ResManager.loadKDString("“%1$s”的科目为禁用状态，请修改。", "TcvvtCollectPlugin_0", "taxc-tcvvt", new Object[0]), orgNames.get(disableCollect.keySet().iterator().next())));
                                    return;
                                }
                                // Orgs with no existing accounts for the year get no delete call
                                // and go straight to collection.
                                List<Long> existIds = idMap.get(orgid + year);
                                if (existIds != null) {
                                    // A failed delete ends the run at this org. Orgs handled
                                    // earlier in the loop have already been deleted and had their
                                    // flows started.
                                    OperationResult result = OperationServiceHelper.executeOperate("delete", "tcvvt_clique_account", existIds.toArray(new Long[0]), OperateOption.create());
                                    if (EmptyCheckUtils.isNotEmpty(result) && !result.isSuccess()) {
                                        getView().getParentView().showErrorNotification(String.format(ResManager.loadKDString("“%1$s”的“%2$s”年度科目已被期初余额和凭证引用，请先删除对应数据。", "TcvvtCollectPlugin_1", "taxc-tcvvt", new Object[0]), orgNames.get(orgid), year));
                                        return;
                                    }
                                }
                            }
                            // Each flow call carries a single org and a single top-level account
                            // number, so an org with three such accounts triggers three calls.
                            params.put("orgList", Collections.singletonList(orgid));
                            for (DynamicObject subject : entry.getValue()) {
                                params.put("number", subject.getString("number"));
                                ISCDataCopyHelper.asyncInvokeBizByIscFlowServiceWithParams("KDflow_CliqueAccount(IERP-IERP)", Collections.singletonList(params));
                            }
                        }
                    }
                    // Shown only when the loop finishes without an early return.
                    getView().getParentView().showSuccessNotification(ResManager.loadKDString("操作成功，已触发后台采集任务。", "TcvvtCollectPlugin_2", "taxc-tcvvt", new Object[0]));
                }
            } catch (Exception ex) {
                // Any exception is reported with its message appended; flow calls already made
                // before it are not undone.
                getView().getParentView().showErrorNotification(ResManager.loadKDString("采集失败：", "TcvvtCollectPlugin_3", "taxc-tcvvt", new Object[0]) + ex.getMessage());
            }
        }
    }

    /**
     * Top-level accounts are those whose parent is "0" or a single space; only their org and
     * number are read.
     */
    private DynamicObjectCollection queryParentSubject(List<Long> orgids) {
        QFilter orgFilter = new QFilter("org", "in", orgids);
        QFilter parentFilter = new QFilter("parent", "=", "0").or(new QFilter("parent", "=", " "));
        return QueryServiceHelper.query("tdm_account", "org,number", new QFilter[]{orgFilter, parentFilter});
    }
}
