// Host stand-in: a list with a tree: the tree shows the entity's rows that meet the tree model's
// filters, the filters the plug-ins add as the tree loads and the picker's tree filters. The tree
// model's filters hold for the one load they are set for; the plug-ins set them again for the next.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import host.Select;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;

public class TreeListView extends ListView implements ITreeListView {
    private final TreeListModel treeModel = new TreeListModel();
    private boolean treeLoaded;

    public TreeListView(ListShowParameter showParameter) {
        super(showParameter);
    }

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    public TreeView getTreeView() {
        return getControl("treeview");
    }

    @Override
    protected Control newControl(String key) {
        return "treeview".equals(key) ? new TreeView() : super.newControl(key);
    }

    public void focusRootNode() {
        treeModel.setCurrentNodeId(treeModel.getRoot().getId());
    }

    public void refreshTreeNode(Object nodeId) {
        refreshTreeView();
    }

    /** Loads the tree and shows its rows. */
    public void refreshTreeView() {
        treeLoaded = true;
        RefreshNodeEvent refresh = new RefreshNodeEvent(treeModel, treeModel.getRoot().getId());
        BuildTreeListFilterEvent build = new BuildTreeListFilterEvent(this);
        for (AbstractFormPlugin p : getPlugins()) {
            if (p instanceof TemplateTreePlugin) {
                ((TemplateTreePlugin)p).refreshNode(refresh);
            }
            if (p instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin)p).buildTreeListFilter(build);
            }
        }
        List<QFilter> filters = new ArrayList<>(treeModel.getTreeFilter());
        filters.addAll(build.getFilters());
        filters.addAll(((ListShowParameter)getFormShowParameter()).getTreeFilterParameter().getQFilters());
        treeModel.getTreeFilter().clear();
        List<DynamicObject> rows = Store.get().find(getEntityId(), filters.toArray(new QFilter[0]));
        Object order = treeModel.getQueryParas().get("order");
        Select.sort(rows, order == null ? "number" : String.valueOf(order));
        List<Object> ids = new ArrayList<>();
        for (DynamicObject d : rows) {
            ids.add(d.getPkValue());
        }
        Host.emit("tree", getFormId(), "rows", ids);
    }

    /** The tree loads with the list's first rows. */
    @Override
    public void refresh() {
        if (!treeLoaded) {
            refreshTreeView();
        }
        super.refresh();
    }
}
