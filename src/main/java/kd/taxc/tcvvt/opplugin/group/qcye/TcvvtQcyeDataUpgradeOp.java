/*
 * Runs a data upgrade on opening balance records that pads the accounting period code with a
 * leading zero. getService returns the plugin itself, so the upgrade hook below is what runs. That
 * hook calls update, catches any failure, and returns an UpgradeResult that holds the log and the
 * error details.
 */
package kd.taxc.tcvvt.opplugin.group.qcye;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcvvt.common.upgrade.AbstractUpgradeFormPlugin;

/**
 * 期初余额数据升级
 * 会计期间（10、11、12除外）不以0开头的，补上前导0
 */
public class TcvvtQcyeDataUpgradeOp extends AbstractUpgradeFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(TcvvtQcyeDataUpgradeOp.class);

    @Override
    protected IUpgradeService getService() {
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
        String log = SUCCESS_INFO;
        String info = SUCCESS_INFO;
        addLog(INFO, "DATA UPGRADE START");
        long startTime = System.currentTimeMillis();
        // Any Throwable, errors included, is caught here. That way a result is always returned,
        // marked failed and carrying the stack trace, and the exception does not escape.
        try {
            update();
        } catch (Throwable t) {
            success = false;
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }
        // The elapsed time is logged whether update succeeded or failed.
        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%S", System.currentTimeMillis() - startTime));
        logs.append(log);
        logs.append('\n');
        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    /**
     * 数据升级入口方法
     * 补齐会计期间的前导0并保存，升级的数据记入日志
     */
    private void update() {
        // Records whose period is already 10, 11 or 12 are filtered out in the query and are never
        // touched.
        List<String> kjqjs = new ArrayList<>(3);
        kjqjs.add("10");
        kjqjs.add("11");
        kjqjs.add("12");
        List<DynamicObject> updateDatas = new ArrayList<>();
        DynamicObject[] qcyes = BusinessDataServiceHelper.load("tcvvt_clique_qcye", "id,org,kjqj,nd_dm",
                new QFilter[]{new QFilter("kjqj", "not in", kjqjs)});
        for (DynamicObject qcye : qcyes) {
            String kjqj = qcye.getString("kjqj");
            // Only periods that do not already start with 0 are changed: "3" becomes "03", while
            // "03" is left alone. This means a second run changes nothing.
            if (!kjqj.startsWith("0")) {
                qcye.set("kjqj", new StringBuilder("0").append(kjqj).toString());
                updateDatas.add(qcye);
            }
        }
        // Only the changed records are saved, all in one call.
        SaveServiceHelper.save(updateDatas.stream().toArray(DynamicObject[]::new));
        addLog(INFO, ResManager.loadKDString("共升级%s条数据。", "TcvvtQcyeDataUpgradeOp_0", "taxc-tcvvt", updateDatas.size()));
        // Each upgraded record is logged with its organization name, year code and new period.
        updateDatas.stream().forEach(o -> addLog(INFO, o.getString("org.name") + " " + o.getString("nd_dm") + " " + o.getString("kjqj")));
    }
}
