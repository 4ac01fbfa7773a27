/*
 * Reads rows of the tcvvt_clique_account entity for a set of organizations in one year, returning
 * each row's org id, org name and level.
 */
package kd.taxc.tcvvt.business.qcye;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TcvvtCollectQcyeBusiness {

    /**
     * Both filters must match, so a row needs its org among oids and its nd_dm equal to year as
     * the exact string passed.
     */
    public static DynamicObjectCollection QueryAccountByOrgIdsAndNddm(List<Long> oids, String year) {
        QFilter orgFilter = new QFilter("org", QCP.in, oids);
        QFilter yearFilter = new QFilter("nd_dm", QCP.equals, year);

        return QueryServiceHelper.query("tcvvt_clique_account",
                "org.id,org.name,level", new QFilter[]{orgFilter, yearFilter});
    }
}
