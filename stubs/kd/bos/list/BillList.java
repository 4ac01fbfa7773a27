// Host stand-in: the grid of a list ("billlistap"): its shown and selected rows and filters.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    /** The rows selected in a list embedded in a form that is not itself a list. */
    private final ListSelectedRowCollection embeddedSelected = new ListSelectedRowCollection();

    private IListView list() {
        return (IListView)getView();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return getView() instanceof IListView ? list().getSelectedRows() : embeddedSelected;
    }

    public void putSelectedRows(ListSelectedRowCollection rows) {
        getSelectedRows().clear();
        getSelectedRows().addAll(rows);
        host.Host.emit("listSelected", rows.getPrimaryKeyValues(), "list", getKey(), "form", getView().getFormId());
    }

    public void setCustomProperties(String key, int row, java.util.Map<String, Object> properties) {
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

    /** The row whose link was clicked last. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = list().getSelectedRows();
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    public void setFilter(QFilter filter) {
        if (!(getView() instanceof IListView)) {
            host.Host.emit("listFilter", String.valueOf(filter), "list", getKey(), "form", getView().getFormId());
            return;
        }
        ((kd.bos.mvc.list.ListView)getView()).getListFilterParameter().setFilter(filter);
    }
}
