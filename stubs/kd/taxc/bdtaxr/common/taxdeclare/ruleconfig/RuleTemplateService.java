// Tax base module stand-in: the rule configuration that filters a rule row's pickers. Not to be
// had here: the call is recorded and no filter is set.
package kd.taxc.bdtaxr.common.taxdeclare.ruleconfig;

import host.Host;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;

public class RuleTemplateService {
    public static void setRuleConfig(BeforeF7SelectEvent evt, IDataModel model, IFormView view) {
        Host.emit("ruleConfig", evt.getProperty().getName(), "form", view.getFormId());
    }
}
