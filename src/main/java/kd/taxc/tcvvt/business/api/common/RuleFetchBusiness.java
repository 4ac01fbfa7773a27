/*
 * Declares rule-based amount fetching. It covers summary amounts and per-access-project detail
 * amounts for a template, a single amount for an organization over a period, and helpers that
 * resolve related organizations, adjust query dates by a multi-stage setting and add date filters
 * to a filter list.
 */
package kd.taxc.tcvvt.business.api.common;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleEngineDto;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDetailDto;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDto;

import org.apache.commons.lang3.tuple.ImmutablePair;

public interface RuleFetchBusiness {


    List<RuleFetchDto> getRuleFetchSummaryAmount(RuleEngineDto ruleEngineDto, String templateNum);

    /**
     * The fetchAmountOrgIdsMap argument has the same nested Long-to-Long-to-list shape that
     * getAccessconfigDatasourceOrgIdsMap returns, so that result can be passed straight in.
     */
    List<RuleFetchDetailDto> getRuleFetchDetailAmount(RuleEngineDto ruleEngineDto, DynamicObject accessProject, String templateNum, String taxField, Map<Long, Map<Long, List<Long>>> fetchAmountOrgIdsMap);

    List<RuleFetchDetailDto> getRuleFetchDetailAmountSn(RuleEngineDto ruleEngineDto, DynamicObject accessProject, String templateNum, String taxField);

    BigDecimal calculareRuleFetchAmount(Long org, Date startDate, Date endDate, List<Long> orgIds, DynamicObject accessconfig, String taxField);

    List<Long> getOrgListByRelation(List<Long> declareOrgIds, Date startDate, Date endDate, DynamicObject orgRelation);

    ImmutablePair<Date, Date> setQueryDateByAdvanceConf(Date ssqq, Date ssqz, String mulitistage);

    List<QFilter> setFetchDateFilter(Date startDate, Date endDate, Long dataSourceOrgId, List<QFilter> filters);

    Map<Long, Map<Long, List<Long>>> getAccessconfigDatasourceOrgIdsMap(List<DynamicObject> accessconfigs, Map<String, List<Long>> sbbOrgList);
}
