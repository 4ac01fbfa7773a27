/*
 * Report data plugin whose query returns null for every parameter, so it supplies no rows.
 */
package kd.taxc.tcvvt.formplugin.rollinformation;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;

@Deprecated
public class GroupRollRptDataPlugin extends AbstractReportListDataPlugin {
	@Override
	public DataSet query(ReportQueryParam queryParam, Object arg1) throws Throwable {
		return null;
	}
}
