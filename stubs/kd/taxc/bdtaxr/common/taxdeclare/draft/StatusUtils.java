// Tax base module stand-in: drafts (working papers, tctb_draft_main) of an org and period.
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class StatusUtils {
    public static DynamicObject queryOne(String draftType, String orgId, String start, String end, String purpose) {
        return QueryServiceHelper.queryOne("tctb_draft_main", "id,billno,billstatus,type", filters(draftType, orgId, start, end, purpose));
    }

    public static void delete(String draftType, String orgId, String start, String end, String purpose) {
        Host.emit("draftDelete", draftType, "org", orgId);
        DeleteServiceHelper.delete("tctb_draft_main", filters(draftType, orgId, start, end, purpose));
    }

    private static QFilter[] filters(String draftType, String orgId, String start, String end, String purpose) {
        return new QFilter[] {new QFilter("org", "=", Long.parseLong(orgId)), new QFilter("templatetype", "=", draftType),
            new QFilter("startdate", "=", DateUtils.stringToDate(start)), new QFilter("enddate", "=", DateUtils.stringToDate(end)),
            new QFilter("draftpurpose", "=", purpose)};
    }
}
