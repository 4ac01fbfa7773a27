// Host stand-in: builds the parameter that opens an entity's list for picking rows.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(formId);
        p.setBillFormId(formId);
        p.setLookUp(true);
        p.setMultiSelect(isMultiSelect);
        return p;
    }
}
