// Host stand-in: a list's filter panel is being set up; plug-ins set its default values.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitArgs(List<FilterColumn> commonFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public kd.bos.form.control.events.FilterContainerInitEvent getFilterContainerInitEvent() {
        return new kd.bos.form.control.events.FilterContainerInitEvent(commonFilterColumns);
    }

    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn c : commonFilterColumns) {
            if (c.getFieldName().equals(fieldName)) {
                return c;
            }
        }
        return null;
    }
}
