/*
 * Rounds fetched detail and summary amounts to two decimal places with half-up rounding,
 * regardless of the access config or template passed.
 */
package kd.taxc.tcvvt.business.rulefetch;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tcvvt.business.abstractbusiness.AbstractRuleFetchBusiness;
import kd.taxc.tcvvt.business.api.common.RuleFetchBusiness;

public class RuleFetchBusinessImpl extends AbstractRuleFetchBusiness implements RuleFetchBusiness {
    @Override
    public BigDecimal handleDetailAmount(DynamicObject accessConfig, BigDecimal fetchDetailAmount,String templateNum) {
        // For example, 12.345 becomes 12.35, and 12.344 becomes 12.34.
        return fetchDetailAmount.setScale(2,BigDecimal.ROUND_HALF_UP);
    }

    @Override
    public BigDecimal handleSummaryAmount(DynamicObject accessConfig, BigDecimal fetchSummaryAmount) {
        return fetchSummaryAmount.setScale(2,BigDecimal.ROUND_HALF_UP);
    }
}
