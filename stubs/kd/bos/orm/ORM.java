// Host stand-in: the host's object-relational access; queries run on the in-memory store.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** Gives a new row its id before it is saved. */
    public void setPrimaryKey(kd.bos.dataentity.entity.DynamicObject obj) {
        obj.set("id", host.Store.get().newId());
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.query(entityName, selectFields, filters, orderBy);
    }
}
