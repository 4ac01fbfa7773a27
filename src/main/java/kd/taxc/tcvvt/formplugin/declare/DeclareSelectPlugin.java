/*
 * Fills the "type" drop-down on a declaration form and opens the matching declaration page through
 * OpenDeclareUtils. When new data is created, the options are built: one always, two more only
 * when the custom parameter "showmcinfo" reads as true. The local statements are then opened as
 * the default. Each later change of "type" reopens the page with that option's comma-separated
 * sheet list.
 */
package kd.taxc.tcvvt.formplugin.declare;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 填报页面下拉框
 */
@Deprecated
public class DeclareSelectPlugin extends AbstractFormPlugin {

	/**
	 * Localised, comma-separated sheet names handed whole to OpenDeclareUtils; the three lists map
	 * to the three option codes.
	 */
	private String sheetname = ResManager.loadKDString("资产负债表,利润表,现金流量表,所有者权益变动表", "DeclareSelectPlugin_0", "taxc-tcvvt", new Object[0]);
	private String hbsheetname = ResManager.loadKDString("合并资产负债表,合并利润表,合并现金流量表,合并所有者权益变动表", "DeclareSelectPlugin_1", "taxc-tcvvt", new Object[0]);
	private String mcsheetname = ResManager.loadKDString("名册信息表", "DeclareSelectPlugin_2", "taxc-tcvvt", new Object[0]);
	
	@Override
	public void afterCreateNewData(EventObject e) {
		//控制下拉框
		String showmcinfo = this.getView().getFormShowParameter().getCustomParam("showmcinfo");
		// Boolean.parseBoolean gives false for null or any text other than "true" (any case), so a
		// missing parameter leaves only the local option.
		buildTypeItems(Boolean.parseBoolean(showmcinfo));
		//默认本级财务报表
    	OpenDeclareUtils.openDeclarePage(this.getView(), sheetname, false);
	}
	
	private void buildTypeItems(Boolean includinghbxx){
		List<ComboItem> list = new ArrayList<ComboItem>();
    	list.add(new ComboItem(new LocaleString(ResManager.loadKDString("本级财务报表", "DeclareSelectPlugin_3", "taxc-tcvvt", new Object[0])), "bjcwbb"));
    	if(includinghbxx) {
	    	list.add(new ComboItem(new LocaleString(ResManager.loadKDString("合并财务报表", "DeclareSelectPlugin_4", "taxc-tcvvt", new Object[0])), "hbcwbb"));
	    	list.add(new ComboItem(new LocaleString(ResManager.loadKDString("集团名册报送", "DeclareSelectPlugin_5", "taxc-tcvvt", new Object[0])), "jtmcbs"));
    	}
    	ComboEdit type = this.getControl("type");
        type.setComboItems(list);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if("type".equals(e.getProperty().getName())) {
			// Only the first change-set entry is read.
			Object type = e.getChangeSet()[0].getNewValue();
			if("bjcwbb".equals(type)) {
				OpenDeclareUtils.openDeclarePage(this.getView(), sheetname, false);
			}else if("hbcwbb".equals(type)) {
				OpenDeclareUtils.openDeclarePage(this.getView(), hbsheetname, false);
			}else {//默认名册报送
				// Every value other than "bjcwbb" and "hbcwbb" lands here, including "jtmcbs" and
				// null, and only this branch passes true.
				OpenDeclareUtils.openDeclarePage(this.getView(), mcsheetname, true);
			}
		}
	}
	
}
