/*
 * Checks organization licenses through TaxcLicenseCheckDataServiceHelper, skipping organizations
 * that MainReportUtil reports as zero-declare. The single-organization form signals only by
 * throwing an exception, while the batch form returns a map of results per organization.
 */
package kd.taxc.tcvvt.business.finance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.tcvvt.common.util.MainReportUtil;

import org.apache.commons.lang3.ObjectUtils;

public class TcvvtLicenseCheckBusinessImpl {
    /**
     * 是否启动证照
     */
    private static final boolean ISOPENLICENSE = true;


    public static void orgLicenseCheck(String orgId,String appId){
        // Nothing happens for a null or empty orgId.
        if(!ObjectUtils.isEmpty(orgId)){
            boolean isZeroDeclare = MainReportUtil.isZeroDeclareOrg(orgId);
            if(!ObjectUtils.isEmpty(orgId) && !isZeroDeclare){
                // Long.parseLong throws NumberFormatException if orgId is not a decimal number.
                TaxResult<Boolean> license = TaxcLicenseCheckDataServiceHelper.check(Long.parseLong(orgId),appId);
                // Throws a KDBizException with the service's message only when the result, its
                // code and its data are all present, the code equals the success code ignoring
                // case, and the data is TRUE; any other outcome returns normally.
                if (!ObjectUtils.isEmpty(license) && !ObjectUtils.isEmpty(license.getData()) &&
                        !ObjectUtils.isEmpty(license.getCode()) && license.getCode().equalsIgnoreCase(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode()) &&
                        license.getData().equals(Boolean.TRUE)) {
                    throw new KDBizException(license.getMessage());
                }
            }
        }
    }

    /**
     * Orgs whose zero-declare flag is false or unset are batch-checked. Orgs whose flag is true
     * map to false. An empty zero-declare query gives an empty result.
     */
    public static Map<Long,Boolean> orgLicenseCheck(List<Long> orgIds,String appId){
        // Orgs absent from the zero-declare query's map get no entry, and checked orgs appear only
        // when the batch service reports success with non-empty data.
        Map<Long, Boolean> result = new HashMap<>(12);
        if(!ObjectUtils.isEmpty(orgIds)){
            Map<Long, Object> queryZeroDeclareOrgs = MainReportUtil.queryZeroDeclareOrgs(orgIds);
            if(ObjectUtils.isNotEmpty(queryZeroDeclareOrgs)){
                List<Long> needCheckOrgList = new ArrayList<>(12);
                Set<Map.Entry<Long, Object>> entries = queryZeroDeclareOrgs.entrySet();
                entries.stream().forEach(o->{
                    if(!Boolean.TRUE.equals(o.getValue())) {
                        needCheckOrgList.add(o.getKey());
                    }else {
                        result.put(o.getKey(),false);
                    }
                });
                // This is called even when every org is zero-declare, in which case it receives an
                // empty list.
                TaxResult<Map<Long, Boolean>> mapTaxResult = TaxcLicenseCheckDataServiceHelper.checkBatch(needCheckOrgList, appId);
                if (mapTaxResult.isSuccess() && ObjectUtils.isNotEmpty(mapTaxResult.getData())) {
                    result.putAll(mapTaxResult.getData());
                }
            }
        }
        return result;
    }

}
