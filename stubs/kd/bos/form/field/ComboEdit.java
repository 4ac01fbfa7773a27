// Host stand-in: the control of a combo field; the options and must-input a plug-in sets are shown.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    public void setMustInput(Boolean mustInput) {
        Host.emit("mustInput", mustInput, "keys", new String[] {getKey()}, "form", getView().getFormId());
    }

    public void setComboItems(List<ComboItem> items) {
        List<String> values = new ArrayList<>();
        for (ComboItem item : items) {
            values.add(item.getValue());
        }
        Host.emit("comboItems", getKey(), "values", values, "form", getView().getFormId());
    }
}
