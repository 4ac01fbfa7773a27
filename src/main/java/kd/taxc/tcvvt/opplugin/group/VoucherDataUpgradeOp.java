/*
 * Runs an upgrade step before the upgrade SQL that pads one-digit voucher accounting period values
 * with a leading zero. beforeExecuteSqlWithResult times the update and catches any Throwable. It
 * then reports success, or the failure with its stack trace, in an UpgradeResult whose log carries
 * the accumulated logs.
 */
package kd.taxc.tcvvt.opplugin.group;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.tcvvt.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.tcvvt.common.util.DBUtils;

/**
 * 凭证管理 凭证期间升级改造
 *
 */
public class VoucherDataUpgradeOp extends AbstractUpgradeFormPlugin {

	private static final Log LOGGER = LogFactory.getLog(VoucherDataUpgradeOp.class);

	@Override
	protected IUpgradeService getService() {
		// The plugin acts as its own upgrade service.
		return this;
	}

	@Override
	protected Log getLogger() {
		return LOGGER;
	}

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		boolean success = true;
		String log = SUCCESS_INFO, info = SUCCESS_INFO;
		addLog(INFO, "DATA UPGRADE START");
		long startTime = System.currentTimeMillis();
		try {
			// 开始升级
			update();
		} catch (Throwable t) {
			success = false;
			// On failure, both the log and the error info start with the inherited currentData.
			log = currentData + '\n' + ERROR_INFO + '\n';
			info = currentData + '\n' + getStackTraceMessage(t);
			LOGGER.error(ERROR_INFO, t);
		}
		addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%S", System.currentTimeMillis() - startTime));
		// 设置以上日志到result中并取回返回给客户端
		logs.append(log);
		logs.append('\n');
		result.setLog(logs.toString());
		result.setSuccess(success);
		result.setEl("");
		result.setErrorInfo(info);
		return result;
	}

	/**
	 * 将凭证会计期间中一位的月份值补零为两位
	 */
	private void update() {
		List<String> monthList = Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9");
		// 先把一位值的转为两位（例如01，02，03）
		for (String month : monthList) {
			// Each statement matches only the exact one-character value, so values already like
			// "01" or "10" are left alone and a second run changes nothing more. Example: "3"
			// becomes "03".
			DBUtils.execute("update t_tcvvt_voucher set  fkjqj  = '0" + month + "'  where  fkjqj  = '" + month + "';");
		}
		addLog(INFO, ResManager.loadKDString("升级已完成", "VoucherDataUpgradeOp_0", "taxc-tcvvt"));
	}

}
