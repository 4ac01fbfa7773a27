package kd.taxc.tcvvt.common.helper;

import java.util.List;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 集成数据拷贝：按流程编码启动集成服务流程
 */
public class ISCDataCopyHelper {

    /**
     * Starts the integration flow numbered flowNumber once with the given params (one map of
     * flow parameters per element) and does not wait for it to finish.
     */
    public static void asyncInvokeBizByIscFlowServiceWithParams(String flowNumber, List<Object> params) {
        DispatchServiceHelper.invokeBizService("isc", "isc", "FlowService", "startAsync", flowNumber, params);
    }
}
