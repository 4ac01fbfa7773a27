// Host stand-in: the search of a list's filter panel: the values chosen ("customfilter" or
// "schemefilter" -> rows of "FieldName" and "Value") and the filters made of them.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;

public class SearchClickEvent {
    private final Map<String, List<Map<String, List<Object>>>> filterValues;
    private final FilterParameter filterParameter;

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
}
