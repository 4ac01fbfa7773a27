// Tax base module stand-in: the declaration page bdtaxr_declare. It opens with a request
// ("declareRequest") and the cells shown before ("declareData"), else the cells the declaration
// service gives, and keeps both in its page cache. A cell click opens the cell dialogs that the
// page's metadata names ("cellClickPlugins", showDetailDialog); a value they return becomes the
// cell's value. Its save writes the declaration (tcvat_nsrxx) from the cells: the head fields from
// the cells "tcvat_nsrxx#1#field", every cell into the "cells" entry.
package kd.taxc.bdtaxr.formplugin.declare;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Meta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;

public class TaxDeclarePlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        DeclareRequestModel request = JSON.parseObject((String)params.get("declareRequest"), DeclareRequestModel.class);
        Object shown = params.get("declareData");
        DeclareResponseModel data = shown != null ? JSON.parseObject(String.valueOf(shown), DeclareResponseModel.class)
            : DeclareServiceHelper.queryData(request);
        TreeUtils.putCache(getPageCache(), "declareRequest", request);
        TreeUtils.putCache(getPageCache(), "declareData", data);
        Host.emit("declarePage", request.getId(), "operation", request.getOperation(), "cells", data.getData());
    }

    public void cellClick(String cellId, JSONObject params) {
        JSONObject p = params == null ? new JSONObject() : params;
        DeclareResponseModel data = TreeUtils.getCache(getPageCache(), "declareData", DeclareResponseModel.class);
        p.putIfAbsent("cellvalue", data.getData().get(cellId));
        for (Object className : Meta.form(getView().getFormId()).getJSONArray("cellClickPlugins")) {
            try {
                Object dialog = Class.forName(String.valueOf(className)).getDeclaredConstructor().newInstance();
                dialog.getClass().getMethod("showDetailDialog", String.class, JSONObject.class, IFormView.class,
                    IFormPlugin.class).invoke(dialog, cellId, p, getView(), this);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        if (!"cell_click_popup".equals(e.getActionId()) || !(e.getReturnData() instanceof Map)) {
            return;
        }
        Map<String, Object> back = (Map<String, Object>)e.getReturnData();
        String cellId = String.valueOf(back.get("cellid"));
        String value = String.valueOf(back.get("adjustsumamout"));
        DeclareResponseModel data = TreeUtils.getCache(getPageCache(), "declareData", DeclareResponseModel.class);
        data.getData().put(cellId, value);
        TreeUtils.putCache(getPageCache(), "declareData", data);
        Map<String, String> edited = TreeUtils.getCache(getPageCache(), "updata_cellid", Map.class);
        edited = edited == null ? new HashMap<>() : edited;
        edited.put(cellId.replace("#", "_"), value);
        TreeUtils.putCache(getPageCache(), "updata_cellid", edited);
        Host.emit("cell", cellId, "to", value, "form", getView().getFormId());
    }

    public void saveClick(IPageCache cache, DeclareRequestModel request) {
        DeclareRequestModel shown = TreeUtils.getCache(cache, "declareRequest", DeclareRequestModel.class);
        Map<String, String> cells = TreeUtils.getCache(cache, "declareData", DeclareResponseModel.class).getData();
        Long id = request.getId() != null ? request.getId() : shown.getId();
        DynamicObject nsrxx = BusinessDataServiceHelper.loadSingle(id, "tcvat_nsrxx");
        if (nsrxx == null) {
            nsrxx = BusinessDataServiceHelper.newDynamicObject("tcvat_nsrxx");
            nsrxx.set("id", id);
            nsrxx.set("billno", shown.getBillNo());
            nsrxx.set("billstatus", "A");
            nsrxx.set("datatype", "1");
            nsrxx.set("declarestatus", "");
        }
        nsrxx.set("org", request.getOrgId());
        nsrxx.set("type", request.getTemplateType());
        nsrxx.set("templateid", String.valueOf(request.getTemplateId()));
        nsrxx.set("skssqq", DateUtils.stringToDate(request.getSkssqq()));
        nsrxx.set("skssqz", DateUtils.stringToDate(request.getSkssqz()));
        DynamicObjectCollection saved = nsrxx.getDynamicObjectCollection("cells");
        saved.clear();
        for (Map.Entry<String, String> cell : cells.entrySet()) {
            String[] key = cell.getKey().split("#");
            if (key.length != 3) {
                continue;
            }
            if ("tcvat_nsrxx".equals(key[0]) && nsrxx.getDynamicObjectType().getProperty(key[2]) != null) {
                nsrxx.set(key[2], cell.getValue());
            }
            DynamicObject row = saved.addNew();
            row.set("cellkey", cell.getKey());
            row.set("cellvalue", cell.getValue());
        }
        SaveServiceHelper.save(new DynamicObject[] {nsrxx});
    }
}
