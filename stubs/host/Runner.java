// The example that does the host's part: reads a JSON script, seeds the store, opens a form by its
// id, replays the user's actions and prints, as JSON lines, what the host would show.
//
//   {"user": 1, "org": 100, "permOrgs": [100, 200], "appParams": {"tcvvt": {"jtmc": {"100": 5}}},
//    "data": {"bos_org": [{"id": 100, "number": "A01", "name": "Org A"}]} | "examples/x-data.json",
//    "sql": ["insert into t_tcvvt_voucher (fid, fkjqj) values (1, '1')"],
//    "open": {"form": "tcvvt_clique_accountset", "kind": "bill" | "list" | "form", "params": {}, "pkId": 1},
//    "do": [{"set": "org", "value": 100}, {"f7": "taxorg"}, {"filterF7": "org.name"}, {"click": "btnok"},
//           {"item": "tbmain", "opKey": "save"}, {"task": "a.TaskClass", "params": {}},
//           {"op": "save"}, {"answer": "Yes"}, {"select": [1, 2]}, {"filter": {"org.name": [100]}},
//           {"treeSelect": {"tree": "tree_left", "ids": ["100"]}}, {"treeClick": {"tree": "tree_right", "id": "100"}},
//           {"hyperlink": 5, "field": "name"}, {"upgrade": "a.UpgradeServiceClass"}, {"focus": "entryentity", "row": 1},
//           {"closeChild": {"returnData": {}}}, {"import": [{"nd_dm": "2023"}], "options": {}},
//           {"search": {"org.id": [100], "year": ["2023-01-01", "2024-01-01"]}, "scheme": false},
//           {"cell": "a#1#b", "value": "3"} and {"cellClick": "a#1#b", "params": {}} (a cell of the last declaration
//            page bdtaxr_declare changed or clicked), {"f7": "org", "pick": 100} (then the rows picked),
//           {"sheet": "a_sheet", "params": {"orgId": "100", "startDate": "2024-04-01", "endDate": "2024-04-30",
//            "extendParams": {}}} (the sheet's data),
//           {"call": "a.Class#method", "args": [...]} (a service called as the code calls it; null for a RequestContext;
//            an instance method on a new instance),
//           {"custom": "customcontrolap", "event": "click", "args": {}} (a custom control's event),
// An action with "in": "form_id" acts on the last page of that form (e.g. one embedded in a container).
// A picking list closed with "returnData": [ids] hands back those rows as selected.
// A search's two dates give the range [from, to); "scheme": true sends the values as a filter scheme's.
// An error of the host (KDException, a business error KDBizException among them) out of a plug-in's
// event is shown as the host shows it: an error.
package host;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.io.FileUtils;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SearchClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.formplugin.declare.TaxDeclarePlugin;

