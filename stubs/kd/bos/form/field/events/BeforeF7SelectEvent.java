// Host stand-in: a picker (F7) is about to open for a field; its show parameter carries the
// list and tree filters a listener sets.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final IDataEntityProperty property;
    private final FormShowParameter formShowParameter;
    private final int row;
    private boolean cancel;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, FormShowParameter formShowParameter,
        int row) {
        super(source);
        this.property = property;
        this.formShowParameter = formShowParameter;
        this.row = row;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /** Adds a filter to the rows the picker offers. */
    public void addCustomQFilter(kd.bos.orm.query.QFilter filter) {
        ((kd.bos.list.ListShowParameter)formShowParameter).getListFilterParameter().getQFilters().add(filter);
    }

    public int getRow() {
        return row;
    }

    /** Filters a listener adds to the picker's list. */
    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
