// Tax base module stand-in: opens a form or a bill list with custom params.
package kd.taxc.bdtaxr.common.util.showpage;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;

public class PageShowCommon {
    public static void showForm(ShowType showType, String formId, IFormView view, Map<String, Object> params, IFormPlugin plugin) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(params);
        view.showForm(p);
    }

    public static void showBillList(ShowType showType, String formId, IFormView view, Map<String, Object> params) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(formId);
        p.setCustomParams(params);
        view.showForm(p);
    }
}
