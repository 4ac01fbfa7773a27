package kd.taxc.tcvvt.common.upgrade;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.service.upgrade.IUpgradeService;

/**
 * 数据升级基类：升级日志的收集与输出
 */
public abstract class AbstractUpgradeFormPlugin extends AbstractFormPlugin implements IUpgradeService {

    protected static final String INFO = "INFO";

    protected static final String SUCCESS_INFO = "DATA UPGRADE SUCCESS";

    protected static final String ERROR_INFO = "DATA UPGRADE ERROR";

    /**
     * The log lines of this upgrade, handed back in its result.
     */
    protected final StringBuilder logs = new StringBuilder();

    /**
     * The data being upgraded, put at the head of the error info when the upgrade fails.
     */
    protected String currentData = "";

    protected abstract IUpgradeService getService();

    protected abstract Log getLogger();

    /**
     * Adds a line "[level] message" to the upgrade's log and writes it to the logger.
     */
    protected void addLog(String level, String message) {
        logs.append('[').append(level).append("] ").append(message).append('\n');
        getLogger().info(message);
    }

    protected String getStackTraceMessage(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
