/*
 * Computes tax fetch amounts from access configurations: each rule row names a data source table
 * and an amount field, the matching rows are queried and summed, and the sum is converted by sign,
 * tax rate and ratio. getRuleFetchSummaryAmount is the entry point. It first builds the org-id
 * lists (the group's tax orgs, the current org, and their take-relation orgs) and maps each config
 * and data source to one of them. It then asks getRuleFetchDetailAmount for current-period ("bn")
 * details and, for tax configs only, getRuleFetchDetailAmountSn for "sn" details, and wraps each
 * set in a summary. calculareRuleFetchAmount does the per-row querying, with the date window
 * shifted by setQueryDateByAdvanceConf and narrowed by setFetchDateFilter. Subclasses supply
 * handleDetailAmount and handleSummaryAmount, which shape every detail and summary figure.
 */
package kd.taxc.tcvvt.business.abstractbusiness;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.customsource.CustomSourceFactory;
import kd.taxc.bdtaxr.common.constant.OrgFuncEnum;
import kd.taxc.bdtaxr.common.enums.DataType;
import kd.taxc.bdtaxr.common.helper.ExrateConvertHelper;
import kd.taxc.bdtaxr.common.service.RuleFilterConditionService;
import kd.taxc.bdtaxr.common.taxdeclare.draft.fi.GetGLBalanceCommonUtil;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineCalcFilterService;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.vo.BdAccountVO;
import kd.taxc.tcvvt.business.api.common.RuleFetchBusiness;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleEngineDto;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDetailDto;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDto;
import kd.taxc.tcvvt.common.enums.RuleConfigEnum;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.FilterBuilderUtils;
import kd.taxc.tcvvt.common.util.StringUtil;
import kd.taxc.tcvvt.common.util.rulefetch.RuleFetchUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * 取数规则执行业务共有方法抽取类
 *
 */
public abstract class AbstractRuleFetchBusiness extends AbstractDeclareRuleFetchBusiness implements RuleFetchBusiness {

    /**
     * Used only by setFetchDateFilter to log the start and end of each query window.
     */
    private static Log logger = LogFactory.getLog(AbstractRuleFetchBusiness.class);
    private static final String ACCESS_ISSUMMURY = "issummury";

    /**
     * Returns up to two summaries per access config, in config order: the current-period one, then
     * the "sn" one for tax configs. A config whose rules yield no detail rows adds no summary, so
     * an empty or null config list, or configs without rule rows, give an empty result.
     */
    @Override
    public List<RuleFetchDto> getRuleFetchSummaryAmount(RuleEngineDto ruleEngineDto,String templateNum) {
        List<RuleFetchDto> fetchResultList = new ArrayList<>(8);
        List<DynamicObject> accessConfigList = ruleEngineDto.getAccessConfigList();
        if (ObjectUtils.isEmpty(accessConfigList)){
            return fetchResultList;
        }

        //预先计算各取数配置下每个数据源对应的组织列表
        Map<String, List<Long>> isSumOrgRelationMap = getIsSumOrgRelationMap(ruleEngineDto);
        // Built once before the loop, because the org lists come from database and service
        // lookups. The result is keyed first by access config id and then by data source table id,
        // and getRuleFetchDetailAmount reads its org list from it.
        Map<Long, Map<Long, List<Long>>> accessconfigDatasourceOrgIdsMap = getAccessconfigDatasourceOrgIdsMap(accessConfigList,isSumOrgRelationMap);

        // A fresh UUID per config links the summary to its detail rows through the shared serial
        // number. The "sn" summary gets its own UUID, so its details are never mixed with the
        // current-period ones.
        for (DynamicObject accessConfig : accessConfigList) {
            //本条汇总及其明细共用的流水号
            String serialNo = UUID.randomUUID().toString();
            //结果汇总行的datasource设为system
            String dataSource = "system";
            //仅税种取数配置带有口径
            String projectcaliberid = "";
            // Only configs of entity type tcvvt_tax_accessconfig carry a caliber. For these a
            // blank caliber becomes null, while every other config type keeps the empty string set
            // just above.
            if (accessConfig.getDataEntityType().getName().equalsIgnoreCase("tcvvt_tax_accessconfig")) {
                projectcaliberid = !ObjectUtils.isEmpty(accessConfig.getString(projectcaliber)) ? accessConfig.getString(projectcaliber) : null;
            }
            // The last constructor argument is null here and "sn" in the prior-year summary below,
            // which is what tells the two summaries apart.
            RuleFetchDto ruleFetchDto = new RuleFetchDto(ruleEngineDto.getOrgId(), dataSource, serialNo, ruleEngineDto.getSkssqq(), ruleEngineDto.getSkssqz(), accessConfig.getString(accessProject), ruleEngineDto.getTemplateType(), projectcaliberid, null);
            // The same org map built above is passed on, so each rule row reuses the org list
            // precomputed for its data source instead of querying again.
            List<RuleFetchDetailDto> fetchDetailList = getRuleFetchDetailAmount(ruleEngineDto, accessConfig, serialNo, templateNum, accessconfigDatasourceOrgIdsMap);
            // Details are attached before the emptiness check. A summary that ends up unused still
            // holds an empty list, which is harmless because it is never added to the result.
            ruleFetchDto.getRuleFetchDetailDtoList().addAll(fetchDetailList);
            // Both totals add up detail amounts that already went through handleDetailAmount, and
            // then go through handleSummaryAmount once more. Example: details with fetch amounts
            // 100 and -30 give 70, and handleSummaryAmount(config, 70) becomes the summary's fetch
            // amount.
            if (!ObjectUtils.isEmpty(fetchDetailList)) {
                BigDecimal fetchAmount = BigDecimal.ZERO;
                BigDecimal reportingAmount = BigDecimal.ZERO;
                for (RuleFetchDetailDto ruleFetchDetailDto : fetchDetailList) {
                    fetchAmount = fetchAmount.add(ruleFetchDetailDto.getFetchamount());
                    reportingAmount = reportingAmount.add(ruleFetchDetailDto.getReportingamount());
                }
                ruleFetchDto.setFetchamount(this.handleSummaryAmount(accessConfig, fetchAmount));
                ruleFetchDto.setReportingAmount(this.handleSummaryAmount(accessConfig, reportingAmount));
                fetchResultList.add(ruleFetchDto);
            }

            //上年数取数
            if(accessConfig.getDataEntityType().getName().equalsIgnoreCase("tcvvt_tax_accessconfig")){
                // The "sn" summary exists only for tax access configs and draws on the config's
                // second rule collection, handled by getRuleFetchDetailAmountSn.
                String serialNoSn = UUID.randomUUID().toString();
                RuleFetchDto ruleFetchDtoSn = new RuleFetchDto(ruleEngineDto.getOrgId(), dataSource, serialNoSn, ruleEngineDto.getSkssqq(), ruleEngineDto.getSkssqz(), accessConfig.getString(accessProject), ruleEngineDto.getTemplateType(), projectcaliberid, "sn");
                // Unlike the current-period path, no precomputed org map is passed. The "sn" path
                // resolves each row's org list itself from the current org.
                List<RuleFetchDetailDto> fetchDetailListSn = getRuleFetchDetailAmountSn(ruleEngineDto, accessConfig, serialNoSn, templateNum);
                if(!ObjectUtils.isEmpty(fetchDetailListSn)){
                    BigDecimal fetchAmountSn = BigDecimal.ZERO;
                    BigDecimal reportingAmountSn = BigDecimal.ZERO;
                    // Here the details are attached only once they are known to be non-empty, and
                    // the totals are added up the same way as for the current period.
                    ruleFetchDtoSn.getRuleFetchDetailDtoList().addAll(fetchDetailListSn);
                    for (RuleFetchDetailDto ruleFetchDetailDto : fetchDetailListSn) {
                        fetchAmountSn = fetchAmountSn.add(ruleFetchDetailDto.getFetchamount());
                        reportingAmountSn = reportingAmountSn.add(ruleFetchDetailDto.getReportingamount());
                    }
                    ruleFetchDtoSn.setFetchamount(this.handleSummaryAmount(accessConfig,fetchAmountSn));
                    ruleFetchDtoSn.setReportingAmount(this.handleSummaryAmount(accessConfig,reportingAmountSn));
                    fetchResultList.add(ruleFetchDtoSn);
                }
            }
        }
        // Each list entry is a self-contained summary carrying its own detail list, ready for
        // whatever stores or displays them.
        return fetchResultList;
    }




