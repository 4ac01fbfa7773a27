// Tax base module stand-in: the declaration page (bdtaxr_declare). It shows the cells of its
// request: the fetched amounts on a refresh, else the saved cells of the bill (tcvat_nsrxx "data"),
// with the cells the user edits; it saves them on saveClick. A cell click opens the popup that
// the metadata's "cellPopupPlugin" shows.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class TaxDeclarePlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        DeclareRequestModel req = request();
        Map<String, String> data = new HashMap<>(req.getBusinessMap());
        DynamicObject bill = bill(req);
        if (!req.isRefresh() && bill != null && bill.getString("data") != null) {
            data = JSON.parseObject(bill.getString("data"), Map.class);
        }
        getPageCache().put("declareRequest", JSON.toJSONString(req));
        show(data);
        Host.emit("declarePage", req.getOperation(), "org", req.getOrgId(), "from", req.getSkssqq(), "to",
            req.getSkssqz(), "refresh", req.isRefresh(), "cells", data);
    }

    private DeclareRequestModel request() {
        return JSON.parseObject((String)getView().getFormShowParameter().getCustomParams().get("declareRequestData"),
            DeclareRequestModel.class);
    }

    private DynamicObject bill(DeclareRequestModel req) {
        return BusinessDataServiceHelper.loadSingle("tcvat_nsrxx", null, new QFilter[] {
            new QFilter("org", "=", req.getOrgId()), new QFilter("type", "=", req.getTemplateType()),
            new QFilter("skssqq", "=", DateUtils.stringToDate(req.getSkssqq())),
            new QFilter("skssqz", "=", DateUtils.stringToDate(req.getSkssqz()))});
    }

    private Map<String, String> data() {
        return JSON.parseObject(getPageCache().get("declareData"), JSONObject.class).getObject("data", Map.class);
    }

    private void show(Map<String, String> data) {
        JSONObject declareData = new JSONObject();
        declareData.put("data", data);
        getPageCache().put("declareData", declareData.toJSONString());
        Object root = getView().getFormShowParameter().getCustomParams().get("rootPageId");
        IFormView rootView = root == null ? null : getView().getView(String.valueOf(root));
        if (rootView != null) {
            rootView.getPageCache().put("showData", JSON.toJSONString(data));
        }
    }

    /** The user changes a cell. */
    public void cellChanged(String cellKey, String value) {
        Map<String, String> data = data();
        data.put(cellKey, value);
        show(data);
        Map<String, String> edited = getCache("updata_cellid");
        edited.put(cellKey.replace("#", "_"), value);
        getPageCache().put("updata_cellid", JSON.toJSONString(edited));
        Map<String, String> save = getCache("updata_cellid_save");
        save.put(cellKey, value);
        getPageCache().put("updata_cellid_save", JSON.toJSONString(save));
        JSONObject change = new JSONObject();
        change.put("cellKey", cellKey);
        change.put("value", value);
        getPageCache().put("changeDataParams", change.toJSONString());
    }

    private Map<String, String> getCache(String key) {
        String text = getPageCache().get(key);
        return text == null ? new HashMap<>() : JSON.parseObject(text, Map.class);
    }

    /** The user clicks a cell: the popup of the metadata's "cellPopupPlugin" opens for it. */
    public void cellClick(String cellKey) throws ReflectiveOperationException {
        JSONObject params = new JSONObject();
        params.put("cellvalue", data().getOrDefault(cellKey, ""));
        params.put("operation", request().getOperation());
        Object popup = Class.forName(Meta.form(getView().getFormId()).getString("cellPopupPlugin")).getDeclaredConstructor().newInstance();
        popup.getClass().getMethod("showDetailDialog", String.class, JSONObject.class, IFormView.class, IFormPlugin.class)
            .invoke(popup, cellKey, params, getView(), this);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("cell_click_popup".equals(e.getActionId()) && e.getReturnData() instanceof Map) {
            Map<?, ?> back = (Map<?, ?>)e.getReturnData();
            cellChanged(String.valueOf(back.get("cellid")), String.valueOf(back.get("adjustsumamout")));
        }
    }

    /** Saves the cells shown in the bill of the org, type and period (a new bill in status A). */
    public BaseResult saveClick(IPageCache pageCache, DeclareRequestModel model) {
        DeclareRequestModel req = JSON.parseObject(pageCache.get("declareRequest"), DeclareRequestModel.class);
        DynamicObject bill = bill(model);
        if (bill == null) {
            bill = BusinessDataServiceHelper.newDynamicObject("tcvat_nsrxx");
            bill.set("id", model.getId() != null ? model.getId() : req.getId());
            bill.set("org", model.getOrgId());
            bill.set("type", model.getTemplateType());
            bill.set("skssqq", DateUtils.stringToDate(model.getSkssqq()));
            bill.set("skssqz", DateUtils.stringToDate(model.getSkssqz()));
            bill.set("billno", req.getBillNo());
            bill.set("billstatus", "A");
            bill.set("datatype", "1");
        }
        bill.set("data", JSON.toJSONString(data()));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return new BaseResult(200, "");
    }
}
