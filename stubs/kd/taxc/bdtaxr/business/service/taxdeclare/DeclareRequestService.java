// Tax base module stand-in: builds the request a declaration page is opened with.
package kd.taxc.bdtaxr.business.service.taxdeclare;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public interface DeclareRequestService {
    DeclareRequestModel build(String requestJson);
}
