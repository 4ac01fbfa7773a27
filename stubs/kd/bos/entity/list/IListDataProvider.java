// Host stand-in: what gives a list its rows.
package kd.bos.entity.list;

public interface IListDataProvider {
    String getEntityName();

    boolean isCustomListDataProvider();
}
