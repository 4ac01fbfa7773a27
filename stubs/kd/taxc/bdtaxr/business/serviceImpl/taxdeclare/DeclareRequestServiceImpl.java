// Tax base module stand-in: reads the request and adds the business parameters of the template's
// init-params class (bdtaxr_template_main "initparams"); values the request already holds win.
package kd.taxc.bdtaxr.business.serviceImpl.taxdeclare;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.service.taxdeclare.DeclareRequestService;
import kd.taxc.bdtaxr.common.declare.initparam.InitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public class DeclareRequestServiceImpl implements DeclareRequestService {
    @Override
    public DeclareRequestModel build(String requestJson) {
        DeclareRequestModel model = JSON.parseObject(requestJson, DeclareRequestModel.class);
        DynamicObject template = model.getTemplateId() == null ? null : QueryServiceHelper.queryOne(
            "bdtaxr_template_main", "initparams", new QFilter[] {new QFilter("id", "=", model.getTemplateId())});
        String className = template == null ? null : template.getString("initparams");
        if (className != null && !className.isEmpty()) {
            try {
                InitParams init = (InitParams)Class.forName(className).getDeclaredConstructor().newInstance();
                Map<String, String> params = new HashMap<>(init.buildBizParam(model));
                params.putAll(model.getBusinessMap());
                model.setBusinessMap(params);
                Host.emit("initParams", className, "params", params);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return model;
    }
}
