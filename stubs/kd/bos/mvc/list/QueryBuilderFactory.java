// Host stand-in: makes a list's query builder from its data provider.
package kd.bos.mvc.list;

import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;

public class QueryBuilderFactory {
    public static QueryBuilder createQueryBuilder(IListDataProvider provider, int start, int limit, boolean custom) {
        QueryBuilder qb = new QueryBuilder();
        qb.setEntityName(provider.getEntityName());
        return qb;
    }
}
