// Tax base module stand-in: the declaration page bdtaxr_declare. It opens with a request
// ("declareRequest", else "declareRequestData") and the cells shown before ("declareData"), else the
// cells the declaration service gives, and keeps both in its page cache; under a root page
// ("rootPageId") it shows its cells there too ("showData"). A cell the user changes is kept as
// edited. A cell click opens the cell dialogs that the page's metadata names for the template type
// ("cellClickPlugins", "*" for any other; showDetailDialog); a value they return becomes the cell's
// value. Its save writes the declaration (tcvat_nsrxx): the head fields from the cells
// "tcvat_nsrxx#1#field", all cells as JSON into "data".
package kd.taxc.bdtaxr.formplugin.declare;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Meta;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;

public class TaxDeclarePlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object json = params.containsKey("declareRequest") ? params.get("declareRequest") : params.get("declareRequestData");
        DeclareRequestModel request = JSON.parseObject((String)json, DeclareRequestModel.class);
        Object shown = params.get("declareData");
        DeclareResponseModel data = shown != null ? JSON.parseObject(String.valueOf(shown), DeclareResponseModel.class)
            : DeclareServiceHelper.queryData(request);
        TreeUtils.putCache(getPageCache(), "declareRequest", request);
        show(data);
        Host.emit("declarePage", request.getOperation(), "id", request.getId(), "org", request.getOrgId(), "from",
            request.getSkssqq(), "to", request.getSkssqz(), "refresh", request.isRefresh(), "cells", data.getData());
    }

    private void show(DeclareResponseModel data) {
        TreeUtils.putCache(getPageCache(), "declareData", data);
        Object root = getView().getFormShowParameter().getCustomParams().get("rootPageId");
        IFormView rootView = root == null ? null : getView().getView(String.valueOf(root));
        if (rootView != null) {
            rootView.getPageCache().put("showData", JSON.toJSONString(data.getData()));
        }
    }

    /** The user changes a cell. */
    public void cellChanged(String cellId, String value) {
        DeclareResponseModel data = TreeUtils.getCache(getPageCache(), "declareData", DeclareResponseModel.class);
        data.getData().put(cellId, value);
        show(data);
        for (String key : new String[] {"updata_cellid", "updata_cellid_save"}) {
            @SuppressWarnings("unchecked")
            Map<String, String> edited = TreeUtils.getCache(getPageCache(), key, Map.class);
            edited = edited == null ? new HashMap<>() : edited;
            edited.put("updata_cellid".equals(key) ? cellId.replace("#", "_") : cellId, value);
            TreeUtils.putCache(getPageCache(), key, edited);
        }
        JSONObject change = new JSONObject();
        change.put("cellKey", cellId);
        change.put("value", value);
        getPageCache().put("changeDataParams", change.toJSONString());
        Host.emit("cell", cellId, "to", value, "form", getView().getFormId());
    }

    public void cellClick(String cellId, JSONObject params) {
        JSONObject p = params == null ? new JSONObject() : params;
        DeclareRequestModel request = TreeUtils.getCache(getPageCache(), "declareRequest", DeclareRequestModel.class);
        DeclareResponseModel data = TreeUtils.getCache(getPageCache(), "declareData", DeclareResponseModel.class);
        p.putIfAbsent("cellvalue", data.getData().getOrDefault(cellId, ""));
        p.putIfAbsent("operation", request.getOperation());
        JSONObject byType = Meta.form(getView().getFormId()).getJSONObject("cellClickPlugins");
        String type = byType.containsKey(request.getTemplateType()) ? request.getTemplateType() : "*";
        for (Object className : byType.getJSONArray(type)) {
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
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("cell_click_popup".equals(e.getActionId()) && e.getReturnData() instanceof Map) {
            Map<?, ?> back = (Map<?, ?>)e.getReturnData();
            cellChanged(String.valueOf(back.get("cellid")), String.valueOf(back.get("adjustsumamout")));
        }
    }

    public BaseResult saveClick(IPageCache cache, DeclareRequestModel request) {
        DeclareRequestModel shown = TreeUtils.getCache(cache, "declareRequest", DeclareRequestModel.class);
        Map<String, String> cells = TreeUtils.getCache(cache, "declareData", DeclareResponseModel.class).getData();
        DynamicObject nsrxx = DeclareServiceHelper.findDeclaration(request);
        if (nsrxx == null) {
            nsrxx = BusinessDataServiceHelper.newDynamicObject("tcvat_nsrxx");
            nsrxx.set("id", request.getId() != null ? request.getId() : shown.getId());
            nsrxx.set("billno", shown.getBillNo());
            nsrxx.set("billstatus", "A");
            nsrxx.set("datatype", "1");
            nsrxx.set("declarestatus", "");
        }
        nsrxx.set("org", request.getOrgId());
        nsrxx.set("type", request.getTemplateType());
        if (request.getTemplateId() != null) {
            nsrxx.set("templateid", String.valueOf(request.getTemplateId()));
        }
        nsrxx.set("skssqq", DateUtils.stringToDate(request.getSkssqq()));
        nsrxx.set("skssqz", DateUtils.stringToDate(request.getSkssqz()));
        for (Map.Entry<String, String> cell : cells.entrySet()) {
            String[] key = cell.getKey().split("#");
            if (key.length == 3 && "tcvat_nsrxx".equals(key[0]) && nsrxx.getDynamicObjectType().getProperty(key[2]) != null) {
                nsrxx.set(key[2], cell.getValue());
            }
        }
        nsrxx.set("data", JSON.toJSONString(cells));
        SaveServiceHelper.save(new DynamicObject[] {nsrxx});
        return new BaseResult(200, "");
    }
}
