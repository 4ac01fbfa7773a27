// Host stand-in: the search of a list's filter panel: the values chosen ("customfilter" or
// "schemefilter" -> rows of "FieldName" and "Value") and the filters made of them.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class SearchClickEvent {
    private final Map<String, List<Map<String, List<Object>>>> filterValues;
    private final FilterParameter filterParameter;

    /** A search given by its filters alone. */
    public SearchClickEvent(List<QFilter> filters) {
        this(new java.util.HashMap<>(), new FilterParameter());
        filterParameter.getQFilters().addAll(filters);
    }

    public SearchClickEvent(Map<String, List<Map<String, List<Object>>>> filterValues, FilterParameter filterParameter) {
        this.filterValues = filterValues;
        this.filterParameter = filterParameter;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    /** The condition on a field, or null when the search has none. */
    public QFilter getQFilter(String fieldName) {
        for (QFilter f : filterParameter.getQFilters()) {
            if (fieldName.equals(f.getProperty())) {
                return f;
            }
        }
        return null;
    }
}
