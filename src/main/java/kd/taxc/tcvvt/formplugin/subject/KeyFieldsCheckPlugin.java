/*
 * Customizes a batch import of subject rows, checked against tcvvt_clique_account. The
 * override-field list is narrowed to nine fields, save rejects an update import unless the key
 * fields include org, nd_dm and number, and beforeSave removes failing rows before the save.
 * checkData loads the accounting orgs for a chunk's org numbers and then drops three kinds of row:
 * rows whose org is not an accounting org, rows whose org the user may not add new data in, and,
 * on update imports, rows whose subject number is collected data (datasource "1") for that org and
 * nd_dm. orgMaps and sysSetMap are caches kept on the instance, so they carry over from chunk to
 * chunk.
 */
package kd.taxc.tcvvt.formplugin.subject;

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

public class KeyFieldsCheckPlugin extends BatchImportPlugin {
    private final static String BOS_IMPORT = "bos-import";
    /**
     * Entity queried to turn org numbers into ids of accounting orgs.
     */
    private final static String BOS_ORG = "bos_org";
    /**
     * Maps org number to org id, holding accounting orgs only, so checkData queries just the
     * numbers it has not seen yet.
     */
    HashMap<String,Long> orgMaps = new HashMap(16);
    /**
     * Key is the org id followed by the nd_dm text; the value is that org's subject numbers with
     * datasource "1".
     */
    HashMap<String,List<String>> sysSetMap = new HashMap(512);

