/*
 * Wraps the tax-organization and declaration-management data service helpers so callers get plain
 * booleans, id lists or record lists instead of TaxResult envelopes. Each method calls one helper,
 * checks the envelope for success and unpacks the data; on any other outcome it returns false or
 * an empty list. Most methods count as success only a non-empty envelope whose code equals
 * TAXC_SUCCESS_CODE, while the permission and no-status queries rely on isSuccess. No state is
 * shared between calls.
 */
package kd.taxc.tcvvt.business.taxorg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.utils.EmptyCheckUtils;

/**
 * 企业基本信息
 */
public class TcvvtTaxOrgCommonBusiness {
    /**
     * 判断指定的组织是否存在企业信息
     * @param orgid
     * @return
     */
    public static boolean isTaxcOrgExistByOrgId(Long orgid) {
        TaxResult<Boolean> taxResult = TaxcOrgDataServiceHelper.isTaxcOrgExistByOrgId(orgid);
        // Defaults to false, so a null envelope or a non-success code reads as "no enterprise
        // record" rather than an error.
        boolean isExist = false;
        // Only when the envelope is non-empty and its code matches the shared success code is the
        // boxed payload unboxed.
        if (EmptyCheckUtils.isNotEmpty(taxResult)
                && StringUtils.equals(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
            isExist = taxResult.getData();
        }
        return isExist;
    }

    /**
     * 判断是否为纳税人(索引中类型为纳税人的企业信息记录)
     * @param orgid
     * @return
     */
    public static boolean isTaxcOrgExistByOrgIdAndIsTaxpayer(Long orgid) {
        // Same unwrapping as the previous method, but the helper limits the check to index records
        // of taxpayer type.
        TaxResult<Boolean> taxResult = TaxcOrgDataServiceHelper.isTaxcOrgExistByOrgIdAndIsTaxpayer(orgid);
        boolean isExist = false;
        if (EmptyCheckUtils.isNotEmpty(taxResult)
                && StringUtils.equals(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(),taxResult.getCode())) {
            isExist = taxResult.getData();
        }
        return isExist;
    }

    /**
     * 查询纳税人(id)
     * @param orgIds
     * @return
     */
    public static List<Long> queryTaxcOrgByOrgIdAndIsTaxpayer(List<Long> orgIds) {
        // Capacity is sized to the input list, but the list is replaced on success, so this sizing
        // only matters for the empty fallback.
        List<Long> list = new ArrayList<>(orgIds.size());
        TaxResult<List<DynamicObject>> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgIdAndIsTaxpayer(orgIds);
        if (EmptyCheckUtils.isNotEmpty(taxResult)
                && StringUtils.equals(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(),taxResult.getCode())) {
            // Maps each returned record to its "id" field, so the result holds record ids in
            // helper order and may be shorter than orgIds when some orgs have no taxpayer record.
            list = taxResult.getData().stream().map(v-> v.getLong("id")).collect(Collectors.toList());
        }
        return list;
    }

    /**
     * 返回存在企业信息记录的组织id集合（索引类型为纳税人）
     * @return
     */
    public static List<Long> queryTaxcOrgIdByIsTaxpayer(){
        List<Long> list = new ArrayList<>();
        TaxResult<List<Long>> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgIdByIsTaxpayer();
        if (EmptyCheckUtils.isNotEmpty(taxResult)
                && StringUtils.equals(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(),taxResult.getCode())) {
            list = taxResult.getData();
        }
        return list;
    }

    /**
     * 查询申报管理信息对应的组织id
     * @param orgIds
     * @return
     */
    public static List<Long> queryTaxcMainOrgIdsByOrgIds(List<Long> orgIds) {
        List<Long> list = new ArrayList<>();
        TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(orgIds);
        if (EmptyCheckUtils.isNotEmpty(taxResult)
                && StringUtils.equals(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(),taxResult.getCode())) {
            // Reads the nested path taxorg.org.id, so the list holds the organization id of each
            // declaration record found, with duplicates kept if one org has several records.
            list = taxResult.getData().stream().map(v-> v.getLong("taxorg.org.id")).collect(Collectors.toList());
        }
        return list;
    }

    /**
     * 查询申报管理信息
     * @param orgIds
     * @return
     */
    public static List<DynamicObject> queryTaxcMainByOrgIds(List<Long> orgIds) {
        List<DynamicObject> list = new ArrayList<>();
        TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(orgIds);
        if (EmptyCheckUtils.isNotEmpty(taxResult)
                && StringUtils.equals(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(),taxResult.getCode())) {
            list = taxResult.getData();
        }
        return list;
    }

    /**
     * 按自定义filter查询组织id
     * @param orgIds
     * @param customFilters
     * @return
     */
    public static List<Long> queryTaxcMainByCustomFilter(List<Long> orgIds, QFilter[] customFilters){
        // Fixes the taxation system to the CHN mapping and passes no ordering.
        return queryByCustomFilter(orgIds,TaxationsysMappingEnum.CHN.getId(),customFilters,null);
    }

    /**
     * 查询包含权限的组织id
     * @param userId
     * @return
     */
    public static List<Long> queryTaxcOrgIdsWithPerm(Long userId) {
        TaxResult<List<Long>> result = TaxcCombineDataServiceHelper.queryTaxcOrgIdsWithPerm(userId);
        // On failure a fresh empty list is returned instead of the helper's data.
        if (result.isSuccess()) {
            return result.getData();
        }
        return new ArrayList<>(0);
    }

    /**
     * Asks the helper to select only taxorg.org.id, then maps each row of the returned collection
     * to that id.
     */
    private static List<Long> queryByCustomFilter(List<Long> orgIds,Long taxationsysId,QFilter[] customFilters,String orderBy){
        List<Long> list = new ArrayList<>();
        TaxResult<DynamicObjectCollection> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByCustomFilter(orgIds,taxationsysId,"taxorg.org.id",customFilters,orderBy);
        if (EmptyCheckUtils.isNotEmpty(taxResult)
                && StringUtils.equals(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(),taxResult.getCode())) {
            list = taxResult.getData().stream().map(v-> v.getLong("taxorg.org.id")).collect(Collectors.toList());
        }
        return list;
    }

    public static List<Long> queryOrgIdByViewWithPerm(Long userId, String viewNumber) {
        List<Long> result = new ArrayList<>(12);
        TaxResult<List<Long>> listTaxResult = TaxcCombineDataServiceHelper.queryOrgIdByViewWithPerm(userId, viewNumber);
        // Returns the empty list when the envelope is empty, unsuccessful or carries empty data;
        // otherwise copies the data into a new list that the caller owns.
        if (ObjectUtils.isEmpty(listTaxResult) || !listTaxResult.isSuccess() || ObjectUtils.isEmpty(listTaxResult.getData())) {
            return result;
        }
        result.addAll(listTaxResult.getData());
        return result;
    }
    /**
     * 查询申报管理信息（不限状态）
     * @param orgsList
     * @return
     */
    public static List<DynamicObject> queryTaxMainInfoByOrgIds(List<Long> orgsList) {
        List<DynamicObject> result = new ArrayList<>(12);
        // Passes null as the second argument; per the method comment the query is not limited by
        // status.
        TaxResult<List<DynamicObject>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgIdsWithNoStatus(orgsList, null);
        if (ObjectUtils.isEmpty(listTaxResult) || !listTaxResult.isSuccess() || ObjectUtils.isEmpty(listTaxResult.getData())) {
            return result;
        }
        result.addAll(listTaxResult.getData());
        return result;
    }
}
