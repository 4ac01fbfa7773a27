// Host stand-in: an open list: its filter panel's values, the rows it shows and the rows selected.
// refresh() asks the list plug-ins' setFilter, then queries the store.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import host.Meta;
import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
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

    /**
     * The model built here ignores both field setters, and its provider only names the entity and
     * always says it is not custom, whatever provider refresh uses; the platform's list model
     * carries the provider and fields the list really uses.
     */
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

    private boolean isDate(String column) {
        DynamicProperty p = Meta.entityType(getEntityId()).getProperty(column);
        return p != null && "date".equals(p.getKind());
    }

    /** A value chosen in the filter of a date field is a date. */
    private Object dated(String column, Object value) {
        return isDate(column) ? Values.toDate(value) : value;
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
        DynamicObject d = Store.get().loadReference(getEntityId(), Long.parseLong(String.valueOf(id)));
        return d == null ? new ListSelectedRow(Long.parseLong(String.valueOf(id))) : row(d);
    }

    /** A row the list holds, with its main org when the entity has one. */
    private ListSelectedRow row(DynamicObject d) {
        ListSelectedRow r = new ListSelectedRow(Long.parseLong(String.valueOf(d.getPkValue())));
        if (d.getDynamicObjectType().getProperty("org") != null) {
            r.setMainOrgId(d.getLong("org.id"));
        }
        return r;
    }

    /** The conditions of the filter panel; a date field's two values are a range from, to. */
    public List<QFilter> searchFilters() {
        List<QFilter> qFilters = new ArrayList<>();
        for (Map.Entry<String, List<Object>> e : filterValues.entrySet()) {
            List<Object> values = new ArrayList<>(e.getValue());
            values.removeIf(v -> v == null || "".equals(v));
            if (values.size() == 2 && isDate(e.getKey())) {
                qFilters.add(new QFilter(e.getKey(), ">=", dated(e.getKey(), values.get(0)))
                    .and(e.getKey(), "<=", dated(e.getKey(), values.get(1))));
            } else if (!values.isEmpty()) {
                qFilters.add(values.size() == 1 ? new QFilter(filterField(e.getKey()), "=", dated(e.getKey(), values.get(0)))
                    : new QFilter(filterField(e.getKey()), "in", values));
            }
        }
        return qFilters;
    }

    public void refresh() {
        List<QFilter> qFilters = searchFilters();
        qFilters.addAll(searchFilters);
        SetFilterEvent event = new SetFilterEvent(qFilters);
        for (AbstractListPlugin plugin : getPlugins(AbstractListPlugin.class)) {
            plugin.setFilter(event);
        }
        FilterParameter fp = new FilterParameter();
        fp.getQFilters().addAll(event.getMergeQFilters());
        fp.getQFilters().addAll(getListFilterParameter().allFilters());
        fp.setOrderBy(event.getOrderBy());
        currentFilter = fp;
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs();
        for (AbstractListPlugin plugin : getPlugins(AbstractListPlugin.class)) {
            plugin.beforeCreateListDataProvider(args);
        }
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.setQuery(getEntityId(), fp.getQFilters().toArray(new QFilter[0]), fp.getOrderBy());
        shownRows.clear();
        List<Object> ids = new ArrayList<>();
        // Every matching row comes back in one call with no paging, so the shown rows and the
        // emitted ids cover the whole result, while the platform's list loads one page at a time.
        List<DynamicObject> rows = provider.getData(0, -1);
        for (DynamicObject d : rows) {
            shownRows.add(row(d));
            ids.add(d.getPkValue());
        }
        Host.emit("list", getFormId(), "rows", ids);
        if (meta().containsKey("listColumns")) {
            Host.emit("listData", getFormId(), "rows", packageData(rows));
        }
    }

    /** The cells of the metadata's "listColumns" as shown: each passes packageData on the list plug-ins. */
    private List<Map<String, Object>> packageData(List<DynamicObject> rows) {
        List<Map<String, Object>> shown = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, Object> cells = new LinkedHashMap<>();
            cells.put("id", row.getPkValue());
            for (Object key : meta().getJSONArray("listColumns")) {
                Object v = row.get(String.valueOf(key));
                PackageDataEvent e = new PackageDataEvent(new AbstractColumnDesc(String.valueOf(key)), row,
                    v instanceof DynamicObject ? ((DynamicObject)v).getPkValue() : Host.plain(v));
                for (AbstractListPlugin plugin : getPlugins(AbstractListPlugin.class)) {
                    plugin.packageData(e);
                }
                cells.put(String.valueOf(key), e.getFormatValue());
            }
            shown.add(cells);
        }
        return shown;
    }
}
