// Host stand-in: the values chosen in a list's filters, by field ("org.id").
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, ControlFilter> filters = new LinkedHashMap<>();

    public Map<String, ControlFilter> getFilters() {
        return filters;
    }

    public List<Object> getFilter(String fieldName) {
        ControlFilter f = filters.get(fieldName);
        return f == null ? null : f.getValue();
    }

    public void setFilter(String fieldName, List<Object> values) {
        ControlFilter f = new ControlFilter();
        f.getValue().addAll(values);
        filters.put(fieldName, f);
    }
}
