// Host stand-in: the base of a list plug-in, with the list's filter and bill events.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public ControlFilters getControlFilters() {
        return ((IListView)getView()).getControlFilters();
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        return ((IListView)getView()).getSelectedRows();
    }

    /** The row that holds the focus: the last row selected. */
    public Object getFocusRowPkId() {
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(rows.size() - 1).getPrimaryKeyValue();
    }

    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void billClosedCallBack(BillClosedCallBackEvent e) {
    }

    public void packageData(PackageDataEvent e) {
    }
}
