// Host stand-in: a combo field's edit control.
package kd.bos.form.field;

import host.Host;
import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    public void setMustInput(Boolean mustInput) {
        Host.emit("mustInput", mustInput, "keys", new String[] {getKey()}, "form", getView().getFormId());
    }
}
