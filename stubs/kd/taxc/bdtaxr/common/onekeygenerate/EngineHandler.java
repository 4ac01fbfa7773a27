// Tax base module stand-in: a declaration type's one-key generation.
package kd.taxc.bdtaxr.common.onekeygenerate;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public interface EngineHandler {
    void validate(EngineModel engineModel) throws KDBizException;

    void execute(EngineModel engineModel);

    void handleException(KDBizException exception, IFormView view, IFormPlugin plugin);
}
