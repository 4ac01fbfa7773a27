// Host stand-in: a form plug-in as the host creates it.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public interface IFormPlugin {
    void setView(IFormView view);

    IFormView getView();

    default String getPluginName() {
        return getClass().getName();
    }
}
