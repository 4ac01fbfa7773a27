// Host stand-in: gives a list its rows: the list entity's rows under the list's filters and order.
// A plug-in may put a subclass in its place to change the rows of each page.
package kd.bos.mvc.list;

import java.util.List;

import host.Meta;
import host.Select;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.orm.query.QFilter;

public class ListDataProvider implements IListDataProvider {
    private String entityName;
    private QFilter[] filters = new QFilter[0];
    private String orderBy;

    /** The host's call: what the list queries. */
    public void setQuery(String entityName, QFilter[] filters, String orderBy) {
        this.entityName = entityName;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public String getEntityName() {
        return entityName;
    }

    public boolean isCustomListDataProvider() {
        return getClass() != ListDataProvider.class;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = Store.get().find(entityName, filters);
        Select.sort(rows, orderBy);
        int end = limit < 0 ? rows.size() : Math.min(rows.size(), start + limit);
        return new DynamicObjectCollection(Meta.entityType(entityName), null, rows.subList(Math.min(start, end), end));
    }
}
