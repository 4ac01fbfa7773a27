// Tax base module stand-in: sums of balance tables (gl_balance, tdm_balance_new and the like): the
// amount field over the org's rows whose period (a date, the month's first day) lies in the dates,
// narrowed by the condition ({"filterRow": [{"fieldName", "compareType", "value"}]}); an advanced
// config "cumulative" starts the dates at the year's start.
package kd.taxc.bdtaxr.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaxcCustomSourceDataServiceHelper {
    public static BigDecimal queryBizDataRetSum(Long orgId, Date start, Date end, Long tableId, String amountField,
        String entity, String conditionJson, String advancedConf, Long category) {
        return queryBizDataRetSum(Collections.singletonList(orgId), start, end, tableId, amountField, entity,
            conditionJson, advancedConf);
    }

    public static BigDecimal queryBizDataRetSum(List<Long> orgIds, Date start, Date end, Long tableId, String amountField,
        String entity, String conditionJson, String advancedConf) {
        Calendar from = Calendar.getInstance();
        from.setTime(start);
        if ("cumulative".equals(advancedConf)) {
            from.set(Calendar.MONTH, 0);
        }
        from.set(Calendar.DAY_OF_MONTH, 1);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", orgIds));
        filters.add(new QFilter("period", ">=", from.getTime()));
        filters.add(new QFilter("period", "<=", end));
        JSONArray rows = conditionJson == null || conditionJson.isEmpty() ? null
            : JSON.parseObject(conditionJson).getJSONArray("filterRow");
        for (int i = 0; rows != null && i < rows.size(); i++) {
            JSONObject r = rows.getJSONObject(i);
            filters.add(new QFilter(r.getString("fieldName"), r.getString("compareType"), r.get("value")));
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query(entity, amountField, filters.toArray(new QFilter[0]))) {
            sum = sum.add(row.getBigDecimal(amountField));
        }
        Host.emit("sourceSum", entity, "field", amountField, "orgs", orgIds, "sum", sum);
        return sum;
    }
}
