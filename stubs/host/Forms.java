// Host stand-in: opens forms and lists from their metadata, creates the plug-ins the metadata
// names and calls their opening events (a plug-in may refuse the opening in preOpenForm); shows and
// closes child forms with their callbacks.
package host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.mvc.list.TreeListView;

/**
 * Keeps every opened view under its page id, plus a list of those not embedded in a container,
 * whose last member is the active form. open takes the app and view kind from metadata, loads the
 * bill row when a pk is given, and creates the plug-ins listed under plugins, listPlugins or
 * lookupPlugins. Each event then runs over all plug-ins in turn: preOpenForm, initialize,
 * registerListener, loadData for lists and loaded bills, then filter set-up, afterCreateNewData or
 * afterLoadData, beforeBindData and afterBindData. A form refused in preOpenForm is never
 * registered. close removes a view from the open list only, so view and lastOf still find it.
 */
public final class Forms {
    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    private static final List<FormView> OPEN = new ArrayList<>();
    private static int pages;

    private Forms() {
    }

    public static synchronized void reset() {
        VIEWS.clear();
        OPEN.clear();
        pages = 0;
    }

    /** A page id for a form about to open; the host gives one when the show parameter is made. */
    public static synchronized String newPageId() {
        return "page" + (++pages);
    }

    /** The last open form with this id, embedded pages included. */
    public static FormView lastOf(String formId) {
        FormView last = null;
        for (FormView v : VIEWS.values()) {
            if (v.getFormId().equals(formId)) {
                last = v;
            }
        }
        return last;
    }

    public static FormView view(String pageId) {
        return VIEWS.get(pageId);
    }

    /** The form the user works in: the last one opened and not yet closed. */
    public static FormView active() {
        return OPEN.isEmpty() ? null : OPEN.get(OPEN.size() - 1);
    }