    /**
     * 根据取数配置中的单条取数规则进行具体数据值的获取
     * 1.根据取数规则获取本币合计数
     * 2.根据取数规则计算折算为报表币的数值
     *
     * @param ruleEngineDto
     * @param accessConfig
     * @return
     */
    @Override
    public List<RuleFetchDetailDto> getRuleFetchDetailAmount(RuleEngineDto ruleEngineDto,
                                                              DynamicObject accessConfig, String serialNo,String templateNum,
                                                              Map<Long, Map<Long, List<Long>>> accessconfigDatasourceOrgIdsMap) {

        // An empty or null config, or one without rule rows, gives an empty list. Otherwise each
        // rule row of the entry collection becomes exactly one detail, in row order.
        List<RuleFetchDetailDto> fetchResultDetailList = new ArrayList<>();
        if (ObjectUtils.isEmpty(accessConfig)) {
            return fetchResultDetailList;
        }
        DynamicObjectCollection ruleCollection = accessConfig.getDynamicObjectCollection(entryentity);
        if (ObjectUtils.isEmpty(ruleCollection)) {
            return fetchResultDetailList;
        }
        for (DynamicObject ruleRow : ruleCollection) {
            DynamicObject dataSourceObject = ruleRow.getDynamicObject(ftable);  //数据源
            // The table id is both stored on the detail and used as the key into the per-config
            // org map.
            Long tableId = dataSourceObject.getLong("id");
            Long amountfieldId = ruleRow.getDynamicObject(amountfield).getLong("id");
            String filterconditionS = ruleRow.getString(filtercondition);
            String datatypeS = ruleRow.getString(datatype);
            String datadirectionS = ruleRow.getString(datadirection);
            String biznameS = ruleRow.getString(bizname);
            String absoluteS = ruleRow.getString(absolute);
            // The rate is worked out from the row's exchange-rate JSON for the declaration period.
            // A zero result is turned into null, meaning "no conversion", so the reporting amount
            // then equals the fetch amount.
            BigDecimal exrateS = ExrateConvertHelper.calcExrate(ruleRow.getString(exratejson),ruleEngineDto.getSkssqq(),ruleEngineDto.getSkssqz());
            if (exrateS.compareTo(BigDecimal.ZERO) == 0){
                exrateS = null;
            }
            RuleFetchDetailDto ruleFetchDetailDto = new RuleFetchDetailDto(ruleEngineDto.getOrgId(), filterconditionS, tableId, amountfieldId, datatypeS, datadirectionS, biznameS, ruleEngineDto.getSkssqq(), ruleEngineDto.getSkssqz(), accessConfig.getString(accessProject), serialNo, absoluteS,ruleEngineDto.getTemplateType(),exrateS);

            // 根据取数配置和数据源获取对应的orgList
            Map<Long, List<Long>> map = accessconfigDatasourceOrgIdsMap.get(accessConfig.getLong("id"));
            // The map must have been built from the same config list. A config id missing from it
            // would make map.get return null here. Rows in one config that share a data source
            // share one org list.
            List<Long> orgList = map.get(tableId);

            //按规则计算本期取数金额
            BigDecimal sumAmount = calculareRuleFetchAmount(ruleEngineDto.getOrgId(),ruleEngineDto.getSkssqq(), ruleEngineDto.getSkssqz(), orgList, ruleRow, "bn");

            // The reporting amount is the raw sum times the rate, passed through
            // handleDetailAmount. Example: a sum of 200 and a rate of 0.5 give
            // handleDetailAmount(100) as the reporting amount, while the fetch amount below is
            // handleDetailAmount(200).
            BigDecimal reportingamount = exrateS == null ?  handleDetailAmount(accessConfig, sumAmount, templateNum) : handleDetailAmount(accessConfig, sumAmount.multiply(exrateS), templateNum);
            ruleFetchDetailDto.setReportingamount(reportingamount);
            ruleFetchDetailDto.setFetchamount(handleDetailAmount(accessConfig, sumAmount, templateNum));

            // The detail is marked "bn" so it can be told apart from the "sn" details made by
            // getRuleFetchDetailAmountSn.
            ruleFetchDetailDto.setFetchtype("bn");
            fetchResultDetailList.add(ruleFetchDetailDto);

        }
        return fetchResultDetailList;
    }

