// Tax base module stand-in: the declaration page's formulas; a cancelled edit is recorded.
package kd.taxc.bdtaxr.common.formula.biz;

import host.Host;
import kd.bos.form.IPageCache;

public class FormulaService {
    public static void cancel(IPageCache pageCache) {
        Host.emit("formulaCancel", true);
    }
}
