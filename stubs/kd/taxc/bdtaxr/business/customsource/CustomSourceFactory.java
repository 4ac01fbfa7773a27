// Tax base module stand-in: custom data sources (financial statement filters) can't be had here;
// a query is recorded and sums to zero.
package kd.taxc.bdtaxr.business.customsource;

import java.math.BigDecimal;
import java.util.Date;

import host.Host;

public class CustomSourceFactory {
    private static final CustomSourceFactory INSTANCE = new CustomSourceFactory();

    public static CustomSourceFactory getInstance() {
        return INSTANCE;
    }

    public BigDecimal queryBizDataRetSum(Long orgId, Date start, Date end, Long tableId, String amountField,
        String entityName, String conditionJson, String advancedConf, Long category) {
        Host.emit("customSource", entityName, "org", orgId, "from", start, "to", end, "field", amountField);
        return BigDecimal.ZERO;
    }
}