public final class Runner {
    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        Host.printTo(System.out);
        run(JSON.parseObject(FileUtils.readFileToString(new File(args[0]), StandardCharsets.UTF_8)));
        System.exit(0);
    }

    /** Runs a script and returns what the host showed. */
    public static List<JSONObject> run(JSONObject script) {
        List<Long> perm = null;
        if (script.getJSONArray("permOrgs") != null) {
            perm = script.getJSONArray("permOrgs").toJavaList(Long.class);
        }
        Host.reset(script.getLongValue("user") == 0 ? 1L : script.getLongValue("user"), script.getLongValue("org"), perm);
        Host.setAppParams(script.getJSONObject("appParams"));
        JSONObject data = script.get("data") instanceof String ? readData(script.getString("data")) : script.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                for (Object row : data.getJSONArray(entity)) {
                    Store.get().seed(entity, ((JSONObject)row).getInnerMap());
                }
            }
        }
        JSONArray sql = script.getJSONArray("sql");
        if (sql != null) {
            for (Object statement : sql) {
                Sql.seed(String.valueOf(statement));
            }
        }
        JSONObject open = script.getJSONObject("open");
        if (open != null) {
            Forms.open(showParameter(open), null);
        }
        JSONArray actions = script.getJSONArray("do");
        if (actions != null) {
            for (Object a : actions) {
                Host.emit("do", a);
                try {
                    act((JSONObject)a);
                } catch (KDException e) {
                    Host.emit("error", e.getMessage(), "form", Forms.active() == null ? null : Forms.active().getFormId());
                }
            }
        }
        return new ArrayList<>(Host.output());
    }

    /** "data": "examples/x-data.json" reads the rows from that file. */
    private static JSONObject readData(String path) {
        try {
            return JSON.parseObject(FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("cannot read " + path, e);
        }
    }

    private static FormShowParameter showParameter(JSONObject open) {
        String kind = open.getString("kind");
        FormShowParameter p;
        if ("list".equals(kind)) {
            p = new ListShowParameter();
        } else {
            BillShowParameter b = new BillShowParameter();
            b.setPkId(open.get("pkId"));
            p = b;
        }
        p.setFormId(open.getString("form"));
        JSONObject params = open.getJSONObject("params");
        if (params != null) {
            p.setCustomParams(params.getInnerMap());
        }
        return p;
    }

    private static void act(JSONObject a) {
        FormView view = a.containsKey("in") ? Forms.lastOf(a.getString("in")) : Forms.active();
        if (a.containsKey("sheet")) {
            sheet(a.getString("sheet"), a.getJSONObject("params"));
        } else if (a.containsKey("set")) {
            if (a.containsKey("row")) {
                view.getModel().setValue(a.getString("set"), a.get("value"), a.getIntValue("row"));
            } else {
                view.getModel().setValue(a.getString("set"), a.get("value"));
            }
        } else if (a.containsKey("f7")) {
            f7(view, a.getString("f7"));
            if (a.containsKey("pick")) {
                picked(view, a.getString("f7"), a.get("pick"));
            }
        } else if (a.containsKey("filterF7")) {
            BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(a.getString("filterF7"));
            for (AbstractListPlugin p : view.getPlugins(AbstractListPlugin.class)) {
                p.filterContainerBeforeF7Select(e);
            }
            Host.emit("filterF7", e.getFieldName(), "filters", String.valueOf(e.getQfilters()));
        } else if (a.containsKey("click")) {
            EventObject e = new EventObject(view.getControl(a.getString("click")));
            for (AbstractFormPlugin p : view.getPlugins()) {
                p.click(e);
            }
        } else if (a.containsKey("item")) {
            // Only the two click events run here. The operation named by opKey, which the platform
            // runs after itemClick, is not invoked, so a script that needs it adds a separate op
            // action.
            BeforeItemClickEvent before = new BeforeItemClickEvent(view, a.getString("item"), a.getString("opKey"));
            for (AbstractFormPlugin p : view.getPlugins()) {
                p.beforeItemClick(before);
            }
            if (before.isCancel()) {
                Host.emit("itemCancelled", a.getString("item"));
            }
            ItemClickEvent e = new ItemClickEvent(view, a.getString("item"), a.getString("opKey"));
            for (AbstractFormPlugin p : before.isCancel() ? new ArrayList<AbstractFormPlugin>() : view.getPlugins()) {
                p.itemClick(e);
            }
        } else if (a.containsKey("task")) {
            AbstractTask task = (AbstractTask)Forms.newInstance(a.getString("task"));
            JSONObject params = a.getJSONObject("params");
            task.execute(RequestContext.get(), params == null ? new HashMap<>() : params.getInnerMap());
        } else if (a.containsKey("treeSelect")) {
            JSONObject t = a.getJSONObject("treeSelect");
            TreeView tree = view.getControl(t.getString("tree"));
            tree.getTreeState().getSelectedNodeId().clear();
            tree.getTreeState().getSelectedNodeId().addAll(t.getJSONArray("ids").toJavaList(String.class));
        } else if (a.containsKey("treeClick")) {
            JSONObject t = a.getJSONObject("treeClick");
            ((TreeView)view.getControl(t.getString("tree"))).treeNodeClick(null, t.getString("id"));
        } else if (a.containsKey("hyperlink")) {
            ListView list = (ListView)view;
            list.select(java.util.Collections.singletonList(a.get("hyperlink")));
            HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list.getControl("billlistap"),
                a.getString("field"), 0));
            for (AbstractListPlugin p : view.getPlugins(AbstractListPlugin.class)) {
                p.billListHyperLinkClick(args);
            }
            if (!args.isCancel()) {
                view.invokeOperation("modify");
            }
        } else if (a.containsKey("upgrade")) {
            UpgradeResult r = ((IUpgradeService)Forms.newInstance(a.getString("upgrade")))
                .beforeExecuteSqlWithResult(null, null, "taxc", null);
            Host.emit("upgrade", r.isSuccess(), "log", r.getLog(), "errorInfo", r.getErrorInfo());
        } else if (a.containsKey("op")) {
            view.invokeOperation(a.getString("op"));
        } else if (a.containsKey("answer")) {
            ConfirmCallBackListener l = view.takePendingConfirm();
            MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, l.getCallBackId(),
                MessageBoxResult.valueOf(a.getString("answer")));
            e.setCustomVaule(view.takePendingCustomValue());
            ((AbstractFormPlugin)l.getPlugin()).confirmCallBack(e);
        } else if (a.containsKey("select")) {
            ((ListView)view).select(a.getJSONArray("select"));
        } else if (a.containsKey("filter")) {
            for (Map.Entry<String, Object> e : a.getJSONObject("filter").entrySet()) {
                List<Object> values = new ArrayList<>();
                for (Object v : QFilter.toList(e.getValue())) {
                    values.add(String.valueOf(v));
                }
                ((ListView)view).getFilterValues().put(e.getKey(), values);
            }
            FilterContainerSearchClickArgs search = new FilterContainerSearchClickArgs(
                new SearchClickEvent(((ListView)view).searchFilters()));
            for (AbstractListPlugin p : view.getPlugins(AbstractListPlugin.class)) {
                p.filterContainerSearchClick(search);
            }
            ((ListView)view).getSearchFilters().clear();
            ((ListView)view).refresh();
        } else if (a.containsKey("closeChild")) {
            JSONObject c = a.getJSONObject("closeChild");
            if (c != null && c.containsKey("returnData")) {
                Object data = c.get("returnData");
                if (view instanceof ListView && data instanceof JSONArray) {
                    ((ListView)view).select((JSONArray)data);
                    data = ((ListView)view).getSelectedRows();
                }
                view.returnDataToParent(data);
            }
            view.close();
        } else if (a.containsKey("focus")) {
            ((FormModel)view.getModel()).setEntryCurrentRowIndex(a.getString("focus"), a.getIntValue("row"));
        } else if (a.containsKey("search")) {
            search((ListView)view, a.getJSONObject("search"), a.getBooleanValue("scheme"));
        } else if (a.containsKey("cell") || a.containsKey("cellClick")) {
            for (TaxDeclarePlugin p : Forms.lastOf("bdtaxr_declare").getPlugins(TaxDeclarePlugin.class)) {
                if (a.containsKey("cell")) {
                    p.cellChanged(a.getString("cell"), a.getString("value"));
                } else {
                    p.cellClick(a.getString("cellClick"), a.getJSONObject("params"));
                }
            }
        } else if (a.containsKey("call")) {
            call(a.getString("call"), a.getJSONArray("args"));
        } else if (a.containsKey("custom")) {
            kd.bos.form.events.CustomEventArgs e = new kd.bos.form.events.CustomEventArgs(view.getControl(a.getString("custom")),
                a.getString("custom"), a.getString("event"), JSON.toJSONString(a.get("args")));
            for (AbstractFormPlugin p : view.getPlugins()) {
                p.customEvent(e);
            }
        } else if (a.containsKey("import")) {
            importRows(view, a.getJSONArray("import"), a.getJSONObject("options"));
        } else {
            throw new IllegalArgumentException("action not known: " + a);
        }
    }

    /** Calls a service method (on a new instance unless static) with the script's arguments converted to its parameter types. */
    private static void call(String target, JSONArray args) {
        String[] cm = target.split("#");
        for (Method m : Forms.newClass(cm[0]).getMethods()) {
            if (m.getName().equals(cm[1]) && m.getParameterCount() == (args == null ? 0 : args.size())) {
                Object[] values = new Object[m.getParameterCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = m.getParameterTypes()[i] == RequestContext.class ? RequestContext.get()
                        : JSON.parseObject(JSON.toJSONString(args.get(i)), m.getGenericParameterTypes()[i]);
                    setRest(values[i], args.get(i));
                }
                try {
                    Object r = m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : Forms.newInstance(cm[0]), values);
                    if (r instanceof List) {
                        List<Object> rows = new ArrayList<>();
                        for (Object o : (List<?>)r) {
                            rows.add(Host.plain(o));
                        }
                        r = rows;
                    }
                    Host.emit("returned", r, "call", target);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e.getCause() == null ? e : e.getCause());
                }
                return;
            }
        }
        throw new IllegalArgumentException("no method " + target);
    }

    /** Sets the values a constructor did not take through the object's setters (lists: each item). */
    private static void setRest(Object target, Object json) {
        if (target instanceof List && json instanceof JSONArray) {
            for (int i = 0; i < ((List<?>)target).size(); i++) {
                setRest(((List<?>)target).get(i), ((JSONArray)json).get(i));
            }
            return;
        }
        if (!(json instanceof JSONObject) || target instanceof Map) {
            return;
        }
        for (Method s : target.getClass().getMethods()) {
            String key = s.getName().length() > 3 ? Character.toLowerCase(s.getName().charAt(3)) + s.getName().substring(4) : "";
            if (s.getName().startsWith("set") && s.getParameterCount() == 1 && ((JSONObject)json).containsKey(key)) {
                try {
                    s.invoke(target, (Object)((JSONObject)json).getObject(key, s.getGenericParameterTypes()[0]));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** A row picked in a reference field's picker: its after-pick listeners, then the value. */
    private static void picked(FormView view, String field, Object id) {
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        rows.add(new kd.bos.entity.datamodel.ListSelectedRow(id));
        BasedataEdit edit = view.getControl(field);
        for (kd.bos.form.field.events.AfterF7SelectListener l : edit.getAfterF7SelectListeners()) {
            l.afterF7Select(new kd.bos.form.field.events.AfterF7SelectEvent(edit, rows));
        }
        view.getModel().setValue(field, id);
    }

    /** The data of a declaration sheet from the plug-in its metadata names ("dataPlugin"). */
    private static void sheet(String sheet, JSONObject params) {
        kd.taxc.bdtaxr.common.vo.BussinessParamsVo vo = new kd.taxc.bdtaxr.common.vo.BussinessParamsVo();
        vo.setOrgId(params.getString("orgId"));
        vo.setStartDate(kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate(params.getString("startDate")));
        vo.setEndDate(kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate(params.getString("endDate")));
        if (params.getJSONObject("extendParams") != null) {
            vo.getExtendParams().putAll(params.getJSONObject("extendParams"));
        }
        Object plugin = Forms.newInstance(Meta.form(sheet).getString("dataPlugin"));
        Host.emit("sheetData", sheet, "rows", ((kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin)plugin).query(vo));
    }

    /** Opens the picker of a reference field: its listeners set filters; shows the rows offered. */
    private static void f7(FormView view, String field) {
        DynamicProperty p = view.getModel().getDataEntityType().getProperty(field);
        ListShowParameter param = new ListShowParameter();
        param.setFormId(p.getRefEntity());
        param.setBillFormId(p.getRefEntity());
        param.setLookUp(true);
        BasedataEdit edit = view.getControl(field);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p, param, 0);
        for (BeforeF7SelectListener l : edit.getBeforeF7SelectListeners()) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            Host.emit("f7", field, "cancelled", true);
            return;
        }
        List<QFilter> filters = new ArrayList<>(param.getListFilterParameter().allFilters());
        filters.addAll(e.getCustomQFilters());
        filters.addAll(param.getTreeFilterParameter().getQFilters());
        List<Object> ids = new ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject d : Store.get().find(p.getRefEntity(), filters.toArray(new QFilter[0]))) {
            ids.add(d.getPkValue());
        }
        Host.emit("f7", field, "entity", p.getRefEntity(), "filters", String.valueOf(filters), "rows", ids);
        if (Meta.form(p.getRefEntity()).containsKey("lookupPlugins")) {
            param.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
            Forms.open(param, view);
        }
    }

    /** A search in a list's filter panel: the list plug-ins' search events, then the list shows the
     * rows of the search (a field's one value "=", more "in", two dates of a date field a range). */
    private static void search(ListView list, JSONObject values, boolean scheme) {
        List<Map<String, List<Object>>> rows = new ArrayList<>();
        FilterParameter fp = new FilterParameter();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            List<Object> vs = QFilter.toList(e.getValue());
            Map<String, List<Object>> row = new HashMap<>();
            row.put("FieldName", new ArrayList<>(java.util.Collections.singletonList(e.getKey())));
            row.put("Value", vs);
            rows.add(row);
            DynamicProperty p = Meta.entityType(list.getEntityId()).getProperty(e.getKey());
            if (p != null && "date".equals(p.getKind()) && vs.size() == 2) {
                fp.getQFilters().add(new QFilter(e.getKey(), ">=", Values.toDate(vs.get(0)))
                    .and(e.getKey(), "<", Values.toDate(vs.get(1))));
            } else {
                Object v = vs.size() == 1 ? vs.get(0) : vs;
                fp.getQFilters().add(new QFilter(e.getKey(), vs.size() == 1 ? "=" : "in",
                    p != null && vs.size() == 1 ? Values.convert(p.getKind(), v) : v));
            }
        }
        Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();
        filterValues.put(scheme ? "schemefilter" : "customfilter", rows);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new SearchClickEvent(filterValues, fp));
        for (AbstractListPlugin p : list.getPlugins(AbstractListPlugin.class)) {
            p.filterContainerSearchClick(args);
        }
        for (AbstractListPlugin p : list.getPlugins(AbstractListPlugin.class)) {
            p.filterContainerAfterSearchClick(args);
        }
        list.getFilterValues().clear();
        list.getSearchFilters().clear();
        list.getSearchFilters().addAll(fp.getQFilters());
        list.refresh();
    }

    /** Imports rows into the active form's entity: initImportData and beforeImportData on the form's
     * plug-ins, then the import plug-in that the metadata names saves what is left. */
    private static void importRows(FormView view, JSONArray rows, JSONObject options) {
        String formId = view instanceof ListView ? ((ListView)view).getBillFormId() : view.getFormId();
        JSONObject meta = Meta.form(formId);
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        for (String className : Forms.names(meta.getJSONArray("plugins"))) {
            AbstractFormPlugin p = (AbstractFormPlugin)Forms.newInstance(className);
            p.setView(view);
            plugins.add(p);
        }
        String importer = meta.getString("importPlugin");
        BatchImportPlugin plugin = importer == null ? new BatchImportPlugin() : (BatchImportPlugin)Forms.newInstance(importer);
        ImportContext ctx = new ImportContext(formId);
        ctx.getOption().put("importtype", "new");
        if (options != null) {
            ctx.getOption().putAll(options.getInnerMap());
        }
        plugin.setContext(ctx);
        List<Map<String, Object>> sources = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            sources.add(rows.getJSONObject(i).getInnerMap());
        }
        InitImportDataEventArgs init = new InitImportDataEventArgs(view, sources);
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractBillPlugIn) {
                ((AbstractBillPlugIn)p).initImportData(init);
            }
        }
        if (!init.getCancelMessages().isEmpty()) {
            Host.emit("importMessages", init.getCancelMessages());
        }
        List<ImportBillData> datas = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            BeforeImportDataEventArgs e = new BeforeImportDataEventArgs(view, row.getInnerMap());
            for (AbstractFormPlugin p : plugins) {
                if (p instanceof AbstractBillPlugIn) {
                    ((AbstractBillPlugIn)p).beforeImportData(e);
                }
            }
            if (e.isCancel()) {
                Host.emit("importRefused", i, "messages", e.getCancelMessages());
            } else {
                datas.add(new ImportBillData(row, i));
            }
        }
        if (!datas.isEmpty()) {
            ImportLogger logger = new ImportLogger();
            ApiResult result = plugin.importData(datas, logger);
            Host.emit("imported", result.getData(), "success", result.getSuccess(), "message",
                result.getMessage(), "errors", logger.getErrors());
        }
    }
}
