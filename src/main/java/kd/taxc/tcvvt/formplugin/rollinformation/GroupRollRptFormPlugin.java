/*
 * Report form plugin registered as a hyperlink listener whose click handler does nothing, so link
 * clicks trigger no action here.
 */
package kd.taxc.tcvvt.formplugin.rollinformation;

import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.report.plugin.AbstractReportFormPlugin;

@Deprecated
public class GroupRollRptFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
	
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
	}
}
