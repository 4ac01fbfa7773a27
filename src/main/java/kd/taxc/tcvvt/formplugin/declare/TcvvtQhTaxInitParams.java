/*
 * Builds declaration model parameters under the keys "orgid", "skssqq", "skssqz" and
 * "templatetype", plus a cache key that is new on each call. The caller's business map is copied
 * in last, so its entries override any of these keys.
 */
package kd.taxc.tcvvt.formplugin.declare;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.initparam.InitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.tcvvt.common.util.UUID;

public class TcvvtQhTaxInitParams implements InitParams {


	@Override
	public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
		Map<String, String> param = new HashMap<>();
        param.put("orgid", requestModel.getOrgId().toString());
        param.put("skssqq", requestModel.getSkssqq());
        param.put("skssqz", requestModel.getSkssqz());
        param.put("templatetype", requestModel.getTemplateType());
        param.put("cacheKey", UUID.randomUUID());
        // 最后加载前端传入自定义参数
		param.putAll(requestModel.getBusinessMap());
		return param;
	}

}
