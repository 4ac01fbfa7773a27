// Host stand-in: a check an operation plug-in adds; errors go to the operation's result.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private String entityKey;
    private final ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        OperateErrorInfo info = new OperateErrorInfo(message, dataEntity.getBillPkId());
        info.setRowIndex(dataEntity.getDataEntityIndex());
        validateResult.addErrorInfo(info);
    }

    /**
     * Records a plain error here, because this stub keeps no error level, so fatal and ordinary
     * errors look the same.
     */
    protected void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addErrorMessage(dataEntity, message);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String message) {
        addErrorMessage(dataEntity, message);
    }

    /**
     * This is empty here, so warnings are dropped, unlike the host's validator, which records
     * them.
     */
    protected void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
    }
}
