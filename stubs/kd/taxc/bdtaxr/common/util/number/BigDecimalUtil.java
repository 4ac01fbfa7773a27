// Tax base module stand-in: arithmetic on values that may be numbers, texts or null (null as 0).
package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;

import host.Values;

public class BigDecimalUtil {
    public static BigDecimal subtractObject(Object a, Object b) {
        BigDecimal x = a == null ? BigDecimal.ZERO : Values.toDecimal(a);
        return x.subtract(b == null ? BigDecimal.ZERO : Values.toDecimal(b));
    }
}
