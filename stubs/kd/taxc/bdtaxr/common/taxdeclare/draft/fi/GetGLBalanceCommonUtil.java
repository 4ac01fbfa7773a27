// Tax base module stand-in: an org's chart of accounts for rule conditions; conditions stay as
// they are.
package kd.taxc.bdtaxr.common.taxdeclare.draft.fi;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.vo.BdAccountVO;

public class GetGLBalanceCommonUtil {
    public static Map<String, BdAccountVO> create(Long orgId) {
        return new HashMap<>();
    }

    public static QFilter parseQFilter(Long orgId, String entityName, QFilter filter, Map<String, BdAccountVO> accounts) {
        return filter;
    }
}
