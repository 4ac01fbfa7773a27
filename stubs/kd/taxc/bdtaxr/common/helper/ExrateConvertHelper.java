// Tax base module stand-in: the exchange rate a rule row's rate json ({"exrate": 0.9}) gives;
// zero when it names none.
package kd.taxc.bdtaxr.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import com.alibaba.fastjson.JSON;

import org.apache.commons.lang3.StringUtils;

public class ExrateConvertHelper {
    public static BigDecimal calcExrate(String exrateJson, Date start, Date end) {
        BigDecimal rate = StringUtils.isBlank(exrateJson) ? null : JSON.parseObject(exrateJson).getBigDecimal("exrate");
        return rate == null ? BigDecimal.ZERO : rate;
    }
}
