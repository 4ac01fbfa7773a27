// Tax base module stand-in: the one-key generation of a declaration type (drafts and engines
// can't be had here): records what it is asked to do.
package kd.taxc.bdtaxr.common.onekeygenerate;

import host.Host;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public class EngineHandlerFactory {
    public static EngineHandler createHandler(String templateType) {
        return new EngineHandler() {
            public void validate(EngineModel model) {
            }

            public void execute(EngineModel model) {
                Host.emit("oneKeyGenerate", templateType, "org", model.getOrgId(), "from", model.getSkssqq(), "to",
                    model.getSkssqz());
            }

            public void handleException(KDBizException exception, IFormView view, IFormPlugin plugin) {
                view.showErrorNotification(exception.getMessage());
            }
        };
    }
}