    /**
     * Keeps only the nine listed combo values, compared case-insensitively; every other field
     * offered by the base class is dropped.
     */
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        return super.getOverrideFieldsConfig().stream().filter(new Predicate<ComboItem>() {
            @Override
            public boolean test(ComboItem comboItem) {
                if ("org".equalsIgnoreCase(comboItem.getValue())
                        || "nd_dm".equalsIgnoreCase(comboItem.getValue())
                        || "number".equalsIgnoreCase(comboItem.getValue())
                        || "name".equalsIgnoreCase(comboItem.getValue())
                        || "kmlx".equalsIgnoreCase(comboItem.getValue())
                        || "kmfx".equalsIgnoreCase(comboItem.getValue())
                        || "parent".equalsIgnoreCase(comboItem.getValue())
                        || "enable".equalsIgnoreCase(comboItem.getValue())
                        || "datasource".equalsIgnoreCase(comboItem.getValue())) {
                    return true;
                }
                return false;

            }
        }).collect(Collectors.toList());
    }



    @Override
    protected ApiResult save(List<ImportBillData> billdatas, ImportLogger logger) {
        Map<String, Object> option = ctx.getOption();
        // Any importtype other than "new" is an update import and needs the key-field check.
        if (!"new".equals(option.get("importtype").toString())) {
            String keyFields = option.get("KeyFields").toString();
            // A plain substring test on the option text, e.g. "org,nd_dm,number" passes, while
            // "org,number" returns the failure and skips super.save entirely.
            boolean selectFields = keyFields.contains("org") && keyFields.contains("nd_dm")
                    && keyFields.contains("number");
            if (!selectFields) {
                return mockResult(ResManager.loadKDString("“更新已有数据”、“更新已有数据并添加新数据”时，“数据替换规则”的唯一值下拉选项中“核算组织”、“年度代码”、“科目代码”为必选项。", "KeyFieldsCheckPlugin_5", "taxc-tcvvt", new Object[0]));
            }
        }
        return super.save(billdatas, logger);
    }

    /**
     * Builds a failed result that carries only the message.
     */
    private ApiResult mockResult(String resultData) {
        ApiResult result = new ApiResult();
        result.setMessage(resultData);
        result.setSuccess(false);
        return result;
    }

    /**
     * 校验导入数据，移除不符合规范的数据
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // The base checks run first, so the rows checked below are those left after them.
        super.beforeSave(billdatas, logger);
        if (billdatas != null && billdatas.size() > 0) {

            // 获取用户有权限的核算组织列表
            HasPermOrgResult orgsByUserId = PermissionUtils.getAllPermOrgsByUserId("tcvvt",
                    "tcvvt_clique_account", PermItemConst.ADDNEW, RequestContext.get().getCurrUserId());

            // 获取导入时选择的类型
            Map<String, Object> option = ctx.getOption();
            // updateImport is true for update imports, meaning importtype is not "new".
            boolean updateImport = !"new".equals(option.get("importtype").toString());
            // Rows are checked in chunks of 500, e.g. 1200 rows become chunks of 500, 500 and 200,
            // the last chunk first, so that rows removed from a chunk shift no chunk not yet checked.
            int partlimit = 500;
            // Only strictly more than 500 rows are split; exactly 500 go through a single call.
            // Guava partitions are views, so rows removed from a chunk are removed from billdatas
            // too.
            if (partlimit<billdatas.size()){
                List<List<ImportBillData>> partitionList = Lists.partition(billdatas, partlimit);
                for (int i = partitionList.size() - 1; i >= 0; i--) {
                    List<ImportBillData> partList = partitionList.get(i);
                    checkData(partList,orgsByUserId,updateImport,logger);
                }
            } else {
                checkData(billdatas,orgsByUserId,updateImport,logger);
            }
        }
    }

    private void checkData(List<ImportBillData> partList, HasPermOrgResult orgsByUserId,boolean updateImport, ImportLogger logger ){
        List<String> orgNumbers = new ArrayList<>(partList.size());
        for (ImportBillData idata : partList) {
            // The row data is round-tripped through JSON to read its "org" entry as a Map;
            // String.valueOf turns a missing number into "null".
            Map orgMap = JSONObject.parseObject(JSONObject.toJSONString(JSONObject.parseObject(JSONObject.toJSONString(idata.getData()), HashMap.class).get("org")), Map.class);
            String number = String.valueOf(orgMap.get("number"));
            if (orgMaps.containsKey(number)) {
                continue;
            }else{
                orgNumbers.add(number);
            }
        }
        if(orgNumbers.size()>0){
            // Only orgs flagged fisaccounting "1" come back, so other numbers stay out of orgMaps,
            // are rejected below and are queried again for each later chunk.
            DynamicObject[] hsOrgs = BusinessDataServiceHelper.load(BOS_ORG, "id,number,fisaccounting", new QFilter[]{new QFilter("fisaccounting", "=", "1").and("number", "in", orgNumbers)});
            HashMap<String, Long> map = Arrays.stream(hsOrgs).collect(HashMap::new, (m, v) -> {
                m.put(v.getString("number"), v.getLong("id"));
            }, HashMap::putAll);
            if (!map.isEmpty()){
                orgMaps.putAll(map);
            }
        }

        // An explicit iterator lets rejected rows be removed from the chunk while it is being
        // walked.
        Iterator<ImportBillData> importdatas = partList.iterator();
        while (importdatas.hasNext()){
            ImportBillData data = importdatas.next();
            int startIndex = data.getStartIndex();
            HashMap dataMap = JSONObject.parseObject(JSONObject.toJSONString(data.getData()), HashMap.class);
            Map orgMap = JSONObject.parseObject(JSONObject.toJSONString(JSONObject.parseObject(JSONObject.toJSONString(data.getData()), HashMap.class).get("org")), Map.class);
            // The number and nd_dm entries are read with toString, so a row lacking either throws
            // a NullPointerException.
            String km = dataMap.get("number").toString();
            String nd_dm = dataMap.get("nd_dm").toString();
            String number = String.valueOf(orgMap.get("number"));
            // The row is logged at its start index, counted as failed and removed, and the
            // following checks are skipped for it.
            if (!orgMaps.containsKey(number)) {
                logger.log(startIndex, ResManager.loadKDString("该组织不是核算组织。", "KeyFieldsCheckPlugin_2", "taxc-tcvvt", new Object[0]));
                logger.fail();
                if(!ObjectUtils.isEmpty(partList)){
                    importdatas.remove();
                    continue;
                }
            }
            // Users with permission on all orgs, or with no permission result, skip this check.
            if (orgsByUserId != null && !orgsByUserId.hasAllOrgPerm()) {
                // 判断当前数据中核算组织是否在用户有权限的核算组织中
                long orgId = orgMaps.get(number);
                List<Long> hasPermOrgs = orgsByUserId.getHasPermOrgs();
                if (!hasPermOrgs.contains(orgId)) {
                    logger.log(startIndex, String.format(ResManager.loadKDString("当前用户无核算组织“%s”的“新增”权限，请联系管理员进行用户授权。", "KeyFieldsCheckPlugin_3", "taxc-tcvvt", new Object[0])
                            , number));
                    logger.fail();
                    if(!ObjectUtils.isEmpty(partList)){
                        importdatas.remove();
                        continue;
                    }
                }
            }


            if (updateImport) {
                // E.g. org id 100 and nd_dm "A" give the key "100A".
                StringBuilder sb = new StringBuilder(orgMaps.get(number)+nd_dm);
                boolean collected = false;
                // 先查已缓存的采集科目，未命中时再查询
                if(sysSetMap.get(sb.toString()) != null && sysSetMap.get(sb.toString()).contains(km)){
                    collected = true;
                }else{
                    Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(
                            "tcvvt_clique_account",
                            "datasource,number", new QFilter[]{new QFilter("org", "=", orgMaps.get(number))
                                    .and("nd_dm", "=", nd_dm).and("datasource", "=", "1")});
                    if (!loadFromCache.isEmpty()) {
                        Collection<DynamicObject> values = loadFromCache.values();
                        List<String> numberList = values.stream().map(o -> o.getString("number")).collect(Collectors.toList());
                        sysSetMap.put(sb.toString(),numberList);
                        if(numberList.contains(km)){
                            collected=true;
                        }
                    }
                }
                // Update rows that would overwrite collected subjects are logged, counted as
                // failed and removed; new imports never reach this check.
                if (collected) {
                    logger.log(startIndex, ResManager.loadKDString("采集数据不允许修改。", "KeyFieldsCheckPlugin_4", "taxc-tcvvt", new Object[0]));
                    logger.fail();
                    if(!ObjectUtils.isEmpty(partList)) {
                        importdatas.remove();
                    }
                }

            }


        }

    }

}
