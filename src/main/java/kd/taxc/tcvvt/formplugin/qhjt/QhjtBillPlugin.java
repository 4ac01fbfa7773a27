/*
 * Hides the btnok button as data loads when this form is opened from a parent view whose entity is
 * tcvvt_group.
 */
package kd.taxc.tcvvt.formplugin.qhjt;

import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class QhjtBillPlugin extends AbstractFormPlugin {

	@Override
	public void loadData(LoadDataEventArgs e) {
		String entityId = this.getView().getParentView().getEntityId();
		// 从 tcvvt_group 页面打开时，隐藏确定按钮
		if("tcvvt_group".equalsIgnoreCase(entityId)) {
			this.getView().setVisible(false, "btnok");
		}
	}

}
