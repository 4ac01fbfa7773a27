// Host stand-in: the user searched in a list's filter panel.
package kd.bos.form.events;

import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs {
    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent) {
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    /** The search's filter on a field, or null. */
    public QFilter getQFilter(String fieldName) {
        for (QFilter f : searchClickEvent.getFilterParameter().getQFilters()) {
            if (fieldName.equals(f.getProperty())) {
                return f;
            }
        }
        return null;
    }
}
