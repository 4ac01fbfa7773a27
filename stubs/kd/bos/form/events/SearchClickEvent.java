// Host stand-in: the conditions of a search in a list's filter panel, by field.
package kd.bos.form.events;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class SearchClickEvent {
    private final List<QFilter> filters;

    public SearchClickEvent(List<QFilter> filters) {
        this.filters = filters;
    }

    /** The condition on a field, or null when the search has none. */
    public QFilter getQFilter(String fieldName) {
        for (QFilter f : filters) {
            if (fieldName.equals(f.getProperty())) {
                return f;
            }
        }
        return null;
    }
}
