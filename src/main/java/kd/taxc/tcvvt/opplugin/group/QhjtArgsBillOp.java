/*
 * Validates the group-argument bill before its operation runs. When the issyncnszt flag is on, the
 * group reference jtmc is required, and a missing group is a fatal error for that row. When the
 * flag is off, any group value is cleared from the entity.
 */
package kd.taxc.tcvvt.opplugin.group;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

public class QhjtArgsBillOp extends AbstractOperationServicePlugIn {
    /**
     * 在操作校验环节添加校验器：同步纳税主体时必须填写所属集团
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dyo = dataEntity.getDataEntity();
                    boolean issyncnszt = dyo.getBoolean("issyncnszt");
                    DynamicObject jtmc = dyo.getDynamicObject("jtmc");
                    if (issyncnszt && jtmc == null) {
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“所属集团”。", "QhjtArgsBillOp_0", "taxc-tcvvt"));
                    }
                    // The clearing happens during validation, so a row reaching the operation with
                    // the flag off never carries a group.
                    if (!issyncnszt && jtmc != null) {
                        // 不同步时清空集团信息
                        dyo.set("jtmc", null);
                    }
                }
            }
        });
    }

}
