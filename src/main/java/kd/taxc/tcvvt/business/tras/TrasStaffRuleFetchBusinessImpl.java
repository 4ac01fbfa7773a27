/*
 * Converts fetched detail amounts from yuan to ten-thousand-yuan units for the ledger.
 */
package kd.taxc.tcvvt.business.tras;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tcvvt.business.rulefetch.RuleFetchBusinessImpl;

/**
 * 计算出值之后单位为元
 * 台账储存单位为万元
 */

public class TrasStaffRuleFetchBusinessImpl extends RuleFetchBusinessImpl {

    @Override
    public BigDecimal handleDetailAmount(DynamicObject accessConfig,BigDecimal fetchDetailAmount,String templatenum){
        // Dividing by 10000 always terminates, so the exact divide cannot throw; 123456 yields
        // 12.3456, rounded half-up to 12.35.
        return fetchDetailAmount.divide(BigDecimal.valueOf(10000)).setScale(2,BigDecimal.ROUND_HALF_UP);
    }
}
