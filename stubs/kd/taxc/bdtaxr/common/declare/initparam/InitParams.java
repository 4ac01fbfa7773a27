// Tax base module stand-in: a template's builder of the business parameters a declaration page is
// loaded with (named by the template's "initparams").
package kd.taxc.bdtaxr.common.declare.initparam;

import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public interface InitParams {
    Map<String, String> buildBizParam(DeclareRequestModel requestModel);
}
