/*
 * Declares the contract for declaration-side data fetching. It covers looking up access
 * configurations and sharing plans for an organization, totalling rule-fetched amounts for a
 * template, building the parameter maps those fetches use, and choosing the template number for a
 * period. The task variants take two caller-supplied parameter maps and a task id on top of the
 * plain arguments.
 */
package kd.taxc.tcvvt.business.api.common;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcvvt.business.abstractbusiness.AbstractRuleFetchBusiness;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleEngineDto;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDto;

public interface DeclareBusiness {

    List<DynamicObject> queryMatchAccessConfig(Long orgId, QFilter objFilter);

    List<DynamicObject> querySharingPlan(Long orgId, QFilter rptTaxationObj);

    List<RuleFetchDto> getRuleFetchSummaryAmount(RuleEngineDto source, AbstractRuleFetchBusiness ruleFetchBusiness, String templatenum);

    /**
     * Unlike getRuleFetchSummaryAmount, this takes the organization, the period and two prepared
     * parameter maps directly, plus the task id, rather than a RuleEngineDto.
     */
    List<RuleFetchDto> getRuleFetchSummaryAmountTask(Long orgId, Date startDate, Date endDate, String templatenum, AbstractRuleFetchBusiness ruleFetchBusiness, Map<String, String> fetchAmountParamsHcb, Map<String, String> fetchAmountParamsOrg, String taskId);

    Map<String, String> getFetchAmountParams(Long orgId, Date startDate, Date endDate, String templatenum, AbstractRuleFetchBusiness ruleFetchBusiness);

    Map<String, String> getFetchAmountParamsTask(Long orgId, Date startDate, Date endDate, String templatenum, AbstractRuleFetchBusiness ruleFetchBusiness, Map<String, String> fetchAmountParamsHcb, Map<String, String> fetchAmountParamsOrg, String taskId);

    /**
     * @param aysbOrAjsb 如aysb为取季度模板，ajsb为取月份模板
     */
    String gettemplatenum(Long orgId, Date ssqq, Date ssqz, String aysbOrAjsb);
}