    /** Opens a form as the host does: a list for a ListShowParameter, else a bill or dialog. */
    public static FormView open(FormShowParameter param, FormView parent) {
        param.getPageId(); // given now unless the opener asked for it already
        if (param.getAppId() == null) {
            param.setAppId(Meta.form(param.getFormId()).getString("app"));
        }
        FormView view;
        if (param instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter)param;
            if (lp.getBillFormId() == null) {
                lp.setBillFormId(param.getFormId());
            }
            view = Meta.form(param.getFormId()).getBooleanValue("treeList") ? new TreeListView(lp) : new ListView(lp);
        } else {
            view = new FormView(param, Meta.entityOf(param.getFormId()));
        }
        view.setParentView(parent);
        FormModel model = new FormModel(view, Meta.entityType(view.getEntityId()));
        view.setModel(model);
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter)param).getPkId() : null;
        if (pk != null) {
            DynamicObject row = Store.get().loadReference(view.getEntityId(), Long.parseLong(String.valueOf(pk)));
            if (row != null) {
                model.setDataEntity(row);
            }
        }
        JSONObject meta = Meta.form(param.getFormId());
        String pluginKey = view instanceof ListView ? "listPlugins" : "plugins";
        if (param instanceof ListShowParameter && ((ListShowParameter)param).isLookUp() && meta.containsKey("lookupPlugins")) {
            pluginKey = "lookupPlugins";
        }
        for (String className : names(meta.getJSONArray(pluginKey))) {
            AbstractFormPlugin plugin = (AbstractFormPlugin)newInstance(className);
            plugin.setView(view);
            view.getPlugins().add(plugin);
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(param);
        for (AbstractFormPlugin p : view.getPlugins()) {
            p.preOpenForm(preOpen);
        }
        if (preOpen.isCancel()) {
            Host.emit("openRefused", param.getFormId(), "message", preOpen.getCancelMessage());
            return null;
        }
        VIEWS.put(param.getPageId(), view);
        if (param.getOpenStyle().getShowType() != kd.bos.form.ShowType.InContainer) {
            OPEN.add(view);
        }
        Host.emit("opened", param.getFormId(), "kind", view instanceof ListView ? "list" : "form", "params",
            param.getCustomParams());
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin p : view.getPlugins()) {
            p.initialize();
        }
        for (AbstractFormPlugin p : view.getPlugins()) {
            p.registerListener(e);
        }
        if (view instanceof ListView || pk != null) {
            LoadDataEventArgs load = new LoadDataEventArgs(view);
            for (AbstractFormPlugin p : view.getPlugins()) {
                p.loadData(load);
            }
        }
        if (view instanceof ListView) {
            initFilters((ListView)view, meta);
        } else if (pk == null) {
            for (AbstractFormPlugin p : view.getPlugins()) {
                p.afterCreateNewData(e);
            }
        } else {
            for (AbstractFormPlugin p : view.getPlugins()) {
                p.afterLoadData(e);
            }
        }
        for (AbstractFormPlugin p : view.getPlugins()) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : view.getPlugins()) {
            p.afterBindData(e);
        }
        if (view instanceof ListView) {
            ((ListView)view).refresh();
        }
        return view;
    }

    private static void initFilters(ListView view, JSONObject meta) {
        List<FilterColumn> columns = new ArrayList<>();
        for (String name : names(meta.getJSONArray("listFilters"))) {
            DynamicProperty p = Meta.entityType(view.getEntityId()).getProperty(name.split("\\.")[0]);
            CommonFilterColumn column = p != null && p.isRef() ? new CommonBaseDataFilterColumn(name) : new CommonFilterColumn(name);
            column.setComboItems(comboItems(view.getEntityId(), name));
            columns.add(column);
        }
        JSONObject defaults = meta.getJSONObject("listFilterDefaults");
        for (FilterColumn c : defaults == null || ((ListShowParameter)view.getFormShowParameter()).isLookUp() ? new ArrayList<FilterColumn>() : columns) {
            Object d = defaults.get(c.getFieldName());
            if (d != null) {
                c.setDefaultValue(String.valueOf("currentOrg".equals(d) ? Host.orgId() : d));
            }
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(columns);
        for (AbstractListPlugin p : view.getPlugins(AbstractListPlugin.class)) {
            p.filterContainerInit(args);
        }
        for (FilterColumn c : columns) {
            if (!c.getDefaultValues().isEmpty()) {
                view.getFilterValues().put(c.getFieldName(), new ArrayList<>(c.getDefaultValues()));
            }
        }
    }

    /** The options of a filter on a reference's field ("jt_mc.groupname"): the referenced rows, by id. */
    private static List<ComboItem> comboItems(String entity, String name) {
        List<ComboItem> items = new ArrayList<>();
        int dot = name.indexOf('.');
        DynamicProperty p = dot < 0 ? null : Meta.entityType(entity).getProperty(name.substring(0, dot));
        if (p != null && p.isRef()) {
            for (DynamicObject row : Store.get().find(p.getRefEntity(), new QFilter[0])) {
                items.add(new ComboItem(new LocaleString(row.getString(name.substring(dot + 1))), String.valueOf(row.getPkValue())));
            }
        }
        return items;
    }

    /** A form asks the host to show another: recorded, and opened when its metadata is here. */
    public static void show(FormView parent, FormShowParameter param) {
        Host.emit("showForm", param.getFormId(), "params", param.getCustomParams(), "from", parent.getFormId());
        if (Meta.exists(param.getFormId())) {
            open(param, parent);
        }
    }

    /** Closes a form and calls back the plug-in that opened it with the data it returned. */
    public static void close(FormView view) {
        OPEN.remove(view);
        Host.emit("closed", view.getFormId(), "returnData", view.getReturnData());
        callBack(view.getParentView(), view.getFormShowParameter().getCloseCallBack(), view.getReturnData());
        if (view.getParentView() instanceof ListView && view.getFormShowParameter() instanceof BillShowParameter) {
            for (AbstractListPlugin p : ((ListView)view.getParentView()).getPlugins(AbstractListPlugin.class)) {
                p.billClosedCallBack(new BillClosedCallBackEvent(view.getParentView()));
            }
        }
    }

    /** Calls back the plug-in of the parent form that a close callback names. */
    public static void callBack(IFormView parent, CloseCallBack cb, Object returnData) {
        if (cb == null || !(parent instanceof FormView)) {
            return;
        }
        ClosedCallBackEvent event = new ClosedCallBackEvent(parent, cb.getActionId(), returnData);
        for (AbstractFormPlugin p : ((FormView)parent).getPlugins()) {
            if (p == cb.getPlugin() || p.getClass().getName().equals(cb.getClassName())) {
                p.closedCallBack(event);
            }
        }
    }

    public static List<String> names(JSONArray array) {
        List<String> names = new ArrayList<>();
        if (array != null) {
            for (Object o : array) {
                names.add(String.valueOf(o));
            }
        }
        return names;
    }

    static Class<?> newClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no class " + className, e);
        }
    }

    static Object newInstance(String className) {
        try {
            return newClass(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }
}
