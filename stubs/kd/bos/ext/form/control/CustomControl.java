// Host stand-in: a custom control: the data a plug-in sends it is shown; its events come back as
// customEvent (the runner's "custom").
package kd.bos.ext.form.control;

import host.Host;
import kd.bos.form.control.Control;

public class CustomControl extends Control {
    public void setData(Object data) {
        Host.emit("customData", getKey(), "data", data, "form", getView().getFormId());
    }
}
