/*
 * Builds the string parameters passed to a declaration report model before it loads. These are the
 * org id, the period start and end, and a new random cache key. Then, for each recognised report
 * named in the sheet name, it adds the fields that the template type's InitParamsEnum entry adds
 * under that report's prefix. Last, the caller's business map is copied in. Localised report
 * titles map to the prefixes "zcfzb", "lrb", "xjllb" and "syzqyb".
 */
package kd.taxc.tcvvt.formplugin.declare;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.declare.initparam.InitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.tcvvt.common.util.UUID;

public class TcvvtInitParams implements InitParams {
	
	
	private static Log logger = LogFactory.getLog(TcvvtInitParams.class);
	
	private static final String START_DATE = "startDate";

    private static final String END_DATE = "endDate";
    
    /**
     * Each list holds two localised titles that count as the same report and so share one prefix.
     */
    private final List<String> lrbNameList = Lists.newArrayList(
    		ResManager.loadKDString("利润表", "TcvvtInitParams_0", "taxc-tcvvt", new Object[0]), ResManager.loadKDString("利润表（月、季报）", "TcvvtInitParams_1", "taxc-tcvvt", new Object[0]));
    
    private final List<String> xjllbNameList = Lists.newArrayList(
    		ResManager.loadKDString("现金流量表", "TcvvtInitParams_2", "taxc-tcvvt", new Object[0]), ResManager.loadKDString("现金流量表（月、季报）", "TcvvtInitParams_3", "taxc-tcvvt", new Object[0]));
    
    private final List<String> syzqybNameList = Lists.newArrayList(
    		ResManager.loadKDString("所有者权益变动表", "TcvvtInitParams_4", "taxc-tcvvt", new Object[0]), ResManager.loadKDString("所有者权益（或股东权益）增减变动表", "TcvvtInitParams_5", "taxc-tcvvt", new Object[0]));
   
    
	@Override
	public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
		Map<String, String> param = new HashMap<>();
		String sheetName = "";
		if (!ObjectUtils.isEmpty(requestModel.getSheetName())) {
			// For a "x-name" sheet name only the part after the first dash is used; e.g. "a-b-c"
			// gives "b", and "a-" (no report selected) gives "".
			if (requestModel.getSheetName().contains("-")) {
				String[] sheetNames = requestModel.getSheetName().split("-", -1);
				sheetName = sheetNames[1];
			}else {
				sheetName = requestModel.getSheetName();
			}
		}
        param.put("orgId", requestModel.getOrgId().toString());
        param.put(START_DATE, requestModel.getSkssqq());
        param.put(END_DATE, requestModel.getSkssqz());
        String templateType = requestModel.getTemplateType();
        // This is null for an unknown template type, and then no per-report fields are added.
        InitParamsEnum initParamsEnum = InitParamsEnum.getMethodByType(templateType);
        // 添加缓存唯一key
        param.put("cacheKey", UUID.randomUUID());
        // 根据sheetName确定报表前缀并补充参数
        if (initParamsEnum != null && sheetName != null) {
        	// The sheet name may list several reports separated by commas, each handled on its
        	// own. For example, a balance sheet and an income statement add "zcfzb" fields and
        	// then "lrb" fields.
        	String[] sheetNameList = sheetName.split(",");
        	for (String sheet: sheetNameList) {
        		String prefix = null;
        		// The balance sheet title is compared ignoring case, while the other titles must
        		// match exactly. A name that matches nothing adds no fields.
        		if (ResManager.loadKDString("资产负债表", "TcvvtInitParams_6", "taxc-tcvvt", new Object[0]).equalsIgnoreCase(sheet)) {
        			prefix = "zcfzb";
        		}else if (lrbNameList.contains(sheet)) {
        			 prefix = "lrb";
        		}else if (xjllbNameList.contains(sheet)) {
        			 prefix = "xjllb";
        		}else if (syzqybNameList.contains(sheet)) {
        			 prefix = "syzqyb";
        		}
        		if (prefix != null) {
        			initParamsEnum.buildBizParam(requestModel, prefix, param);
        		}
        	}
		}
		// 最后加载前端传入自定义参数
		param.putAll(requestModel.getBusinessMap());
		logger.info("申报模型加载前添加自定义参数： {}", SerializationUtils.toJsonString(param));
		return param;
	}

}
