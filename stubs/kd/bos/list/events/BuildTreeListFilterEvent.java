// Host stand-in: a tree list builds the filter of its tree; plug-ins add filters.
package kd.bos.list.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BuildTreeListFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final List<QFilter> filters = new ArrayList<>();

    public BuildTreeListFilterEvent(Object source) {
        super(source);
    }

    public List<QFilter> getFilters() {
        return filters;
    }
}
