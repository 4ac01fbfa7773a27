// Host stand-in: the operation pipeline. On a form: beforeDoOperation on the form's plug-ins,
// then (for types other than donothing/new/copy/modify/refresh/close) the service part below, then
// afterDoOperation. The service part, also what OperationServiceHelper runs: the operation's
// plug-ins from the metadata, onPreparePropertys, onAddValidators, on save the must-input check,
// and the validators (rows with errors drop out), beforeExecuteOperationTransaction,
// beginOperationTransaction, the save or delete on the store (of the rows beginOperationTransaction
// leaves in), endOperationTransaction, afterExecuteOperationTransaction. A message a plug-in sets
// on the result is shown with it.
package host;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * invoke takes the operation type from the form's ops metadata and falls back to the key itself,
 * so an unknown key runs the service part with no plug-ins and changes nothing in the store. On a
 * list, the rows acted on are reloaded from the Store by the selected primary keys; on a form, the
 * model's head row is used. execute tracks the rows that survive by their index in the array it
 * was given, so an error on one row drops only that row. The result fails when no row survives or
 * when any validation error was recorded.
 */
public final class Operations {
    private Operations() {
    }

    private static JSONObject spec(String formId, String key) {
        JSONObject ops = Meta.form(formId).getJSONObject("ops");
        JSONObject spec = ops == null ? null : ops.getJSONObject(key);
        return spec == null ? new JSONObject() : spec;
    }

    private static String type(JSONObject spec, String key) {
        return spec.getString("type") == null ? key : spec.getString("type");
    }

