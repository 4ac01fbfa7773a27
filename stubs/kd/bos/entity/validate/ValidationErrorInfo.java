// Host stand-in: an error an operation plug-in adds to the operation's result.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
    private final ErrorLevel level;

    public ValidationErrorInfo(String entityKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
        String title, String message, ErrorLevel level) {
        super(message, pkValue);
        this.level = level;
    }

    public ErrorLevel getLevel() {
        return level;
    }
}
