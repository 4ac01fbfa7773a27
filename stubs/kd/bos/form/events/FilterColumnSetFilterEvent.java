// Host stand-in: a common filter's values were chosen in a list's filter panel.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterColumnSetFilterEvent extends SetFilterEvent {
    private final Map<String, List<Object>> commonFilterValues;

    public FilterColumnSetFilterEvent(List<QFilter> qFilters, Map<String, List<Object>> commonFilterValues) {
        super(qFilters);
        this.commonFilterValues = commonFilterValues;
    }

    public Object getCommonFilterValue(String fieldName) {
        return commonFilterValues.get(fieldName);
    }
}
