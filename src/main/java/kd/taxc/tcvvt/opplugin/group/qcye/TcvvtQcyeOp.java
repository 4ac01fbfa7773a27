/*
 * Registers a validator for opening balance operations whose validate method adds no error
 * messages, so it rejects no record and the operation goes on unchecked.
 */
package kd.taxc.tcvvt.opplugin.group.qcye;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 期初余额操作
 */
public class TcvvtQcyeOp extends AbstractOperationServicePlugIn {
    /**
     * 组织标识
     */
    private static final String BOS_ORG = "bos_org";

    /**
     * 添加期初余额的校验器
     * @param e 事件参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is added straight to the validator list, which has the same effect as
        // calling addValidator.
        e.getValidators().add(new AbstractValidator() {
            /**
             * 校验方法，当前不做任何校验
             */
            @Override
            public void validate() {
            }
        });
    }

}
