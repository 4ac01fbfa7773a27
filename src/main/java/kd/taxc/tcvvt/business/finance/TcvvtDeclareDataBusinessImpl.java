/*
 * Static lookups over declaration data, with no shared state. They load a tcvat_nsrxx record by
 * id, find a tcvvt_message record by organization, exact period, type and template, and resolve a
 * template id to its number. They also list check reports for a template number and test whether a
 * filed return of certain types falls on a period. Each method builds its own filters and issues a
 * single query.
 */
package kd.taxc.tcvvt.business.finance;

import com.google.common.collect.Lists;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TcvvtDeclareDataBusinessImpl {

    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";

    public static DynamicObject queryDeclareObjBySbbid(Long objectId) {
        return BusinessDataServiceHelper.loadSingle(objectId, "tcvat_nsrxx");
    }

    public static DynamicObject queryMessageObjByOrgAndDate(Long orgid, Date skssqq, Date skssqz, String nsrtype, String templateid) {
        QFilter orgQ = new QFilter("orgid", "=", orgid);
        QFilter startFilter = new QFilter("startdate", QCP.equals, skssqq);
        QFilter endFilter = new QFilter("enddate", QCP.equals, skssqz);
        QFilter nsrtypeQ = new QFilter("type", QCP.equals, nsrtype);
        QFilter templateidQ = new QFilter("templateid", QCP.equals, templateid);

        return BusinessDataServiceHelper.loadSingle("tcvvt_message", new QFilter[]{orgQ, startFilter, endFilter, nsrtypeQ, templateidQ});
    }


    public static DynamicObject queryTemplateNumberByTemplateId(String templateId) {
        // Long.parseLong throws NumberFormatException when templateId is null or not a decimal
        // number, before any query runs.
        QFilter templateIdQ = new QFilter("id", QCP.equals, Long.parseLong(templateId));
        return QueryServiceHelper.queryOne("bdtaxr_template_main",
                "number", new QFilter[]{templateIdQ});
    }

    public static DynamicObjectCollection queryCheckReportByTemplateNumebr(String templateNumebr) {
        // Matches on the report's type field, so the caller passes the template number here, not
        // the template id.
        QFilter templateNumebrQ = new QFilter("type", QCP.equals, templateNumebr);
        return QueryServiceHelper.query("tcvvt_check_report", "id, mainname", new QFilter[]{templateNumebrQ});
    }

    public static Boolean queryReportIntersection(String org, String reporttype, Date startDate, Date endDate) {
        QFilter orgIdFilter = new QFilter("org", QCP.equals, Long.parseLong(org));
        // Stays false when reporttype is neither aysb nor ajsb in any letter case, and in that
        // case no query is made.
        boolean exists = false;
        QFilter typeFilter = new QFilter("type", QCP.in, Lists.newArrayList("FR0001", "FR0002", "FR0003", "FR0004","FR0011"));

        if ("aysb".equalsIgnoreCase(reporttype)) {
            QFilter taxLimitFilter = new QFilter("taxlimit", QCP.equals, "season");
            // Quarterly case: a record matches when its own period contains startDate; endDate is
            // not used at all.
            QFilter skssqqzFilter = new QFilter(SKSSQQ, "<=", startDate)
                    .and(new QFilter(SKSSQZ, ">=", startDate));
            exists = QueryServiceHelper.exists("tcvat_nsrxx", new QFilter[]{orgIdFilter, typeFilter, taxLimitFilter, skssqqzFilter});

        } else if ("ajsb".equalsIgnoreCase(reporttype)) {
            QFilter taxLimitFilter = new QFilter("taxlimit", QCP.equals, "month");
            // Monthly case: a record matches only when its whole period lies inside
            // startDate..endDate, so for a three-month range any monthly record within it counts.
            QFilter skssqqzFilter = new QFilter(SKSSQQ, ">=", startDate)
                    .and(new QFilter(SKSSQZ, "<=", endDate));
            exists = QueryServiceHelper.exists("tcvat_nsrxx", new QFilter[]{orgIdFilter, typeFilter, taxLimitFilter, skssqqzFilter});
        }
        return exists;
    }

    public static DynamicObject queryAttachmentIdsBySbbid(Long sbbid) {
        // Loads the same full tcvat_nsrxx record as queryDeclareObjBySbbid does.
        return BusinessDataServiceHelper.loadSingle(sbbid, "tcvat_nsrxx");
    }
}
