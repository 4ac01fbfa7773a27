// Tax base module stand-in: the data of a declaration sheet's dynamic list (rows of cell -> value);
// the sheet's metadata names it ("dataPlugin").
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public abstract class AbstractDynamicListBasePlugin {
    public abstract List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo);
}
