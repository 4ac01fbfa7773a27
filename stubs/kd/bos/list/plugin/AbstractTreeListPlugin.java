// Host stand-in: the base of a tree list's plug-in: the list's events and the tree's.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    public ITreeListView getTreeListView() {
        return (ITreeListView)getView();
    }

    public ITreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }
}
