/*
 * Opens form "bdtaxr_declare" embedded in the "flexpanelap" container when the host form gets new
 * data. It passes on the caller's request JSON, plus any earlier fill data so it can be shown
 * again. Before showing the form, it stores the new page id in the parent view's page cache under
 * "declarepageid", so a parent view must exist.
 */
package kd.taxc.tcvvt.formplugin.declare;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description 填报主界面
 *
 */
public class DeclareShowPlugin extends AbstractFormPlugin {
	
	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> showParameter = this.getView().getFormShowParameter().getCustomParams();
		Map<String, Object> customs = new HashMap<>();
		FormShowParameter formShowParameter = new FormShowParameter();
		// Casts to String, so a non-string "declareRequestData" fails here; the JSON is
		// round-tripped through DeclareRequestModel.
		DeclareRequestModel declareRequestModel = SerializationUtils.fromJsonString((String) showParameter.get("declareRequestData"), DeclareRequestModel.class);
		customs.put("declareRequest", SerializationUtils.toJsonString(declareRequestModel));
		//获取上次的填报数据，回显
		if(!ObjectUtils.isEmpty(showParameter.get("declareData"))){
			// ObjectUtils.isEmpty treats null, "" and empty collections as empty, so the key is
			// then left out.
			customs.put("declareData", showParameter.get("declareData"));
		}
		formShowParameter.setCustomParams(customs);
		formShowParameter.setFormId("bdtaxr_declare");
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey("flexpanelap");
		
        // The id is read before showForm so the cached value is the id of the page being opened.
        String pageid = formShowParameter.getPageId();
        IPageCache parCache = getView().getParentView().getService(IPageCache.class);
        parCache.put("declarepageid", pageid);
        this.getView().showForm(formShowParameter);
        this.getView().updateView();
	}
}
