// Host stand-in: the plug-ins of an open form.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugins;

    public FormViewPluginProxy(List<? extends IFormPlugin> plugins) {
        this.plugins = new ArrayList<>(plugins);
    }

    public List<IFormPlugin> getPlugIns() {
        return plugins;
    }
}
