// Host stand-in: the grid of a list ("billlistap"): its shown and selected rows and filters.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private IListView list() {
        return (IListView)getView();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return list().getCurrentListAllRowCollection();
    }

    public List<String> getListFields() {
        return new ArrayList<>();
    }

    /** The filters and order the list shows its rows with. */
    public FilterParameter generalFilterParameter() {
        return ((kd.bos.mvc.list.ListView)getView()).currentFilterParameter();
    }

    /** The main orgs chosen in the list's org filter. */
    public List<Long> getSelectedMainOrgIds() {
        List<Long> ids = new ArrayList<>();
        List<Object> values = list().getControlFilters().getFilter("org.id");
        if (values != null) {
            for (Object v : values) {
                ids.add(Long.valueOf(String.valueOf(v)));
            }
        }
        return ids;
    }

    public void refresh() {
        list().refresh();
    }

    public void refreshData() {
        list().refresh();
    }

    public void setFilter(QFilter filter) {
        ((kd.bos.mvc.list.ListView)getView()).getListFilterParameter().setFilter(filter);
    }
}
