// Tax base module stand-in: where an older declaration workbench keeps its step status: the
// entity whose record of an org and period (orgid, startdate, enddate) holds "status".
package kd.taxc.bdtaxr.common.taxdeclare;

public interface IStatusService {
    String getStatusEntity();
}
