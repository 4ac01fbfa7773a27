// Host stand-in: the import of rows into bills: each row becomes a bill of the form's entity
// (references by the id a plug-in put, even null, or else by number) and is saved through the
// form's "save" operation with the option "importtype"; an import other than "new" saves the row
// onto the stored row that has the same key fields ("KeyFields"), if there is one.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Meta;
import host.Operations;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BatchImportPlugin {
    protected ImportContext ctx;

    public void setContext(ImportContext ctx) {
        this.ctx = ctx;
    }

    /** The fields that may be chosen as the import's key fields: every field of the entity. */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        for (IDataEntityProperty p : Meta.entityType(Meta.entityOf(ctx.getBillFormId())).getProperties()) {
            items.add(new ComboItem(new LocaleString(p.getName()), p.getName()));
        }
        return items;
    }

    /** The host's call: saves the rows through save, which a subclass may override. */
    public ApiResult importData(List<ImportBillData> datas, ImportLogger importlogs) {
        beforeSave(datas, importlogs);
        return save(datas, importlogs);
    }

    /** Before the rows are saved; a subclass may drop rows from datas. */
    protected void beforeSave(List<ImportBillData> datas, ImportLogger importlogs) {
    }

    protected ApiResult save(List<ImportBillData> datas, ImportLogger importlogs) {
        String entity = Meta.entityOf(ctx.getBillFormId());
        MainEntityType type = Meta.entityType(entity);
        String importType = String.valueOf(ctx.getOption().get("importtype"));
        OperateOption option = OperateOption.create();
        option.setVariableValue("importtype", importType);
        List<Object> ids = new ArrayList<>();
        for (ImportBillData data : datas) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : data.getData().entrySet()) {
                DynamicProperty p = type.getProperty(e.getKey());
                Object v = e.getValue();
                if (p != null && p.isRef() && v instanceof Map && ((Map<?, ?>)v).containsKey("id")) {
                    v = ((Map<?, ?>)v).get("id");
                } else if (p != null && p.isRef() && v instanceof Map) {
                    Object number = ((Map<?, ?>)v).get("number");
                    DynamicObject ref = BusinessDataServiceHelper.loadSingle(p.getRefEntity(), "id",
                        new QFilter[] {new QFilter("number", "=", number)});
                    v = ref == null ? null : ref.getPkValue();
                }
                if (p != null) {
                    values.put(p.getName(), v);
                }
            }
            DynamicObject bill = null;
            if (!"new".equals(importType)) {
                List<QFilter> keys = new ArrayList<>();
                for (String key : String.valueOf(ctx.getOption().get("KeyFields")).split(",")) {
                    keys.add(new QFilter(key.trim(), "=", values.get(key.trim())));
                }
                bill = BusinessDataServiceHelper.loadSingle(entity, keys.toArray(new QFilter[0]));
            }
            if (bill == null) {
                bill = new DynamicObject(type);
            }
            for (Map.Entry<String, Object> e : values.entrySet()) {
                bill.set(e.getKey(), e.getValue());
            }
            OperationResult result = Operations.execute(ctx.getBillFormId(), "save", new DynamicObject[] {bill}, option);
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                importlogs.log(data.getStartIndex(), info.getMessage());
            }
            ids.addAll(result.getSuccessPkIds());
        }
        ApiResult r = ApiResult.success(ids);
        r.setSuccess(importlogs.getErrors().isEmpty());
        return r;
    }
}
