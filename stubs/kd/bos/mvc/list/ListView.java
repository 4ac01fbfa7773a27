// Host stand-in: an open list: its filter panel's values, the rows it shows and the rows selected.
// refresh() asks the list plug-ins' setFilter, then queries the store.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import host.Meta;
import host.Select;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final Map<String, List<Object>> filterValues = new LinkedHashMap<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final ListSelectedRowCollection shownRows = new ListSelectedRowCollection();
    private FilterParameter currentFilter = new FilterParameter();
    private final List<QFilter> searchFilters = new ArrayList<>();

    public ListView(ListShowParameter showParameter) {
        super(showParameter, Meta.entityOf(showParameter.getBillFormId()));
    }

    public String getBillFormId() {
        return ((ListShowParameter)getFormShowParameter()).getBillFormId();
    }

    public ListFilterParameter getListFilterParameter() {
        return ((ListShowParameter)getFormShowParameter()).getListFilterParameter();
    }

    public Map<String, List<Object>> getFilterValues() {
        return filterValues;
    }

    /** Filters of the last search that the filter panel's values do not hold (ranges, scheme filters). */
    public List<QFilter> getSearchFilters() {
        return searchFilters;
    }

    @Override
    protected Control newControl(String key) {
        return "billlistap".equals(key) ? new BillList() : super.newControl(key);
    }

    public IListModel getListModel() {
        String entity = getEntityId();
        return new IListModel() {
            public void setNeedKeyFields(boolean need) {
            }

            public void setListFields(List<String> fields) {
            }

            public IListDataProvider getProvider() {
                return new IListDataProvider() {
                    public String getEntityName() {
                        return entity;
                    }

                    public boolean isCustomListDataProvider() {
                        return false;
                    }
                };
            }
        };
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return shownRows;
    }

    /** The values chosen in the filter panel; a reference's filter is kept under "field.id". */
    public ControlFilters getControlFilters() {
        ControlFilters filters = new ControlFilters();
        for (Map.Entry<String, List<Object>> e : filterValues.entrySet()) {
            filters.setFilter(filterField(e.getKey()), e.getValue());
        }
        return filters;
    }

    private String filterField(String column) {
        String head = column.contains(".") ? column.substring(0, column.indexOf('.')) : column;
        DynamicProperty p = Meta.entityType(getEntityId()).getProperty(head);
        return p != null && p.isRef() ? head + ".id" : column;
    }

    public FilterParameter currentFilterParameter() {
        return currentFilter;
    }

    public void select(List<Object> ids) {
        selectedRows.clear();
        for (Object id : ids) {
            selectedRows.add(row(id));
        }
    }

    private ListSelectedRow row(Object id) {
        ListSelectedRow r = new ListSelectedRow(id);
        DynamicObject d = Store.get().loadReference(getEntityId(), Long.parseLong(String.valueOf(id)));
        if (d != null && d.getDynamicObjectType().getProperty("org") != null) {
            r.setMainOrgId(d.getLong("org.id"));
        }
        return r;
    }

    public void refresh() {
        List<QFilter> qFilters = new ArrayList<>();
        for (Map.Entry<String, List<Object>> e : filterValues.entrySet()) {
            if (!e.getValue().isEmpty()) {
                qFilters.add(e.getValue().size() == 1 ? new QFilter(filterField(e.getKey()), "=", e.getValue().get(0))
                    : new QFilter(filterField(e.getKey()), "in", e.getValue()));
            }
        }
        qFilters.addAll(searchFilters);
        SetFilterEvent event = new SetFilterEvent(qFilters);
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin)plugin).setFilter(event);
            }
        }
        FilterParameter fp = new FilterParameter();
        fp.getQFilters().addAll(event.getMergeQFilters());
        fp.getQFilters().addAll(getListFilterParameter().allFilters());
        fp.setOrderBy(event.getOrderBy());
        currentFilter = fp;
        List<DynamicObject> rows = Store.get().find(getEntityId(), fp.getQFilters().toArray(new QFilter[0]));
        Select.sort(rows, fp.getOrderBy());
        shownRows.clear();
        List<Object> ids = new ArrayList<>();
        for (DynamicObject d : rows) {
            shownRows.add(row(d.getPkValue()));
            ids.add(d.getPkValue());
        }
        Host.emit("list", getFormId(), "rows", ids);
    }
}
