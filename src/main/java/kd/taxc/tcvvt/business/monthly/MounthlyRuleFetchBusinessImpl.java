/*
 * Monthly rule-fetch business: for each rule row of an access config it sums the amount for the
 * related org IDs, converts by the row's exchange rate and returns detail DTOs whose amounts are
 * in units of one hundred million. getAccessconfigDatasourceOrgIdsMap must run first, since it
 * builds the config-id to data-source-table to org-ID lists map that getRuleFetchDetailAmount
 * reads per row. Summary amounts pass through unchanged because each detail is already scaled.
 */
package kd.taxc.tcvvt.business.monthly;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.helper.ExrateConvertHelper;
import kd.taxc.tcvvt.business.rulefetch.RuleFetchBusinessImpl;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleEngineDto;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDetailDto;

import org.apache.commons.lang3.ObjectUtils;

public class MounthlyRuleFetchBusinessImpl extends RuleFetchBusinessImpl {

    private static final String ACCESS_ISSUMMURY = "issummury";

    /**
     取取数规则分录行的各个字段值进行取数，组装成取数结果明细
     */
    @Override
    public List<RuleFetchDetailDto> getRuleFetchDetailAmount(RuleEngineDto ruleEngineDto,
                                                             DynamicObject accessConfig, String serialNo, String templatenum, Map<Long, Map<Long, List<Long>>> accessconfigDatasourceOrgIdsMap) {
        // 取数结果明细
        List<RuleFetchDetailDto> fetchResultDetailList = new ArrayList<>();
        // An empty config or an empty rule entry yields an empty list rather than null.
        if(ObjectUtils.isEmpty(accessConfig)){
            return fetchResultDetailList;
        }
        DynamicObjectCollection ruleCollection = accessConfig.getDynamicObjectCollection(entryentity);
        if(ObjectUtils.isEmpty(ruleCollection)){
            return fetchResultDetailList;
        }
        // Each rule row gives at most one detail, tied to its data-source table and amount field.
        for (DynamicObject ruleRow : ruleCollection) {
            DynamicObject dataSourceObject = ruleRow.getDynamicObject(ftable);
            Long tableId = dataSourceObject.getLong("id");
            Long amountfieldId = ruleRow.getDynamicObject(amountfield).getLong("id");
            String filterconditionS = ruleRow.getString(filtercondition);
            String datatypeS = ruleRow.getString(datatype);
            String datadirectionS = ruleRow.getString(datadirection);
            String biznameS = ruleRow.getString(bizname);
            String absoluteS = ruleRow.getString(absolute);
            // 汇率计算
            BigDecimal exrateS = ExrateConvertHelper.calcExrate(ruleRow.getString(exratejson),ruleEngineDto.getSkssqq(),ruleEngineDto.getSkssqz());
            // BigDecimal.equals also compares scale, so only a scale-0 zero becomes null here; a
            // null rate means the amount is reported without conversion.
            if(exrateS.equals(BigDecimal.ZERO)){
                exrateS = null;
            }
            RuleFetchDetailDto ruleFetchDetailDto = new RuleFetchDetailDto(ruleEngineDto.getOrgId(),filterconditionS,tableId,amountfieldId,datatypeS,datadirectionS,biznameS,
                    ruleEngineDto.getSkssqq(),ruleEngineDto.getSkssqz(),accessConfig.getString(accessProject),serialNo,absoluteS,ruleEngineDto.getTemplateType(),exrateS);
            // The outer map must hold this config's id, as filled by
            // getAccessconfigDatasourceOrgIdsMap; the inner lookup picks the org list for this
            // row's table.
            Map<Long, List<Long>> map = accessconfigDatasourceOrgIdsMap.get(accessConfig.getLong("id"));

            List<Long> relationOrgList = map.get(tableId);
            BigDecimal sumAmount = calculareRuleFetchAmount(ruleEngineDto.getOrgId(), ruleEngineDto.getSkssqq(), ruleEngineDto.getSkssqz(), relationOrgList, ruleRow,null);

            // Rows with no summed amount are skipped and add no detail.
            if(null == sumAmount){
                continue;
            }
            // 按汇率换算后的申报金额
            BigDecimal reportingamount = exrateS == null ? handleDetailAmount(accessConfig, sumAmount, templatenum) :
                    handleDetailAmount(accessConfig, sumAmount.multiply(exrateS), templatenum);
            ruleFetchDetailDto.setFetchamount(handleDetailAmount(accessConfig, sumAmount, templatenum));
            ruleFetchDetailDto.setReportingamount(reportingamount);
            fetchResultDetailList.add(ruleFetchDetailDto);
        }
        return fetchResultDetailList;
    }

    /**
     * Divides by 10^8, which always ends, so 250000000 becomes 2.5 with no rounding; the config
     * and template number are not used.
     */
    @Override
    public BigDecimal handleDetailAmount(DynamicObject accessConfig, BigDecimal fetchDetailAmount,String templatenum) {

        //单位：亿元
        return fetchDetailAmount.divide(new BigDecimal(100000000));
    }

    /**
     * Returned as given, because the details were already divided by handleDetailAmount.
     */
    @Override
    public BigDecimal handleSummaryAmount(DynamicObject accessConfig, BigDecimal fetchSummaryAmount) {
        return fetchSummaryAmount;
    }
    @Override
    public Map<Long, Map<Long, List<Long>>> getAccessconfigDatasourceOrgIdsMap(List<DynamicObject> accessConfigList,
                                                                               Map<String, List<Long>> isSumOrgRelationMap) {
        // Outer key is the access config id; the inner map goes from data-source table id to the
        // org IDs that table is read for.
        Map<Long, Map<Long, List<Long>>> accessconfigDatasourceOrgIdsMap = new HashMap<>(512);
        for (DynamicObject accessConfig : accessConfigList) {
            // The summary flag decides, through getRelationOrgList, which org IDs are related to
            // each data source.
            boolean isSummury = accessConfig.getBoolean(ACCESS_ISSUMMURY);
            Long accessConfigId = accessConfig.getLong("id");
            DynamicObjectCollection ruleCollection = accessConfig.getDynamicObjectCollection(entryentity);
            Map<Long, List<Long>> map = new HashMap<>();
            accessconfigDatasourceOrgIdsMap.put(accessConfigId, map);
            for (DynamicObject ruleRow : ruleCollection) {
                DynamicObject dataSourceObject = ruleRow.getDynamicObject(ftable);
                List<Long> relationOrgList = getRelationOrgList(dataSourceObject, isSummury, isSumOrgRelationMap);
                Map<Long, List<Long>> datasourceMap = accessconfigDatasourceOrgIdsMap.get(accessConfigId);
                // If two rows of one config share a table, the later row's org list replaces the
                // earlier one.
                datasourceMap.put(dataSourceObject.getLong("id"), relationOrgList);
                accessconfigDatasourceOrgIdsMap.put(accessConfigId, datasourceMap);
            }
        }
        return accessconfigDatasourceOrgIdsMap;
    }
}
