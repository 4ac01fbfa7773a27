// Host stand-in: builds the show parameter of a list opened to pick rows.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean multiSelect) {
        return createShowListForm(formId, multiSelect, 0, false);
    }

    public static ListShowParameter createShowListForm(String formId, boolean multiSelect, int f7Style,
        boolean showUsed) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(formId);
        p.setBillFormId(formId);
        p.setLookUp(true);
        p.setMultiSelect(multiSelect);
        return p;
    }
}
