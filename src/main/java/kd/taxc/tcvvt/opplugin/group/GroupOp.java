/*
 * Validates group records in the tcvvt_group form before an operation goes ahead. It registers one
 * validator that walks the batch in order and adds a fatal error for each rule an entity breaks.
 * The rules cover start date after end date, a validity range overlapping another record with the
 * same login account or the same taxpayer (nsrmc), the phone format, the quoofreview value, a
 * disabled taxpayer or parent organization, and a changed taxpayer on records whose datasource is
 * "sjtb". Overlap checks look at both stored rows and entities earlier in the same batch, using
 * check and chekcInterDate. Open-ended ranges have a null end date.
 */
package kd.taxc.tcvvt.opplugin.group;

import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvvt.common.constant.PatternUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class GroupOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 集团维护的开始时间不能大于结束时间
        // 登录账号、纳税人名称在有效期内不能重复
        // 手机号码 正则表达式 判断
        // 无效组织不可用
        List<Long> disabledOrgIds = getDisabledOrgList();
        // Validates entities in batch order. disabledOrgIds is loaded once, before the validator is
        // added, so every entity in the operation is checked against the same disabled-org list.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Collects the entities already checked in this batch (each is added at the end of
                // its loop pass), so a later entity is also compared with earlier unsaved ones; a
                // clash between two batch entities is reported only on the later one.
                DynamicObjectCollection entityList = new DynamicObjectCollection();
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject entity = dataEntity.getDataEntity();
                    Date startdate = entity.getDate("startdate");
                    Date enddate = entity.getDate("enddate");
                    String datasource = entity.getString("datasource");
                    // A null end date means the range is open-ended, so only a present end date is
                    // compared.
                    if(enddate != null && startdate.compareTo(enddate) > 0) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("有效期起必须≤有效期止。", "GroupOp_0", "taxc-tcvvt"));
                    }
                    String loginaccount = entity.getString("loginaccount");
                    // 只存在相交情况时才有提示 用id判断
                    if(StringUtils.isNotEmpty(loginaccount)) {
                        QFilter filter = new QFilter("loginaccount", "=", loginaccount);
                        // An existing record is excluded by its own id so that editing it does not
                        // clash with its stored copy; a new record has no pk and is compared with
                        // every stored row.
                        if(dataEntity.getBillPkId() != null) {
                            QFilter idFilter = new QFilter("id", "!=", dataEntity.getBillPkId());
                            filter.and(idFilter);
                        }
                        // Only the date fields are read, since check needs nothing else.
                        DynamicObjectCollection dyoList = QueryServiceHelper.query("tcvvt_group",
                                "startdate,enddate,id,loginaccount", new QFilter[] { filter});
                        //与本批次已校验数据中的loginaccount比较
                        List<DynamicObject> sameLoginaccountDyoList = entityList.stream().filter(dynamicObject -> {
                            // Skips any batch entry whose id equals this entity's pk, so the
                            // entity is never matched against itself.
                            return loginaccount.equals(dynamicObject.getString("loginaccount")) && !dynamicObject.get("id").equals(dataEntity.getBillPkId());
                        } ).collect(Collectors.toList());
                        if(CollectionUtils.isNotEmpty(sameLoginaccountDyoList)) {
                            // Stored rows and matching batch rows are merged so check treats both
                            // the same way.
                            dyoList.addAll(sameLoginaccountDyoList);
                        }
                        if(GroupOp.this.check(dyoList, startdate, enddate)) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("有效期内已存在相同的“企业登录账号”，请修改。", "GroupOp_1", "taxc-tcvvt"));
                        }
                    }
                    // This taxpayer id also feeds the batch comparison below and the
                    // disabled-organization check.
                    Long id = entity.getLong("nsrmc.id");
                    QFilter filter = new QFilter("nsrmc", "=", entity.get("nsrmc.id"));
                    //同组织下，有效期交叉了需要提示
                    if(dataEntity.getBillPkId() != null) {
                        QFilter idFilter = new QFilter("id", "!=", dataEntity.getBillPkId());
                        filter.and(idFilter);
                    }
                    DynamicObjectCollection dyoList = QueryServiceHelper.query("tcvvt_group",
                            "startdate,enddate,id,nsrmc", new QFilter[] { filter });
                    List<DynamicObject> sameNsrmcDyoList = entityList.stream().filter(dynamicObject -> {
                        return id.compareTo(dynamicObject.getLong("nsrmc.id")) == 0 && !dynamicObject.get("id").equals(dataEntity.getBillPkId());
                    }).collect(Collectors.toList());
                    if(CollectionUtils.isNotEmpty(sameNsrmcDyoList)) {
                        dyoList.addAll(sameNsrmcDyoList);
                    }
                    if(GroupOp.this.check(dyoList, startdate, enddate)) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("有效期内已存在相同的“纳税人名称”，请修改。", "GroupOp_2", "taxc-tcvvt"));
                    }
                    // 手机号码校验
                    String cellphoneno = entity.getString("cellphoneno");
                    // Spaces are removed first, so a value made only of spaces counts as empty and
                    // skips the phone check.
                    if(StringUtils.isNotEmpty(cellphoneno)){
                        cellphoneno = cellphoneno.replaceAll(" ","");
                    }
                    if(StringUtils.isNotEmpty(cellphoneno)){
                        if(cellphoneno.contains("-")) {
                            // With a dash, only the second segment is tested; for example
                            // "852-91234567" becomes "91234567", and "a-b-c" keeps just "b".
                            String[] split = cellphoneno.split("-", -1);
                            cellphoneno = split[1];
                        }
                        if(!GroupOp.isPhone(cellphoneno)) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("请输入正确的手机号码 。", "GroupOp_3", "taxc-tcvvt"));
                        }
                    }
                    // 企业集团确认情况校验
                    String quoofreview = entity.getString("quoofreview");
                    // Only the exact strings "1" and "0" pass; null or any other text is an error.
                    if(!"1".equals(quoofreview) && !"0".equals(quoofreview)) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("请输入企业集团确认情况。", "GroupOp_4", "taxc-tcvvt"));
                    }
                    //组织不可用
                    if (disabledOrgIds.contains(id)) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("该纳税人名称组织不可用。", "GroupOp_5", "taxc-tcvvt"));
                    }
                    //上级组织不可用
                    Long sjnsrmcid = entity.getLong("sjnsrmc.id");
                    if (disabledOrgIds.contains(sjnsrmcid)) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("该上级企业名称组织不可用。", "GroupOp_6", "taxc-tcvvt"));
                    }
                    
                    // For synced records, the stored taxpayer id is reloaded by the entity's id
                    // and must not change; a record with no stored row passes.
                    if ("sjtb".equals(datasource)) {
                    	DynamicObject dataFromDb = QueryServiceHelper.queryOne("tcvvt_group", "nsrmc.id", new QFilter[] {new QFilter("id", "=", entity.get("id"))});
                    	if (dataFromDb != null) {
                    		if (id.longValue() != dataFromDb.getLong("nsrmc.id")) {
                    			this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("数据同步类型的数据不能修改税务组织。", "GroupOp_7", "taxc-tcvvt"));
                    		}
                    	}
                    }
                    
                    // Added even when errors were reported above, so later entities are still
                    // compared with it.
                    entityList.add(entity);
                }
            }
        });
    }

    /**
     * True when the value fully matches any one of the four patterns; null gives false.
     */
    public static boolean isPhone(CharSequence value) {
        return GroupOp.isMobile(value) || GroupOp.isMobileHk(value) || GroupOp.isMobileTw(value) || GroupOp.isMobileMo(value);
    }

    public static boolean isMobile(CharSequence value) {
        return GroupOp.isMatch(PatternUtils.MOBILE, value);
    }

    public static boolean isMobileHk(CharSequence value) {
        return GroupOp.isMatch(PatternUtils.MOBILE_HK, value);
    }

    /**
     * 判断是否为台湾的手机号
     */
    public static boolean isMobileTw(CharSequence value) {
        return GroupOp.isMatch(PatternUtils.MOBILE_TW, value);
    }

    /**
     * 判断是否为澳门的手机号
     */
    public static boolean isMobileMo(CharSequence value) {
        return GroupOp.isMatch(PatternUtils.MOBILE_MO, value);
    }

    /**
     * 判断是否符合指定的正则表达式
     */
    public static boolean isMatch(Pattern pattern, CharSequence value) {
        // Uses matches(), so the whole value must fit the pattern; a null pattern or value gives
        // false.
        return pattern != null && value != null && pattern.matcher(value).matches();
    }

    /**
     * Returns true at the first candidate whose range overlaps the input range; a null or empty
     * collection gives false.
     */
    private boolean check(DynamicObjectCollection dynamicObjects, Date startDateInput, Date endDateInput) {
        if(CollectionUtils.isEmpty(dynamicObjects)) {
            return false;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            Date startdate = dynamicObject.getDate("startdate");
            Date enddate = dynamicObject.getDate("enddate");
            // 有效期相交则为true
            if (chekcInterDate(startdate, enddate, startDateInput, endDateInput)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Treats both ranges as closed, so touching endpoints count as overlap: stored day 1 to day 10
     * and input day 10 to day 15 give 10 <= 10 and 15 >= 1, so true. A null end on either side
     * makes that range open-ended, so only the other bound is compared.
     */
    private boolean chekcInterDate(Date startDate, Date endDate, Date startDateInput, Date endDateInput) {
        if (endDate == null) {
            return endDateInput == null || endDateInput.compareTo(startDate) >= 0;
        }
        if (endDateInput == null) {
            return startDateInput.compareTo(endDate) <= 0;
        }
        return startDateInput.compareTo(endDate) <= 0 && endDateInput.compareTo(startDate) >= 0;
    }

    private List<Long> getDisabledOrgList() {
        // Selects tax organizations whose status is "3" or that are not marked as taxpayers;
        // either condition puts the organization on the disabled list.
        QFilter statusFilter = new QFilter("status", "=", "3");
        QFilter nsQFilter = new QFilter("istaxpayer", "!=", "1");

        DynamicObjectCollection collection = QueryServiceHelper.query("bastax_taxorg", "id,org.id as orgid", new QFilter[] { statusFilter.or(nsQFilter)});
        // Returns the linked org ids (alias orgid), which is what the nsrmc and sjnsrmc ids are
        // compared with.
        return collection.stream().map(o -> { return o.getLong("orgid"); }).collect(Collectors.toList());
    }
}
