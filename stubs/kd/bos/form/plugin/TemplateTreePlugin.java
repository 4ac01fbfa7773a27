// Host stand-in: the base of a tree list template's plug-in; refreshNode comes as a tree node loads.
package kd.bos.form.plugin;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;

public abstract class TemplateTreePlugin extends AbstractTreeListPlugin {
    public void refreshNode(RefreshNodeEvent e) {
    }
}
