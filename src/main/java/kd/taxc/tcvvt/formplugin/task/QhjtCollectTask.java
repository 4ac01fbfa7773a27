/*
 * Scheduled task whose execute ignores the request context and parameters and calls
 * QhjtCommonBusiness.syncData with the fixed value 1L and null.
 */
package kd.taxc.tcvvt.formplugin.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.tcvvt.business.qhjt.QhjtCommonBusiness;

public class QhjtCollectTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        QhjtCommonBusiness.syncData(1L,null);
    }
}
