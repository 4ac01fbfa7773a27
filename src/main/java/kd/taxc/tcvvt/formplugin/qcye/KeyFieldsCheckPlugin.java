/*
 * Guards the batch import of opening balance rows. It narrows the fields offered as replacement
 * keys and refuses update-style imports whose key fields leave out org, year code, period or
 * account. Before saving, it checks the rows in slices of at most 500. For each slice it first
 * loads the accounting orgs for org numbers not yet cached. It then tests each row for an
 * accounting org, for the user's add-new permission on that org and, for update imports, for an
 * existing collected row with the same org, year, period and account. Failing rows are logged
 * against their start index, counted as failed and removed, while two instance maps cache org ids
 * and collected account numbers across slices.
 */
package kd.taxc.tcvvt.formplugin.qcye;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcvvt.common.constant.PermItemConst;
import kd.taxc.tcvvt.common.util.PermissionUtils;

/**
 * @description: 导入钩子
 **/
public class KeyFieldsCheckPlugin extends BatchImportPlugin {
    private final static String BOS_IMPORT = "bos-import";

    /**
     * Maps accounting org number to org id and is filled only by the bos_org query in checkData,
     * so a number absent here has not been found as an accounting org. It lives as long as this
     * plugin instance.
     */
    HashMap<String, Long> orgMaps = new HashMap<>(16);
    /**
     * Keyed by org id, year code and period joined without separators, it holds account numbers
     * found with data source "1". A row whose account is already listed under its key counts as
     * collected without a query.
     */
    HashMap<String, List<String>> sysSetMap = new HashMap<>(512);

    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        // Builds a new list holding only the items whose value matches one of the seven keys
        // below, ignoring case, and keeps the order the parent gives.
        return super.getOverrideFieldsConfig().stream().filter(new Predicate<ComboItem>() {
            @Override
            public boolean test(ComboItem comboItem) {
                // 核算组织、年度代码、会计期间、科目代码、期初借方余额、期初贷方余额、数据来源
                if("org".equalsIgnoreCase(comboItem.getValue()) ||
                        "nd_dm".equalsIgnoreCase(comboItem.getValue())||
                        "kjqj".equalsIgnoreCase(comboItem.getValue())||
                        "kmdm".equalsIgnoreCase(comboItem.getValue())||
                        "qcdfye".equalsIgnoreCase(comboItem.getValue())||
                        "qcjfye".equalsIgnoreCase(comboItem.getValue())||
                        "datasource".equalsIgnoreCase(comboItem.getValue())){
                    return true;
                }else {
                    return false;
                }
            }
        }).collect(Collectors.toList());
    }

    /**
     * 返回导入结果
     */
    @Override
    protected ApiResult save(List<ImportBillData> datas, ImportLogger importlogs) {
        Map<String, Object> option = ctx.getOption();
        // 非新增方式，导入时判断是否选核算组织、年度代码、会计期间、科目代码
        if(!"new".equals(option.get("importtype").toString())){
            String keyFields = option.get("KeyFields").toString();
            // This is a substring test on the KeyFields string, so each of the four keys only has
            // to appear somewhere in it.
            boolean selectFields = keyFields.contains("org") && keyFields.contains("nd_dm")
                    && keyFields.contains("kjqj") && keyFields.contains("kmdm");
            if(!selectFields){
                // Returns a failed result without calling the parent save, so the whole batch
                // stops here.
                return mockResult(ResManager.loadKDString("“更新已有数据”、“更新已有数据并添加新数据”时，“数据替换规则”的唯一值下拉选项中“核算组织”、“年度代码”、“科目代码”、“会计区间”为必选项。"
                    , "KeyFieldsCheckPlugin_1", "taxc-tcvvt", new Object[0]));
            }
        }
        return super.save(datas, importlogs);
    }

    /**
     * Builds an unsuccessful ApiResult that carries only the message, used to stop save with a
     * reason the user sees.
     */
    private ApiResult mockResult(String resultData) {
        ApiResult result = new ApiResult();
        result.setMessage(resultData);
        result.setSuccess(false);
        return result;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        // A null or empty list returns before any permission lookup or query runs.
        if(billdatas == null || billdatas.size() <= 0) return;
        // Fetched once per batch: the orgs where the current user holds add-new permission on the
        // opening balance entity. A null or all-org result skips the permission check in
        // checkData.
        HasPermOrgResult orgsByUserId = PermissionUtils.getAllPermOrgsByUserId("tcvvt", "tcvvt_clique_qcye",
                PermItemConst.ADDNEW, RequestContext.get().getCurrUserId());
        // 获取导入方式，非新增导入时需拦截对采集数据的修改
        Map<String, Object> option = ctx.getOption();
        // Every import type other than "new" also gets the collected-data check in checkData.
        boolean updateImport = !"new".equals(option.get("importtype").toString());
        // 如果导入数据超过500，则进行分批处理
        int partlimit = 500;
        // Lists of more than 500 rows are checked in slices of 500. For example, 1200 rows are
        // checked as 500, 500 and 200, the last slice first, so that rows removed from a slice do
        // not shift rows of a slice not yet checked.
        if(partlimit < billdatas.size()){
            // Guava's partition gives sublist views over billdatas, so a row that checkData
            // removes inside a slice is removed from billdatas itself.
            List<List<ImportBillData>> partitionList = Lists.partition(billdatas, partlimit);
            for (int i = partitionList.size() - 1; i >= 0; i--) {
                List<ImportBillData> partList = partitionList.get(i);
                checkData(partList, orgsByUserId, updateImport, logger);
            }
        } else{
            checkData(billdatas, orgsByUserId, updateImport, logger);
        }
    }

    /**
     * Works on one slice in place: it fills orgMaps for new org numbers, then walks the slice with
     * an iterator so failing rows can be removed during the walk. Each row must carry org and kmdm
     * entries with a number, plus nd_dm and kjqj values.
     */
    private void checkData(List<ImportBillData> partList, HasPermOrgResult orgsByUserId, boolean updateImport, ImportLogger logger) {
        List<String> orgNumbers = new ArrayList<>(partList.size());
        // 查询核算组织信息
        for (ImportBillData idata : partList) {
            // Round-trips the row data through JSON to read the org's number as a plain map.
            // Cached numbers are skipped, and duplicates within the slice stay in the list and
            // only repeat in the in-filter.
            Map orgMap = JSONObject.parseObject(JSONObject.toJSONString(JSONObject.parseObject(JSONObject.toJSONString(idata.getData()), HashMap.class).get("org")), Map.class);
            String number = orgMap.get("number").toString();
            if(orgMaps.containsKey(number)) continue;
            orgNumbers.add(number);
        }
        if(orgNumbers.size()>0){
            // Only orgs flagged as accounting orgs come back, so numbers of other orgs never enter
            // orgMaps and are queried again in each later slice that holds them.
            DynamicObject[] hsOrgs = BusinessDataServiceHelper.load("bos_org", "id,number,fisaccounting",
                    new QFilter[]{
                            new QFilter("fisaccounting", "=", "1").and("number", "in", orgNumbers),
                    });

            HashMap<String, Long> map = Arrays.stream(hsOrgs).collect(HashMap::new,
                    (m, v) -> m.put(v.getString("number"), v.getLong("id")), HashMap::putAll);
            if (!map.isEmpty()) {
                orgMaps.putAll(map);
            }
        }
        // 校验业务规则：1.是否核算组织；2.导入数据是否有新增权限；3.导入数据是否采集数据
        Iterator<ImportBillData> importdatas = partList.iterator();
        while(importdatas.hasNext()){
            ImportBillData data = importdatas.next();
            int startIndex = data.getStartIndex();
            HashMap dataMap = JSONObject.parseObject(JSONObject.toJSONString(data.getData()), HashMap.class);
            Map orgMap = JSONObject.parseObject(JSONObject.toJSONString(JSONObject.parseObject(JSONObject.toJSONString(data.getData()), HashMap.class).get("org")), Map.class);
            Map kmdm = JSONObject.parseObject(JSONObject.toJSONString(JSONObject.parseObject(JSONObject.toJSONString(data.getData()), HashMap.class).get("kmdm")), Map.class);
            String km = kmdm.get("number").toString();
            String nd_dm = dataMap.get("nd_dm").toString();
            String kjqj = dataMap.get("kjqj").toString();
            String number = orgMap.get("number").toString();
            // 1.是否核算组织；
            if (!orgMaps.containsKey(number)) {
                logger.log(startIndex, ResManager.loadKDString("该组织不是核算组织。", "KeyFieldsCheckPlugin_2", "taxc-tcvvt", new Object[0]));
                logger.fail();
                // The current row is still in the slice here, so the slice is non-empty and the
                // row is always removed before the loop moves on.
                if (!ObjectUtils.isEmpty(partList)) {
                    importdatas.remove();
                    continue;
                }
            }
            // 2.导入数据是否有新增权限
            if (orgsByUserId != null && !orgsByUserId.hasAllOrgPerm()) {
                // The number is present in orgMaps, because the check above removed every row
                // whose number was missing.
                long orgId = orgMaps.get(number);
                List<Long> hasPermOrgs = orgsByUserId.getHasPermOrgs();
                if (!hasPermOrgs.contains(orgId)) {
                    logger.log(startIndex, String.format(
                            ResManager.loadKDString("当前用户无核算组织“%s”的“新增”权限，请联系管理员进行用户授权。", "KeyFieldsCheckPlugin_3", "taxc-tcvvt", new Object[0]),
                            number));
                    logger.fail();
                    if (!ObjectUtils.isEmpty(partList)) {
                        importdatas.remove();
                        continue;
                    }
                }
            }
            // 3.导入数据是否采集数据
            // 采集科目余额表的时候不允许修改采集数据。
            if(updateImport){
                // Key example: org id 100, year code "Y" and period "3" give "100Y3". The same key
                // serves the lookup and the store below.
                StringBuilder sb = new StringBuilder(String.valueOf(orgMaps.get(number))).append(nd_dm).append(kjqj);
                boolean collected = false;
                if(sysSetMap.get(sb.toString())!=null && sysSetMap.get(sb.toString()).contains(km)){
                    collected = true;
                } else {
                    // Looks up the account by org, year code and account number to get its id for
                    // the balance query; no id (0) matches when the account is not found.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tcvvt_clique_account"
                            , "datasource", new QFilter[]{
                                    new QFilter("org", "=", orgMaps.get(number)).and("nd_dm", "=", nd_dm)
                                            .and("number", "=", km)
                            });
                    // Fetches opening balance rows of this org, year code, account and period with
                    // data source "1". An empty result leaves collected false and stores nothing.
                    Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("tcvvt_clique_qcye"
                            , "kmdm", new QFilter[]{
                                    new QFilter("org", "=", orgMaps.get(number)).and("nd_dm", "=", nd_dm)
                                            .and("kmdm", "=", dynamicObject == null ? 0L : dynamicObject.getLong("id")).and("kjqj", "=", kjqj)
                                            .and("datasource", "=", "1")
                            });
                    if(!loadFromCache.isEmpty()){
                        Collection<DynamicObject> values = loadFromCache.values();
                        List<String> numberList = values.stream().map(o -> o.getString("kmdm.number")).collect(Collectors.toList());
                        // The query is narrowed to one account, so the stored list holds only this
                        // account's number and replaces any list already kept under the key.
                        sysSetMap.put(sb.toString(), numberList);
                        if(numberList.contains(km)){
                            collected = true;
                        }
                    }
                }
                // A collected row is logged, failed and removed in the same way as rows failing
                // the other two checks.
                if(collected){
                    logger.log(startIndex, ResManager.loadKDString("采集数据不允许修改。", "KeyFieldsCheckPlugin_4", "taxc-tcvvt", new Object[0]));
                    logger.fail();
                    if (!ObjectUtils.isEmpty(partList)) {
                        importdatas.remove();
                        continue;
                    }
                }
            }

        }
    }
}
