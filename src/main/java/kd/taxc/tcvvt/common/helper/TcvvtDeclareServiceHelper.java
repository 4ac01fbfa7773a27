package kd.taxc.tcvvt.common.helper;

import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;

/**
 * 财务报表申报数据服务
 */
public class TcvvtDeclareServiceHelper {

    /**
     * The cells of the declaration the request describes, filled from its business values.
     */
    public static DeclareResponseModel queryData(DeclareRequestModel requestModel) {
        return DeclareServiceHelper.queryData(requestModel);
    }

    /**
     * Clears the saved cells of the request's declaration, so it is built again.
     */
    public static void resetBySbbId(DeclareRequestModel requestModel) {
        DeclareServiceHelper.resetBySbbId(requestModel.getId());
    }
}
