// Host stand-in: an open form: its model, plug-ins, controls and page cache. What it shows
// (messages, confirms, forms opened, downloads) is recorded through host.Host.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.FormModel;
import host.Forms;
import host.Host;
import host.Meta;
import host.Operations;
import host.PageCache;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormView implements IFormView {
    private final FormShowParameter showParameter;
    private final String entityId;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final IPageCache pageCache = new PageCache();
    private FormModel model;
    private IFormView parentView;
    private Object returnData;
    private ConfirmCallBackListener pendingConfirm;

    public FormView(FormShowParameter showParameter, String entityId) {
        this.showParameter = showParameter;
        this.entityId = entityId;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** The form's plug-ins of one kind (list plug-ins, bill plug-ins, ...). */
    public <T> List<T> getPlugins(Class<T> type) {
        List<T> of = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (type.isInstance(p)) {
                of.add(type.cast(p));
            }
        }
        return of;
    }

    public void setModel(FormModel model) {
        this.model = model;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    public Object getReturnData() {
        return returnData;
    }

    public ConfirmCallBackListener takePendingConfirm() {
        ConfirmCallBackListener l = pendingConfirm;
        pendingConfirm = null;
        return l;
    }

    public String getPageId() {
        return showParameter.getPageId();
    }

    public String getEntityId() {
        return entityId;
    }

    public String getFormId() {
        return showParameter.getFormId();
    }

    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    public IDataModel getModel() {
        return model;
    }

    public IFormView getParentView() {
        return parentView;
    }

    public IFormView getView(String pageId) {
        return Forms.view(pageId);
    }

    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T)controls.computeIfAbsent(key, k -> {
            Control c = newControl(k);
            c.setKey(k);
            c.setView(this);
            return c;
        });
    }

    /** A control of the kind the metadata's "controls" names, else a picker for a reference field. */
    protected Control newControl(String key) {
        com.alibaba.fastjson.JSONObject controls = meta().getJSONObject("controls");
        String kind = controls == null ? null : controls.getString(key);
        if ("tree".equals(kind)) {
            return new TreeView();
        }
        if ("treeentry".equals(kind)) {
            return new TreeEntryGrid();
        }
        if ("entry".equals(kind)) {
            return new EntryGrid();
        }
        if ("cardentry".equals(kind)) {
            return new kd.bos.form.cardentry.CardEntry();
        }
        if ("billlist".equals(kind)) {
            return new kd.bos.list.BillList();
        }
        if ("button".equals(kind)) {
            return new kd.bos.form.control.Button();
        }
        if ("custom".equals(kind)) {
            return new kd.bos.ext.form.control.CustomControl();
        }
        DynamicProperty p = model == null ? null : model.getDataEntityType().getProperty(key);
        if (p == null && model != null) {
            p = (DynamicProperty)model.getDataEntityType().getAllFields().get(key);
        }
        if (p != null && p.isEntry()) {
            return new kd.bos.form.control.EntryGrid();
        }
        if (p != null && "combo".equals(p.getKind())) {
            return new kd.bos.form.field.ComboEdit();
        }
        if (p != null && p.isRef() && "bos_org".equals(p.getRefEntity())) {
            return new kd.bos.form.field.OrgEdit();
        }
        return p != null && (p.isRef() || "mulref".equals(p.getKind())) ? new BasedataEdit() : new Control();
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            return (T)new ClientViewProxy();
        }
        if (type == kd.bos.form.plugin.FormViewPluginProxy.class) {
            return (T)new kd.bos.form.plugin.FormViewPluginProxy(plugins);
        }
        return type == IPageCache.class ? (T)pageCache : null;
    }

    public void setVisible(Boolean visible, String... keys) {
        Host.emit("visible", visible, "keys", keys, "form", getFormId());
    }

    public void setEnable(Boolean enable, String... keys) {
        Host.emit("enable", enable, "keys", keys, "form", getFormId());
    }

    public void showMessage(String msg) {
        Host.emit("message", msg, "form", getFormId());
    }

    public void showErrorNotification(String msg) {
        Host.emit("error", msg, "form", getFormId());
    }

    public void showTipNotification(String msg) {
        Host.emit("tip", msg, "form", getFormId());
    }

    /**
     * The delay is ignored here and the tip is recorded like any other, while the platform's view
     * keeps the tip on screen for that many milliseconds.
     */
    public void showTipNotification(String msg, Integer delay) {
        showTipNotification(msg);
    }

    /**
     * The milliseconds are ignored, so only the text is recorded, while the platform shows the
     * loading mask for that long.
     */
    public void showLoading(kd.bos.dataentity.entity.LocaleString msg, int milliseconds) {
        Host.emit("loading", msg.toString(), "form", getFormId());
    }

    /**
     * Empty here, so nothing is sent, while the platform's view pushes the given view's queued
     * actions to the page.
     */
    public void sendFormAction(IFormView view) {
    }

    public void showSuccessNotification(String msg) {
        Host.emit("success", msg, "form", getFormId());
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        Host.emit("confirm", msg, "callback", listener == null ? null : listener.getCallBackId(), "form", getFormId());
    }

    /**
     * The detail text and the confirm type are dropped before the three-argument form records the
     * confirm, while the platform shows the detail and the buttons of that type.
     */
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener) {
        showConfirm(msg, options, listener);
    }

    /**
     * The button names are ignored here, while the platform puts those labels on the confirm's
     * buttons.
     */
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        pendingConfirm = listener;
        Host.emit("confirm", msg, "detail", detail, "callback", listener == null ? null : listener.getCallBackId(),
            "form", getFormId());
    }

    private String pendingCustomValue;

    public String takePendingCustomValue() {
        String v = pendingCustomValue;
        pendingCustomValue = null;
        return v;
    }

    /**
     * Only the text, options and listener reach the record, so the detail, type and button names
     * are lost; the custom value waits until takePendingCustomValue reads it.
     */
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue) {
        showConfirm(msg, options, listener);
        pendingCustomValue = customValue;
    }

    public void showForm(FormShowParameter parameter) {
        Forms.show(this, parameter);
    }

    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : plugins) {
            p.beforeClosed(e);
        }
        if (e.isCancel()) {
            return;
        }
        Forms.close(this);
    }

    /**
     * Empty here, while the platform's view sends the model's current values to every control on
     * the page.
     */
    public void updateView() {
    }

    /**
     * Empty here too, while the platform sends the model's value of that one control to the page.
     */
    public void updateView(String key) {
    }

    public void download(String url) {
        Host.emit("download", url, "form", getFormId());
    }

    public OperationResult invokeOperation(String operateKey) {
        return Operations.invoke(this, operateKey);
    }

    /** The metadata of the form. */
    public com.alibaba.fastjson.JSONObject meta() {
        return Meta.form(getFormId());
    }
}
