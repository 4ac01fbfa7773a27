/*
 * Reads tcvvt_accessconfig rows for caller-built filters, returning only the id, organization id,
 * access project id and declare type columns.
 */
package kd.taxc.tcvvt.business.finance;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TcvvtAccessconfigBusinessImpl {

    public static DynamicObjectCollection queryAccessConfigByOrgAndProject(QFilter[] filters) {
        return QueryServiceHelper.query("tcvvt_accessconfig","id,org.id,accessproject.id,declaretype",filters);
    }
}
