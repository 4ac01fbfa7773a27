// Host stand-in: runs an operation's service part on rows (host.Operations).
package kd.bos.servicehelper.operation;

import host.Operations;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
        OperateOption option) {
        return Operations.execute(entityNumber, operationKey, dataEntities, option);
    }
}
