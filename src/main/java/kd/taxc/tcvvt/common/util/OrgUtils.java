/*
 * Queries tax organisations, builds a date-validity filter for organisation records and turns
 * organisation maps into combo box items. getQFilter checks effectdate and invaliddate against a
 * date derived from a period end. getComboItems puts the current request's organisation first.
 */
package kd.taxc.tcvvt.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUtils {

    public static final String FORM_ORG_GROUP = "tctb_org_group_latest";
    private static final String FIELD_EFFECTDATE = "effectdate";
    private static final String FIELD_INVALIDDATE = "invaliddate";

    public static DynamicObjectCollection queryTaxOrg(String selectFields, QFilter filter) {
        // The single filter is wrapped in an array because QueryServiceHelper.query takes an array
        // of filters.
        return QueryServiceHelper.query("tctb_tax_main", selectFields, new QFilter[]{filter});
    }

    public static QFilter getQFilter(Date enddate) {
            // A record matches when it took effect on or before the date that getLastDateOfMonth1
            // derives from enddate. Its invaliddate must also be on or after that date, or null as
            // in the second branch.
            QFilter q = new QFilter(FIELD_EFFECTDATE, "<=", DateUtils.getLastDateOfMonth1(enddate))
                    .and(FIELD_INVALIDDATE, ">=", DateUtils.getLastDateOfMonth1(enddate));
            q = q.or(new QFilter(FIELD_EFFECTDATE, "<=", DateUtils.getLastDateOfMonth1(enddate))
                    .and(QFilter.isNull(FIELD_INVALIDDATE)));

            return q;
    }

    public static List<ComboItem> getComboItems( List<Map<String, String>> orgList) {
        // The current organisation id is turned into a string so it can be compared with the
        // string ids in the maps.
        String orgID = String.valueOf(RequestContext.get().getOrgId());
        int index = -1;
        int orgIndex = -1;
        List<ComboItem> combos = new ArrayList<>(orgList.size());

        for (Map<String, String> map : orgList) {
            index++;
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(map.get("name")));
            item.setValue(map.get("id"));
            combos.add(item);
            // If the id appears more than once, the last position wins.
            if (orgID.equals(item.getValue())) {
                orgIndex = index;
            }
        }

        // 当前组织提前显示为第一项
        if (orgIndex > 0) {
            Collections.swap(combos, 0, orgIndex);
        }
        return combos;
    }
}
