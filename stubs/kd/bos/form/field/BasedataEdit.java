// Host stand-in: a reference field's edit control with its picker (F7).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public List<AfterF7SelectListener> getAfterF7SelectListeners() {
        return afterF7SelectListeners;
    }

    /** The field of the form's entity that the control edits. */
    public IDataEntityProperty getProperty() {
        return getView().getModel().getDataEntityType().getProperty(getKey());
    }

    /**
     * In this stub must-input is only reported through Host.emit with the control's key and form
     * id, and nothing is kept or enforced, unlike the platform control, which marks the field as
     * required.
     */
    public void setMustInput(Boolean mustInput) {
        Host.emit("mustInput", mustInput, "keys", new String[] {getKey()}, "form", getView().getFormId());
    }
}