    /**
     * Reads the row's settings from the columns with suffix 1 when fetchType equals "sn" (ignoring
     * case), and from the plain columns otherwise. It then builds filters, queries the data source
     * and sums the amount field. The result is zero when the data source has no orgstate field
     * mapping.
     */
    @Override
    public BigDecimal calculareRuleFetchAmount(Long orgId, Date skssqq, Date skssqz, List<Long> orgList, DynamicObject ruleRow, String fetchType) {
        // For these two sources, when the amount field's entity is not a property of the main
        // entity, the condition filter is built against the amount entity instead of the main one.
        List<String> includeSubFilter = Arrays.asList("tdm_finance_main","tcvat_nsrxx");
        // Stays null unless the data type is JSFLQS, CYSLDSQS or SEHSHSJ. When it is null,
        // convertFetchAmount skips the tax-rate step.
        BigDecimal taxRate = null;
        String entityName;
        String amountFieldEntity;
        String conditionJson;
        String advancedconf;
        String amountFieldName;
        Long tableId;
        Boolean absoluteBoolean;
        String datadirectionS;
        String datatypeS;
        BigDecimal jsblS;
        if("sn".equalsIgnoreCase(fetchType)){
            DynamicObject tableObject = ruleRow.getDynamicObject(ftable1);
            tableId = tableObject.getLong("id");
            entityName = tableObject.getString("name");
            DynamicObject amountFieldObject = ruleRow.getDynamicObject(amountfield1);
            amountFieldName = amountFieldObject.getString("fieldname");
            amountFieldEntity = amountFieldObject.getString("fieldsubname");
            conditionJson = ruleRow.getString(conditionjson1);
            advancedconf = ruleRow.getString(advancedconfjson1);
            absoluteBoolean = ruleRow.getBoolean(absolute1);
            datadirectionS = ruleRow.getString(datadirection1);
            datatypeS = ruleRow.getString(datatype1);
            jsblS = ruleRow.getBigDecimal(jsbl1);
            if (DataType.JSFLQS.getCode().equals(datatypeS) || DataType.CYSLDSQS.getCode().equals(datatypeS) || DataType.SEHSHSJ.getCode().equals(datatypeS)) {
                taxRate = ruleRow.getBigDecimal("vatrate1");
            }
        }else{
            DynamicObject tableObject = ruleRow.getDynamicObject(ftable);
            tableId = tableObject.getLong("id");
            entityName = tableObject.getString("name");
            DynamicObject amountFieldObject = ruleRow.getDynamicObject(amountfield);
            amountFieldName = amountFieldObject.getString("fieldname");
            amountFieldEntity = amountFieldObject.getString("fieldsubname");
            conditionJson = ruleRow.getString(conditionjson);
            advancedconf = ruleRow.getString(advancedconfjson);
            absoluteBoolean = ruleRow.getBoolean(absolute);
            datadirectionS = ruleRow.getString(datadirection);
            datatypeS = ruleRow.getString(datatype);
            jsblS = ruleRow.getBigDecimal(jsbl);
            if (DataType.JSFLQS.getCode().equals(datatypeS) || DataType.CYSLDSQS.getCode().equals(datatypeS) || DataType.SEHSHSJ.getCode().equals(datatypeS)) {
                taxRate = ruleRow.getBigDecimal("vatrate");
            }
        }
        // Starts as the condition filter (if any), and is later extended with the org filter and
        // the date filters.
        List<QFilter> filterList = new ArrayList<>();
        //是否明细表
        boolean amountEntityIsSubEntry = true;
        // 解析条件取数条件
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        // If the amount entity differs from the main entity and is not one of its properties, the
        // amount lives in a separate entity. That entity is then queried directly. Example: main
        // tcvat_nsrxx with amount entity bdtaxr_pay_record, which is not a property, clears the
        // flag, so tableName becomes bdtaxr_pay_record.
        IDataEntityProperty property = mainEntityType.findProperty(amountFieldEntity);
        if (!StringUtils.equalsIgnoreCase(entityName, amountFieldEntity) && ObjectUtils.isEmpty(property)) {
            amountEntityIsSubEntry = false;
        }
        if (StringUtils.isNotBlank(conditionJson)) {
            // For gl_voucher and gl_balance, a condition that mentions assgrp is first rewritten
            // by RuleFilterConditionService.queryAssgrp and only then turned into a filter.
            if ((entityName.equals("gl_voucher") || entityName.equals("gl_balance")) && conditionJson.contains("assgrp")) {
                conditionJson = RuleFilterConditionService.queryAssgrp(conditionJson);
            }

            QFilter qFilters = FilterBuilderUtils.buildFilter(conditionJson, includeSubFilter.contains(entityName) && ObjectUtils.isEmpty(property)? amountFieldEntity:entityName );

            // parseQFilter reworks the condition filter for general-ledger use with the org's
            // account map. A null result adds nothing to the list.
            Map<String, BdAccountVO> fiBdAccounts = GetGLBalanceCommonUtil.create(orgId);
            qFilters = GetGLBalanceCommonUtil.parseQFilter(orgId, entityName, qFilters, fiBdAccounts);
            if (qFilters != null) {
                filterList.add(qFilters);
            }

        }

        // Keys read from the table field map in this class: orgstate, datastate, entity, yearstate
        // and monthstate.
        Map<String, String> fieldMap = RuleFetchUtil.getTableFields(tableId);

        String orgField = fieldMap.get("orgstate");

        // A data source without an org field mapping is never queried, and the method falls
        // through to return zero.
        if (ObjectUtils.isNotEmpty(orgField)) {
            filterList.add(new QFilter(orgField, "in", orgList));
            // The declaration period is first shifted by the row's advanced config and then turned
            // into date or year/month filters on the source table.
            ImmutablePair<Date, Date> datePair = setQueryDateByAdvanceConf(skssqq, skssqz, advancedconf);
            Date newStartdate = datePair.left;
            Date newEnddate = datePair.right;

            filterList = setFetchDateFilter(newStartdate, newEnddate, tableId, filterList);
            String tableName = entityName;
            String selectAmountField = amountFieldName;

            // A sub-entry amount is selected as "entry.field" from the main table. Otherwise the
            // amount entity itself is queried by its bare field name. When both names are equal,
            // tableName is simply left equal to entityName.
            if (amountEntityIsSubEntry && !StringUtil.equalsIgnoreCase(entityName, amountFieldEntity)) {
                selectAmountField = amountFieldEntity + "." + amountFieldName;
            } else {
                tableName = amountFieldEntity;
            }
            DynamicObjectCollection accountingList = new DynamicObjectCollection();

            // Most branches fill accountingList, which is summed after the switch. The
            // custom-source branch instead returns its converted sum directly.
            switch (entityName) {
                case "gl_balance": {
                    accountingList = QueryServiceHelper.query(tableName, selectAmountField, filterList.toArray(new QFilter[0]));
                    break;
                }
                case "tdm_balance_new": {
                    // The remote TdmBalanceFilterService rebuilds the filters from the window and
                    // the current list. The query then uses entityName rather than tableName.
                    List<QFilter> qFilters = (List<QFilter>) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "TdmBalanceFilterService",
                            "buildBalanceNewFilter", new Object[]{newStartdate, newEnddate, filterList, selectAmountField, null});
                    accountingList = QueryServiceHelper.query(entityName, selectAmountField, qFilters.toArray(new QFilter[0]));
                    break;
                }
                case "tdm_recording_voucher_new": {
                    // Adds the org filter again together with year and period filters. The year
                    // comes only from the window's end date, and the periods are the zero-padded
                    // months from the start month to the end month. Example: months 3 to 5 give
                    // "03", "04" and "05".
                    filterList.add(new QFilter(fieldMap.get("orgstate"), "in", orgList));
                    filterList.add(new QFilter("accountyear", "=", DateUtils.format(newEnddate, "yyyy")));
                    int monthStart = DateUtils.getMonthOfDate(newStartdate);
                    int monthEnd = DateUtils.getMonthOfDate(newEnddate);
                    List<String> accountperiodList = new ArrayList<>(2);
                    for (int monthInt = monthStart; monthInt <= monthEnd; monthInt++) {
                        String monthOfFormat = String.format("%02d", monthInt);
                        accountperiodList.add(monthOfFormat);
                    }
                    filterList.add(new QFilter("accountperiod", "in", accountperiodList));
                    accountingList = QueryServiceHelper.query(tableName, selectAmountField, filterList.toArray(new QFilter[0]));
                    break;
                }
                case "gl_voucher": {
                    // Vouchers are also limited to a booked date within the inclusive window, on
                    // top of the date filters already added.
                    filterList.add(new QFilter(fieldMap.get("orgstate"), "in", orgList));
                    filterList.add(new QFilter("bookeddate", ">=", newStartdate));
                    filterList.add(new QFilter("bookeddate", "<=", newEnddate));
                    accountingList = QueryServiceHelper.query(tableName, selectAmountField, filterList.toArray(new QFilter[0]));
                    break;

                }
                // These sources are split by the amount entity: tax payment records, resource tax
                // source info, the taxpayer-info table itself, or any other entity linked through
                // declaration ids.
                case"tdm_finance_main":
                case "tcvat_nsrxx": {
                    // Payment records are filtered by the single current org, not by the org list.
                    // The pay date runs from the window start through the end of the end date's
                    // day.
                    if (StringUtil.equalsIgnoreCase(amountFieldEntity, "bdtaxr_pay_record")) {//查税金缴纳记录（实缴）
                        QFilter orgFilter = new QFilter("org", "=", orgId);
                        QFilter startPaydateQ = new QFilter("paydate", ">=", newStartdate);
                        QFilter endPaydateQ = new QFilter("paydate", "<=", DateUtils.getDayLast(newEnddate));
                        //条件过滤值获取
                        if (StringUtils.isNotBlank(conditionJson) && StringUtils.isNotBlank(amountFieldEntity)) {
                            QFilter q = FilterBuilderUtils.buildFilter(conditionJson, amountFieldEntity);
                            if(q!= null){
                                orgFilter=orgFilter.and(q);
                            }
                        }
                        orgFilter.and(startPaydateQ).and(endPaydateQ);
                        accountingList = QueryServiceHelper.query(tableName, selectAmountField, new QFilter[]{orgFilter});

                    } else if (StringUtil.equalsIgnoreCase(amountFieldEntity, "tcret_ccxws_zb_hb")) {//税源信息(含主表及资源细列)
                        // Matches rows whose end date is inside the window or equals the first or
                        // last instant of the end date's day. Their sbbid values are kept only if
                        // they are tcvat_nsrxx ids of the current org. The amounts are then read
                        // from rows with those ids.
                        QFilter rangeQFilter = new QFilter("enddate", ">=", newStartdate).and("enddate", "<=", DateUtils.getDayLast(newEnddate));
                        QFilter skssqzFilter = new QFilter("enddate", "=", DateUtils.getDayFirst(newEnddate)).or("enddate", "=", DateUtils.getDayLast(newEnddate));
                        skssqzFilter.or(rangeQFilter);
                        QFilter sbbIdsQ = QFilter.isNotNull("sbbid");
                        if (StringUtils.isNotBlank(conditionJson) && StringUtils.isNotBlank(amountFieldEntity)) {
                            QFilter q = FilterBuilderUtils.buildFilter(conditionJson, amountFieldEntity);
                            if(q!= null){
                                skssqzFilter.and(q);
                                sbbIdsQ.and(q);
                            }
                        }
                        DynamicObjectCollection ccxwsCollection = QueryServiceHelper.query("tcret_ccxws_zb_hb", "sbbid", new QFilter[]{skssqzFilter});
                        Set<Long> ccxwsIdSet = ccxwsCollection.stream().map(o -> o.getLong("sbbid")).collect(Collectors.toSet());
                        QFilter orgQ = new QFilter("org", "=", orgId);
                        QFilter nsrxxIdsQ = new QFilter("id", "in", ccxwsIdSet);
                        DynamicObjectCollection collection = QueryServiceHelper.query("tcvat_nsrxx", "id", new QFilter[]{orgQ, nsrxxIdsQ});
                        List<String> nsrxxIdsList = collection.stream().map(o -> o.getString("id")).collect(Collectors.toList());
                        sbbIdsQ.and(new QFilter("sbbid", "in", nsrxxIdsList));
                        accountingList = QueryServiceHelper.query(tableName, selectAmountField, new QFilter[]{sbbIdsQ, skssqzFilter});
                    } else if (StringUtil.equalsIgnoreCase(tableName, "tcvat_nsrxx")) {//纳税人信息（含主表与明细）
                        accountingList = QueryServiceHelper.query(tableName, selectAmountField, filterList.toArray(new QFilter[0]));
                    } else {
                        // Finds declaration ids of the source for the window and then selects the
                        // amount rows by sbbid, adding the condition filter when present. The
                        // general filter list is not applied here.
                        List<String> sbbids = getSbbIds(orgId, orgList, newStartdate, newEnddate, fieldMap, entityName);
                        QFilter filter = new QFilter("sbbid", "in", sbbids);
                        if (StringUtils.isNotBlank(conditionJson) && StringUtils.isNotBlank(amountFieldEntity)) {
                            QFilter q = FilterBuilderUtils.buildFilter(conditionJson, amountFieldEntity);
                            if(q!= null){
                                filter=filter.and(q);
                            }
                        }
                        accountingList = QueryServiceHelper.query(tableName, selectAmountField, new QFilter[]{filter});
                    }
                    break;
                }
                //自定义数据源
                case "tdm_finance_hblrbfilter":
                case "tdm_finance_hbzcfzbfilter":
                case "tdm_finance_lrbfilter":
                case "tdm_finance_syzqybdfilter":
                case "tdm_finance_xjllbfilter":
                case "tdm_finance_zcfzbfilter": {
                    Long categoty = null;
                    // Custom sources are summed by CustomSourceFactory using the original
                    // declaration period, not the shifted window, and with a null category. The
                    // sum goes straight through convertFetchAmount and is returned.
                    BigDecimal sumAmount = CustomSourceFactory.getInstance().queryBizDataRetSum(orgId,skssqq,skssqz,tableId,amountFieldName,entityName,conditionJson,advancedconf,categoty);
                    return this.convertFetchAmount(sumAmount, absoluteBoolean, datadirectionS, datatypeS,taxRate,jsblS);
                }
                default: {
                    // Any other source is queried with the general filter list: condition, org and
                    // date filters.
                    accountingList = QueryServiceHelper.query(tableName, selectAmountField, filterList.toArray(new QFilter[0]));
                    break;
                }


            }
            // Each row is read by the same select expression it was queried with, for example
            // "entry.field", so the read key matches the column name.
            BigDecimal sumAmount = BigDecimal.ZERO;
            for (DynamicObject dyo : accountingList) {
                sumAmount = sumAmount.add(dyo.getBigDecimal(selectAmountField));
            }
            sumAmount = convertFetchAmount(sumAmount, absoluteBoolean, datadirectionS, datatypeS,taxRate,jsblS);
            return sumAmount;
        }
        return BigDecimal.ZERO;
    }



    /**
     * 根据组织和取数关系获取对应的orgList
     *
     * @param orgList
     * @param skssqq
     * @param skssqz
     * @param dataSourceObject
     * @return
     */
    @Override
    public List<Long> getOrgListByRelation(List<Long> orgList, Date skssqq, Date skssqz, DynamicObject dataSourceObject) {
        //获取组织取数关系
        Long tableId = dataSourceObject.getLong("id");
        String entryName = dataSourceObject.getString("name");
        // The take-relation map is worked out for the given orgs and period. It is only used when
        // the data source maps an org field. Without one, the input list is returned unchanged.
        Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(orgList, skssqq, skssqz);
        //根据tableid获取数据源对应组织的字段fieldName
        Map<String, String> fieldMap = RuleFetchUtil.getTableFields(tableId);
        String org = fieldMap.get("orgstate");
        if (null != org) { //核算维度
            String entityKey = entryName;
            String orgFieldName = org;

            // An org field written as "entity.field" is split so the relation lookup gets the
            // entity key and the bare field name separately.
            if (org.contains(".")) {
                String[] split = org.split("\\.");
                entityKey = split[0];
                orgFieldName = split[1];
            }
            orgList = EngineCalcFilterService.getOrgListByRelation(orgRelationMap, orgList, entryName, entityKey, orgFieldName);
        }
        return orgList;
    }

    /**
     * 高级取数规则设置查询时间
     *
     * @param startdate
     * @param enddate
     * @param advancedconf
     * @return
     */
    @Override
    public ImmutablePair<Date, Date> setQueryDateByAdvanceConf(Date startdate, Date enddate, String advancedconf) {

        // Each recognised code reshapes the window, and an unrecognised code leaves the dates
        // unchanged. advancedconf must not be null, since equals is called on it. CUMULATIVE moves
        // only the start, to the first day of its year, giving a year-to-date window.
        if (advancedconf.equals(RuleConfigEnum.CUMULATIVE.getRuleConfigCode())) {
            startdate = DateUtils.getFirstDateOfYear(startdate);
        }

        // TOBEGIN replaces the window with the whole calendar month that holds the start date.
        if (advancedconf.equals(RuleConfigEnum.TOBEGIN.getRuleConfigCode())) {
            startdate = DateUtils.getFirstDateOfMonth(startdate);
            enddate = DateUtils.getLastDateOfMonth(startdate);

        }
        // TOEND replaces the window with the whole calendar month that holds the end date.
        if (advancedconf.equals(RuleConfigEnum.TOEND.getRuleConfigCode())) {
            startdate = DateUtils.getFirstDateOfMonth(enddate);
            enddate = DateUtils.getLastDateOfMonth(enddate);
        }

        // SQQMS moves the start back one month and ends on the last day of that month. Example: a
        // start on the 1st of month 4 gives the 1st to the last day of month 3.
        if (advancedconf.equals(RuleConfigEnum.SQQMS.getRuleConfigCode())) {
            startdate = DateUtils.addMonth(startdate, -1);
            enddate = DateUtils.getLastDateOfMonth(startdate);
        }

        // SNLJS covers the whole calendar year before the start date's year. The original start is
        // kept in tempStartDate because startdate is overwritten first.
        if (advancedconf.equals(RuleConfigEnum.SNLJS.getRuleConfigCode())) {
            Date tempStartDate = startdate;
            startdate = DateUtils.getFirstDateOfYear(DateUtils.addYear(startdate, -1));
            enddate = DateUtils.getLastDateOfYear(DateUtils.addYear(tempStartDate, -1));
        }

        // SNXQS takes the single month 11 months before the start. Example: a start in month 5
        // gives month 6 of the previous year.
        if (advancedconf.equals(RuleConfigEnum.SNXQS.getRuleConfigCode())) {
            //本期起始月份往前推11个月
            Date target = DateUtils.addMonth(startdate, -11);
            startdate = DateUtils.getFirstDateOfMonth(target);
            enddate = DateUtils.getLastDateOfMonth(target);
        }

        if (advancedconf.equals(RuleConfigEnum.SNTQS.getRuleConfigCode())) {
            //本期所在的月份 - 12; 例如本期在2023年05月，找2022年05月的数
            Date target = DateUtils.addMonth(startdate, -12);
            startdate = DateUtils.getFirstDateOfMonth(target);
            enddate = DateUtils.getLastDateOfMonth(target);
        }

        // The target month is the start minus 12 months plus twice the month span. Example: if
        // getMonthSpan returns 3, the window becomes the single month 6 months before the start.
        if (advancedconf.equals(RuleConfigEnum.SNXXQS.getRuleConfigCode())) {
            //本期起始月份 - 12 + 月份跨度 * 2
            int monthOffSet = kd.taxc.bdtaxr.common.utils.date.DateUtils.getMonthSpan(startdate, enddate);

            Date target = DateUtils.addMonth(startdate, -12 + (monthOffSet * 2));
            startdate = DateUtils.getFirstDateOfMonth(target);
            enddate = DateUtils.getLastDateOfMonth(target);
        }

        //上年至本期间
        if (advancedconf.equals(RuleConfigEnum.SNZHQS.getRuleConfigCode())) {

            //起止为同一天时，取上年最后一天
            if (kd.taxc.bdtaxr.common.utils.date.DateUtils.isSameDay(startdate, enddate)) {
                // The same-day case takes the start shifted by addTime(-1, 0, 0), moves to the
                // last day of that date's year, and spans that one whole day.
                Date lastYear = kd.taxc.bdtaxr.common.utils.date.DateUtils.addTime(startdate, -1, 0, 0);
                Date lastYearLastDay = kd.taxc.bdtaxr.common.utils.date.DateUtils.getLastDateOfYear(lastYear);
                startdate = kd.taxc.bdtaxr.common.utils.date.DateUtils.getDayFirst(lastYearLastDay);
                enddate = kd.taxc.bdtaxr.common.utils.date.DateUtils.getDayLast(lastYearLastDay);
            } else {
                //获取月份的跨度
                int monthOffSet = kd.taxc.bdtaxr.common.utils.date.DateUtils.getMonthSpan(startdate, enddate);
                //上年度的终点
                enddate = kd.taxc.bdtaxr.common.utils.date.DateUtils.addMonth(enddate, -12);
                // The end moves back 12 months, then to the last day of its year and month. The
                // start is the span minus one months earlier, on the first of its month. Example:
                // with a span of 3 this gives the 1st of October through the 31st of December of
                // the previous year.
                enddate = kd.taxc.bdtaxr.common.utils.date.DateUtils.getLastDateOfYear(enddate);
                enddate = kd.taxc.bdtaxr.common.utils.date.DateUtils.getLastDateOfMonth(enddate);
                startdate = kd.taxc.bdtaxr.common.utils.date.DateUtils.addMonth(enddate, - monthOffSet + 1);
                startdate = kd.taxc.bdtaxr.common.utils.date.DateUtils.getFirstDateOfMonth(startdate);
            }
        }
        // Both dates are returned as a pair so callers get the shifted start and end together.
        return ImmutablePair.of(startdate, enddate);
    }

    @Override
    public List<QFilter> setFetchDateFilter(Date startdate, Date enddate, Long tableId, List<QFilter> filterList) {
        // If the table maps a datastate field, an inclusive range on it is added. Otherwise year
        // and month fields are used. The same list instance is extended and returned.
        Map<String, String> fieldMap = RuleFetchUtil.getTableFields(tableId);
        String dateField = fieldMap.get("datastate");
        logger.info("开始时间：{}，结束时间：{}#", DateUtils.format(startdate), DateUtils.format(enddate));

        if (StringUtil.isNotEmpty(dateField)) {
            QFilter startFilter = new QFilter(dateField, ">=", startdate);
            QFilter endFilter = new QFilter(dateField, "<=", enddate);
            filterList.add(startFilter);
            filterList.add(endFilter);
            return filterList;
        } else {
            return setYearMonthFilter(startdate, enddate, fieldMap, filterList);
        }
    }

    /**
     * Applies, in order: the optional absolute value, the sign, the tax-rate conversion and the
     * ratio. Example: -113 with absolute on, direction "positive", JSFLQS and rate 0.13 gives 113
     * / 1.13 = 100.00, and a ratio of 0.5 then gives 50.000.
     */
    protected BigDecimal convertFetchAmount(BigDecimal sumAmount, Boolean absolute, String datadirection, String datatype,BigDecimal taxrate,BigDecimal jsblS) {
        BigDecimal resultAmount = BigDecimal.ZERO;
        BigDecimal numAfterPositive = absolute ? sumAmount.abs(): sumAmount;
        BigDecimal reverse = new BigDecimal(-1);
        // Only the value "positive" (ignoring case) keeps the sign. Any other direction, including
        // null, negates the amount.
        resultAmount = "positive".equalsIgnoreCase(datadirection) ? numAfterPositive : numAfterPositive.multiply(reverse);
        if(taxrate != null){
            if(DataType.JSFLQS.getCode().equals(datatype)){
                // Dividing by one plus the rate takes the tax out of a tax-inclusive amount,
                // rounded half-up to 2 decimals.
                resultAmount=resultAmount.divide(BigDecimal.ONE.add(taxrate),2,RoundingMode.HALF_UP);
            }else if(DataType.CYSLDSQS.getCode().equals(datatype)){
                // A zero rate leaves the amount unchanged instead of dividing by zero. SEHSHSJ
                // below uses the same guard.
                if(taxrate.compareTo(BigDecimal.ZERO) != 0){
                    resultAmount=resultAmount.divide(taxrate,2,RoundingMode.HALF_UP);
                }

            }else if(DataType.SEHSHSJ.getCode().equals(datatype)){
                if(taxrate.compareTo(BigDecimal.ZERO) != 0){
                    // The amount is divided by the rate and then multiplied by one plus the rate,
                    // with the division rounded to 2 decimals before the multiplication.
                    resultAmount=resultAmount.divide(taxrate,2,RoundingMode.HALF_UP).multiply(BigDecimal.ONE.add(taxrate));
                }
            }
        }
        // A null ratio leaves the amount unscaled. Otherwise the amount is multiplied by the
        // ratio.
        if(jsblS!=null){
            resultAmount=resultAmount.multiply(BigDecimal.ZERO.add(jsblS));
        }
        return resultAmount;
    }

    /**
     * 详细信息运算处理
     *
     * @param accessConfig
     * @param sumAmount
     * @return
     */
    public abstract BigDecimal handleDetailAmount(DynamicObject accessConfig, BigDecimal sumAmount, String templateNum);

    /**
     * 合计信息加减处理
     *
     * @return
     */
    public abstract BigDecimal handleSummaryAmount(DynamicObject accessConfig, BigDecimal sumAmount);


    /**
     * 根据年度月份的数据结构，查询时间段转化为年度和月份
     *
     * @param startDate  开始日期
     * @param endDate    结束日期
     * @param fieldMap   字段集合
     * @param filterList filterList
     */
    private List<QFilter> setYearMonthFilter(Date startDate, Date endDate, Map<String, String> fieldMap, List<QFilter> filterList) {
        // The field map supplies the entity name and the year and month field names used to turn
        // the date window into filters.
        String entityName = fieldMap.get("entity");
        String yearField = fieldMap.get("yearstate");
        String monthField = fieldMap.get("monthstate");
        int startYear = DateUtils.getYearOfDate(startDate);
        int endYear = DateUtils.getYearOfDate(endDate);
        int startMonth = DateUtils.getMonthOfDate(startDate);
        int endMonth = DateUtils.getMonthOfDate(endDate);
        boolean hasYear = StringUtil.isNotEmpty(yearField);
        boolean hasMonth = StringUtil.isNotEmpty(monthField);
        // 年份字段类型是不是日期类型yearFieldIsDateType为true,否为false
        boolean yearFieldIsDateType = false;
        // A year field of type DateTimeProp is filtered by date ranges. Any other year field is
        // compared to the year number as a string.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        DynamicProperty dynamicProperty = mainEntityType.getProperty(yearField);
        if (dynamicProperty instanceof DateTimeProp) {
            yearFieldIsDateType = true;
        }

        // Builds one clause per year and ORs them together: the first year starts at the start
        // month, the last year ends at the end month, and middle years cover all 12 months.
        // Example: months 11 to 2 across two years give (first year, months 11-12) or (next year,
        // months 1-2).
        if (hasYear && hasMonth) {
            QFilter finalFilter = null;
            QFilter qFilter = null;
            for (int year = startYear; year <= endYear; year++) {
                if (yearFieldIsDateType) {
                    QFilter yearStartFilter = new QFilter(yearField, ">=", DateUtils.getFirstDateOfYear(DateUtils.addYear(startDate, year - startYear)));
                    QFilter yearEndFilter = new QFilter(yearField, "<=", DateUtils.getLastDateOfYear(DateUtils.addYear(startDate, year - startYear)));
                    qFilter = yearStartFilter.and(yearEndFilter);
                } else {
                    qFilter = new QFilter(yearField, "=", String.valueOf(year));
                }
                List<String> diffMonth = getDiffMonth(year == startYear ? startMonth : 1, year == endYear ? endMonth : 12);
                qFilter.and(new QFilter(monthField, "in", diffMonth));
                // The first year's clause becomes the root, and later years' clauses are OR-ed
                // onto it.
                if (finalFilter == null) {
                    finalFilter = qFilter;
                } else {
                    finalFilter.or(qFilter);
                }
            }
            filterList.add(finalFilter);
        } else if (hasYear && !hasMonth) {
            QFilter qFilter = null;
            // With a date-typed year field, one range covers the start of the start year through
            // the end of the end year, so the OR loop below is skipped.
            if (yearFieldIsDateType) {
                QFilter yearStartFilter = new QFilter(yearField, ">=", DateUtils.getFirstDateOfYear(startDate));
                QFilter yearEndFilter = new QFilter(yearField, "<=", DateUtils.getLastDateOfYear(endDate));
                qFilter = yearStartFilter.and(yearEndFilter);
            } else {
                qFilter = new QFilter(yearField, "=", String.valueOf(startYear));
            }

            for (int year = startYear + 1; !yearFieldIsDateType && year <= endYear; year++) {
                qFilter.or(new QFilter(yearField, "=", String.valueOf(year)));
            }
            filterList.add(qFilter);
        } else if (!hasYear && hasMonth) {
            List<String> diffMonth = getDiffMonth(startMonth, endMonth);
            QFilter qFilter = new QFilter(monthField, "in", diffMonth);
            filterList.add(qFilter);
        }

        return filterList;
    }

    /**
     * Months below 10 are added both unpadded and zero-padded, so that either stored form matches.
     * Example: 3..4 gives "3", "03", "3", "4", "04", "4".
     */
    private List<String> getDiffMonth(int lessMonth, int largeMonth) {
        ArrayList<String> strings = new ArrayList<>();
        for (int i = lessMonth; i <= largeMonth; i++) {
            if (i < 10) {
                strings.add("" + i);
                strings.add("0" + i);
            }
            strings.add(String.valueOf(i));
        }
        return strings;
    }

    private List<String> getSbbIds(Long orgId, List<Long> orgList, Date startDate, Date endDate, Map<String, String> fieldMap, String entryName) {
        List<String> sbbIds = new ArrayList<>(16);
        // Only the current org is matched, except for tdm_finance_main, which matches the whole
        // org list.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        // A declaration matches when its skssqz lies in the window through the end of the end
        // date's day, or equals the first or last instant of that day.
        QFilter rangeQFilter = new QFilter("skssqz", ">=", startDate).and("skssqz", "<=", DateUtils.getDayLast(endDate));
        QFilter skssqzFilter = new QFilter("skssqz", "=", DateUtils.getDayFirst(endDate)).or("skssqz", "=", DateUtils.getDayLast(endDate));
        skssqzFilter.or(rangeQFilter);
        if (StringUtil.equalsIgnoreCase(entryName,"tdm_finance_main") ) {
            orgFilter = new QFilter("org", "in", orgList);
        }
        DynamicObjectCollection collection = QueryServiceHelper.query(entryName, "id", new QFilter[]{orgFilter, skssqzFilter});
        // The ids are returned as strings because callers compare them to the sbbid column.
        sbbIds = collection.stream().map(o -> o.getString("id")).collect(Collectors.toList());
        return sbbIds;
    }


    /**
     * 根据取数配置中的单条取数规则进行具体数据值的获取(上年数)
     * 1.根据取数规则获取本币合计数
     * 2.根据取数规则计算折算为报表币的数值
     *
     * @param ruleEngineDto
     * @param accessConfig
     * @return
     */
    @Override
    public List<RuleFetchDetailDto> getRuleFetchDetailAmountSn(RuleEngineDto ruleEngineDto,
                                                             DynamicObject accessConfig, String serialNo,String templateNum) {
        // Works like getRuleFetchDetailAmount, but reads the second rule collection and the
        // columns with suffix 1, and marks details "sn". It passes the declaration period
        // unchanged, so any shift into earlier periods comes from the row's advanced config.
        Long orgId = ruleEngineDto.getOrgId();
        Date skssqq = ruleEngineDto.getSkssqq();
        Date skssqz = ruleEngineDto.getSkssqz();
        List<RuleFetchDetailDto> fetchResultDetailList = new ArrayList<>();
        if (ObjectUtils.isEmpty(accessConfig)) {
            return fetchResultDetailList;
        }
        DynamicObjectCollection ruleCollection = accessConfig.getDynamicObjectCollection(entryentity1);
        if (ObjectUtils.isEmpty(ruleCollection)) {
            return fetchResultDetailList;
        }
        for (DynamicObject ruleRow : ruleCollection) {
            DynamicObject dataSourceObject = ruleRow.getDynamicObject(ftable1);  //数据源
            Long tableId = dataSourceObject.getLong("id");
            Long amountfieldId = ruleRow.getDynamicObject(amountfield1).getLong("id");
            String filterconditionS = ruleRow.getString(filtercondition1);
            String datatypeS = ruleRow.getString(datatype1);
            String datadirectionS = ruleRow.getString(datadirection1);
            String biznameS = ruleRow.getString(bizname1);
            String absoluteS = ruleRow.getString(absolute1);
            // As on the current-period path, a zero rate is turned into null so that no conversion
            // is applied.
            BigDecimal exrateS = ExrateConvertHelper.calcExrate(ruleRow.getString(exratejson1),ruleEngineDto.getSkssqq(),ruleEngineDto.getSkssqz());
            if (exrateS.compareTo(BigDecimal.ZERO) == 0){
                exrateS = null;
            }
            RuleFetchDetailDto ruleFetchDetailDto = new RuleFetchDetailDto(ruleEngineDto.getOrgId(), filterconditionS, tableId, amountfieldId, datatypeS, datadirectionS, biznameS, ruleEngineDto.getSkssqq(), ruleEngineDto.getSkssqz(), accessConfig.getString(accessProject), serialNo, absoluteS,ruleEngineDto.getTemplateType(),exrateS);

            // The org list is resolved per row from the current org alone via
            // getOrgListByRelation, not from the precomputed config map.
            List<Long> orgList = getOrgListByRelation(Collections.singletonList(orgId), skssqq, skssqz, dataSourceObject);

            //按规则计算上年取数金额
            BigDecimal sumAmount = calculareRuleFetchAmount(ruleEngineDto.getOrgId(), ruleEngineDto.getSkssqq(), ruleEngineDto.getSkssqz(), orgList, ruleRow, "sn");


            // handleDetailAmount is applied to the converted sum and to the raw sum separately,
            // exactly as on the current-period path.
            BigDecimal reportingamount = exrateS == null ? handleDetailAmount(accessConfig, sumAmount, templateNum) : handleDetailAmount(accessConfig,sumAmount.multiply(exrateS), templateNum);

            ruleFetchDetailDto.setReportingamount(reportingamount);
            ruleFetchDetailDto.setFetchamount(handleDetailAmount(accessConfig, sumAmount, templateNum));

            ruleFetchDetailDto.setFetchtype("sn");

            fetchResultDetailList.add(ruleFetchDetailDto);

        }
        return fetchResultDetailList;
    }




    /**
     * 获取当前申报的组织所在集团下的纳税主体组织列表
     *
     * @param orgId
     * @return 集团下的纳税主体组织id
     */
    private Set<Long> queryGroupTaxOrgList(Long orgId) {
        // Finds the groups that list the org as an enabled member valid today, meaning either no
        // end date and already started, or today between start and end. It then returns every
        // enabled, currently valid member of those groups. Validity is checked against the current
        // date, not the declaration period.
        Set<Long> result = new HashSet(8);
        Date start = DateUtils.getDayFirst(new Date());
        QFilter statueQ = new QFilter("enable", "=", Boolean.TRUE);
        QFilter nsrmcQ = new QFilter("nsrmc", "=", orgId);
        QFilter dateQ = QFilter.isNull("enddate")
                .and(new QFilter("startdate", "<=", start))
                .or(QFilter.isNotNull("enddate")
                        .and(new QFilter("startdate", "<=", start)
                                .and(new QFilter("enddate", ">=", start))));
        DynamicObjectCollection collection = QueryServiceHelper.query("tcvvt_group", "jt_mc", new QFilter[]{statueQ, nsrmcQ, dateQ});
        // Group ids are collected into a set, so an org listed in several rows of one group only
        // causes one lookup per group.
        Set<Long> groupIds = collection.stream().map(o -> o.getLong("jt_mc")).collect(Collectors.toSet());
        //按集团查询其下的纳税主体
        QFilter jtmcFilter = new QFilter("jt_mc", "in", groupIds);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tcvvt_group", "nsrmc,sjnsrmc", new QFilter[]{statueQ, jtmcFilter, dateQ});
        Set<Long> taxOrgIds = dynamicObjectCollection.stream().map(o -> o.getLong("nsrmc")).collect(Collectors.toSet());
        result.addAll(taxOrgIds);
        return result;
    }


    /**
     * Builds four org lists keyed by summary and relation flags. The summary ones come from the
     * group's tax orgs and the detail ones from the current org, each with or without
     * take-relation orgs. getRelationOrgList picks one of them.
     */
    private Map<String, List<Long>> getIsSumOrgRelationMap(RuleEngineDto ruleEngineDto) {
        Long orgId = ruleEngineDto.getOrgId();
        Date skssqq = ruleEngineDto.getSkssqq();
        Date skssqz = ruleEngineDto.getSkssqz();
        //合计：集团下的纳税主体组织，及其取数关系组织
        List<Long> orgIdList = new ArrayList<>(queryGroupTaxOrgList(orgId));
        Map<String,List<Long>> sumAndRelationMap = new HashMap<>(16);
        // The relation list is cleared and refilled from a set in place. This drops duplicates,
        // though the order is not kept.
        List<Long> isSumAndIsRelationList = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(orgIdList, skssqq, skssqz);
        Set<Long> isSumAndIsRelationSet = new HashSet<>(isSumAndIsRelationList);
        isSumAndIsRelationList.clear();
        isSumAndIsRelationList.addAll(isSumAndIsRelationSet);
        // The group member list is used as-is, without take-relation orgs.
        List<Long> isSumAndNoRelationList = orgIdList;

        //明细：当前组织，及其取数关系组织
        List<Long> noSumAndIsRelationList = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(Collections.singletonList(orgId), skssqq, skssqz);
        Set<Long> noSumAndIsRelationSet = new HashSet<>(noSumAndIsRelationList);
        noSumAndIsRelationList.clear();
        noSumAndIsRelationList.addAll(noSumAndIsRelationSet);
        List<Long> noSumAndNoRelationList = Collections.singletonList(orgId);

        sumAndRelationMap.put("isSumAndIsRelation",isSumAndIsRelationList);
        sumAndRelationMap.put("isSumAndNoRelation",isSumAndNoRelationList);
        sumAndRelationMap.put("noSumAndIsRelation",noSumAndIsRelationList);
        sumAndRelationMap.put("noSumAndNoRelation",noSumAndNoRelationList);

        return sumAndRelationMap;
    }

    /**
     * A data source counts as relation-based only when it maps an org field whose org function is
     * the accounting one. isSummury then picks the group list or the current-org list, and the
     * four branches below are mutually exclusive.
     */
    public List<Long> getRelationOrgList(DynamicObject dataSourceObject,Boolean isSummury,Map<String, List<Long>> isSumOrgRelationMap) {
        List<Long> resultOrgList = new ArrayList<>(16);
        boolean isRelationOrg = false;
        Long tableId = dataSourceObject.getLong("id");
        Map<String, String> fieldMap = RuleFetchUtil.getTableFields(tableId);
        String entryName = dataSourceObject.getString("name");
        String org = fieldMap.get("orgstate");
        if (null != org) { //核算维度
            String entityKey = entryName;
            String orgFieldName = org;

            if (org.contains(".")) {
                String[] split = org.split("\\.");
                entityKey = split[0];
                orgFieldName = split[1];
            }
            String orgFun = MetadataUtil.getOrgFun(entryName, entityKey, orgFieldName);
            // requireNonNull throws if no org function is found for the field, instead of treating
            // the source as not relation-based.
            if (Objects.requireNonNull(orgFun).equalsIgnoreCase(OrgFuncEnum.ACCOUNT.getNumber())) {
                isRelationOrg = true;
            }
        }
        if(isSummury && isRelationOrg){
            resultOrgList = isSumOrgRelationMap.get("isSumAndIsRelation");
        }
        if(!isSummury && isRelationOrg){
            resultOrgList = isSumOrgRelationMap.get("noSumAndIsRelation");
        }
        if(isSummury && !isRelationOrg){
            resultOrgList = isSumOrgRelationMap.get("isSumAndNoRelation");
        }
        if(!isSummury && !isRelationOrg){
            resultOrgList = isSumOrgRelationMap.get("noSumAndNoRelation");
        }
        return resultOrgList;
    }

    /**
     * accessconfigDatasourceOrgIdsMap 顶层map获取accessconfigId作为key
     * datasourceOdIdsMap ： 取数规则实体取数数据源对应orgList
     * @param accessConfigList
     * @param isSumOrgRelationMap
     * @return
     */
    @Override
    public Map<Long, Map<Long, List<Long>>> getAccessconfigDatasourceOrgIdsMap(List<DynamicObject> accessConfigList,Map<String, List<Long>> isSumOrgRelationMap) {
        // isSummury is false for every config, so each data source always gets one of the two
        // current-org lists, with or without take-relation orgs.
        Map<Long, Map<Long, List<Long>>> accessconfigDatasourceOrgIdsMap = new HashMap<>(512);
        for (DynamicObject accessConfig : accessConfigList) {
            boolean isSummury = false;
            Long accessConfigId = accessConfig.getLong("id");
            DynamicObjectCollection ruleCollection = accessConfig.getDynamicObjectCollection(entryentity);
            Map<Long, List<Long>> map = new HashMap<>();
            // The inner map is registered before the row loop, so every config id has an entry
            // even when it has no rule rows.
            accessconfigDatasourceOrgIdsMap.put(accessConfigId,map);
            for (DynamicObject ruleRow : ruleCollection) {
                DynamicObject dataSourceObject = ruleRow.getDynamicObject(ftable);
                List<Long> relationOrgList = getRelationOrgList(dataSourceObject,isSummury, isSumOrgRelationMap);
                Map<Long, List<Long>> datasourceMap = accessconfigDatasourceOrgIdsMap.get(accessConfigId);
                // Rows sharing a data source write the same list under the same id, so the last
                // write changes nothing.
                datasourceMap.put(dataSourceObject.getLong("id"),relationOrgList);
                accessconfigDatasourceOrgIdsMap.put(accessConfigId,datasourceMap);
            }
        }
        return accessconfigDatasourceOrgIdsMap;
    }
}
