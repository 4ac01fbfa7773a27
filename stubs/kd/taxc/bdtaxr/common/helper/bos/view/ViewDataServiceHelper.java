// Tax base module stand-in: orgs by org view. An org belongs to a view (e.g. "10", accounting)
// when bos_org_structure holds a row for it under that view.
package kd.taxc.bdtaxr.common.helper.bos.view;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class ViewDataServiceHelper {
    public static TaxResult<DynamicObject[]> queryOrgUnitByOrgIdsAndViewNumber(List<Long> orgIds, String viewNumber) {
        List<Object> inView = QueryServiceHelper.query("bos_org_structure", "org",
            new QFilter[] {new QFilter("view", "=", viewNumber), new QFilter("org", "in", orgIds)})
            .stream().map(r -> r.get("org")).collect(java.util.stream.Collectors.toList());
        return TaxResult.ok(BusinessDataServiceHelper.load("bos_org", "id,number,name",
            new QFilter[] {new QFilter("id", "in", inView)}));
    }
}
