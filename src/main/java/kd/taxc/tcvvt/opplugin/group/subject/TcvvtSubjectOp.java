/*
 * Registers a validator for subject table operations. Its validate method is empty, so no record
 * is ever given an error and every record passes through to the operation.
 */
package kd.taxc.tcvvt.opplugin.group.subject;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 处理科目表的操作
 */
public class TcvvtSubjectOp extends AbstractOperationServicePlugIn {
    /**
     * 组织标识
     */
    private static final String BOS_ORG = "bos_org";

    /**
     * 添加科目的校验器
     * @param e 事件参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // No error message is added to any entity here.
        e.getValidators().add(new AbstractValidator() {
            /**
             * 校验方法，当校验不过时添加错误信息即可
             */
            @Override
            public void validate() {
            }
        });
    }

}
