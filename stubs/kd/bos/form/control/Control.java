// Host stand-in: a control of a form, by its key.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;

public class Control {
    private String key;
    private IFormView view;
    private final List<Object> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(Object listener) {
        clickListeners.add(listener);
    }

    public List<Object> getClickListeners() {
        return clickListeners;
    }
}
