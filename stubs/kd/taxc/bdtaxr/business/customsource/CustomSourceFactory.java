// Tax base module stand-in: sums of custom source tables, as the balance tables are summed.
package kd.taxc.bdtaxr.business.customsource;

import java.math.BigDecimal;
import java.util.Date;

import kd.taxc.bdtaxr.common.helper.TaxcCustomSourceDataServiceHelper;

public class CustomSourceFactory {
    private static final CustomSourceFactory INSTANCE = new CustomSourceFactory();

    public static CustomSourceFactory getInstance() {
        return INSTANCE;
    }

    public BigDecimal queryBizDataRetSum(Long orgId, Date start, Date end, Long tableId, String amountField,
        String entity, String conditionJson, String advancedConf, Long category) {
        return TaxcCustomSourceDataServiceHelper.queryBizDataRetSum(orgId, start, end, tableId, amountField, entity,
            conditionJson, advancedConf, category);
    }
}
