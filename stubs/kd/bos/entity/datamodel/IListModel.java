// Host stand-in: the model of a list.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.list.IListDataProvider;

public interface IListModel {
    void setNeedKeyFields(boolean need);

    void setListFields(List<String> fields);

    IListDataProvider getProvider();
}
