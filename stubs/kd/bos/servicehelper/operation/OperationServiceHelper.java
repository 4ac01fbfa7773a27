// Host stand-in: runs an operation of an entity on stored rows through the operation pipeline.
package kd.bos.servicehelper.operation;

import host.Operations;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        DynamicObject[] rows = Store.get().find(entityNumber, new QFilter[] {new QFilter("id", "in", ids)})
            .toArray(new DynamicObject[0]);
        return Operations.execute(entityNumber, operationKey, rows, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
        OperateOption option) {
        return Operations.execute(entityNumber, operationKey, dataEntities, option);
    }
}