    public static OperationResult invoke(FormView view, String key) {
        JSONObject spec = spec(view.getFormId(), key);
        String type = type(spec, key);
        FormOperate op = "donothing".equals(type) ? new Donothing()
            : "save".equals(type) ? new Save() : "delete".equals(type) ? new Delete() : new FormOperate();
        op.setOperateKey(key);
        op.setType(type);
        op.setView(view);
        ListView list = view instanceof ListView ? (ListView)view : null;
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, list == null ? null : list.getSelectedRows());
        for (AbstractFormPlugin p : view.getPlugins()) {
            p.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            Host.emit("operation", key, "cancelled", true);
            result.setSuccess(false);
            return result;
        }
        switch (type) {
            case "donothing":
                break;
            case "new":
            case "copy":
            case "modify":
                // copy opens a new, empty bill just as new does, whereas the host fills the copy
                // from the selected row.
                showBill(list, !"modify".equals(type) || list.getSelectedRows().isEmpty() ? null
                    : list.getSelectedRows().get(0).getPrimaryKeyValue());
                break;
            case "refresh":
                if (list != null) {
                    list.refresh();
                }
                break;
            case "close":
                view.close();
                break;
            default:
                DynamicObject[] rows;
                if (list != null) {
                    rows = Store.get().find(view.getEntityId(),
                        new QFilter[] {new QFilter("id", "in", list.getSelectedRows().getPrimaryKeyValues())})
                        .toArray(new DynamicObject[0]);
                } else {
                    rows = new DynamicObject[] {view.getModel().getDataEntity(true)};
                }
                result = execute(list != null ? list.getBillFormId() : view.getFormId(), key, rows, op.getOption());
                List<String> errors = new ArrayList<>();
                for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                    errors.add(info.getMessage());
                }
                if (!errors.isEmpty()) {
                    view.showErrorNotification(String.join("\n", errors));
                }
                if (list == null && result.isSuccess()) {
                    view.getModel().setDataChanged(false);
                }
        }
        if (result.getMessage() == null || result.getMessage().isEmpty()) {
            Host.emit("operation", key, "success", result.isSuccess());
        } else {
            Host.emit("operation", key, "success", result.isSuccess(), "message", result.getMessage());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, result);
        for (AbstractFormPlugin p : view.getPlugins()) {
            p.afterDoOperation(after);
        }
        return result;
    }

    private static void showBill(ListView list, Object pk) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(list.getBillFormId());
        param.setPkId(pk);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(list, param);
        for (AbstractListPlugin p : list.getPlugins(AbstractListPlugin.class)) {
            p.beforeShowBill(event);
        }
        list.showForm(param);
    }

    /** The host's own check on save: the head fields that the metadata marks "mustInput" are filled. */
    private static void mustInput(String formId, List<ExtendedDataEntity> rows, OperationResult result) {
        ValidateResult vr = new ValidateResult();
        JSONObject fields = Meta.form(formId).getJSONObject("fields");
        for (ExtendedDataEntity row : rows) {
            for (String name : fields == null ? new java.util.HashSet<String>() : fields.keySet()) {
                Object v = row.getDataEntity().get(name);
                if (fields.get(name) instanceof JSONObject && fields.getJSONObject(name).getBooleanValue("mustInput")
                    && (v == null || "".equals(v))) {
                    OperateErrorInfo info = new OperateErrorInfo("请填写“" + name + "”。", row.getDataEntity().getPkValue());
                    info.setRowIndex(row.getDataEntityIndex());
                    vr.addErrorInfo(info);
                }
            }
        }
        if (!vr.getAllErrorInfo().isEmpty()) {
            result.getValidateResult().getValidateErrors().add(vr);
            for (OperateErrorInfo info : vr.getAllErrorInfo()) {
                rows.removeIf(x -> x.getDataEntityIndex() == info.getRowIndex());
            }
        }
    }

    /** Runs an operation's service part on rows of the entity whose metadata holds the operation. */
    public static OperationResult execute(String formId, String key, DynamicObject[] rows, OperateOption option) {
        JSONObject spec = spec(formId, key);
        String type = type(spec, key);
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String className : Forms.names(spec.getJSONArray("plugins"))) {
            AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn)Forms.newInstance(className);
            p.setOption(option == null ? OperateOption.create() : option);
            p.setOperateKey(key);
            p.setOperationResult(result);
            p.setBillEntityType(Meta.entityType(formId));
            plugins.add(p);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(prepare);
            p.onAddValidators(validators);
        }
        List<ExtendedDataEntity> good = new ArrayList<>();
        for (int i = 0; i < rows.length; i++) {
            good.add(new ExtendedDataEntity(rows[i], i));
        }
        if ("save".equals(type)) {
            mustInput(formId, good, result);
        }
        for (AbstractValidator v : validators.getValidators()) {
            v.setOperateKey(key);
            v.setEntityKey(formId);
            v.setDataEntities(good.toArray(new ExtendedDataEntity[0]));
            v.validate();
            ValidateResult vr = v.getValidateResult();
            if (!vr.getAllErrorInfo().isEmpty()) {
                result.getValidateResult().getValidateErrors().add(vr);
                for (OperateErrorInfo info : vr.getAllErrorInfo()) {
                    good.removeIf(x -> x.getDataEntityIndex() == info.getRowIndex());
                }
            }
        }
        DynamicObject[] done = new DynamicObject[good.size()];
        for (int i = 0; i < done.length; i++) {
            done[i] = good.get(i).getDataEntity();
        }
        if (done.length == 0 && rows.length > 0) {
            result.setSuccess(false);
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(key, done);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
        }
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            return result;
        }
        BeginOperationTransactionArgs tx = new BeginOperationTransactionArgs(key, done);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beginOperationTransaction(tx);
        }
        // Rows are saved or deleted one at a time with no transaction around them, so an exception
        // from the store or a plug-in leaves earlier rows changed, where the host would roll the
        // whole transaction back.
        for (DynamicObject row : tx.getDataEntities()) {
            if ("save".equals(type)) {
                Store.get().save(row);
                Host.saved(row);
            } else if ("delete".equals(type)) {
                Store.get().delete(row.getDynamicObjectType().getName(),
                    new QFilter[] {new QFilter("id", "=", row.getPkValue())});
                Host.emit("deleted", row.getDynamicObjectType().getName(), "id", row.getPkValue());
            }
            result.getSuccessPkIds().add(row.getPkValue());
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.endOperationTransaction(tx);
        }
        AfterOperationArgs after = new AfterOperationArgs(key, tx.getDataEntities());
        for (AbstractOperationServicePlugIn p : plugins) {
            p.afterExecuteOperationTransaction(after);
        }
        result.setSuccess(result.isSuccess() && result.getValidateResult().getValidateErrors().isEmpty());
        return result;
    }
}
