/*
 * An engine handler for the monthly one-key generation whose validate, exception and execute hooks
 * have empty bodies.
 */
package kd.taxc.tcvvt.business.monthly;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public class MonthlyHandler implements EngineHandler {

    /**
     * Static, so every handler instance exposes this same list.
     */
    private final static List<IEngine> engineList = new ArrayList<IEngine>() {};

    /**
     * Returns the shared list itself, so items added by a caller are seen through every instance.
     */
    public List<IEngine> getEngineList() {
        return engineList;
    }

    @Override
    public void validate(EngineModel engineModel) throws KDBizException {
    }

    @Override
    public void handleException(KDBizException exception, IFormView view, IFormPlugin plugin) {
    }

    @Override
    public void execute(EngineModel engineModel) {

    }
}
