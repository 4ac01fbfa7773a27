/*
 * Checks each account set record before the operation goes on, and also writes its year code. The
 * anonymous validator walks the records in the operation and runs a chain of checks that stops at
 * the first failure. The chain checks that no other account set has the same code and year, that
 * the accounting organization, the group code and the tax organization are usable, and that the
 * current user has add rights on both organizations. Each check runs only when the ones before it
 * passed, so a record gets at most one error message.
 */
package kd.taxc.tcvvt.opplugin.group.accountset;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcvvt.common.constant.PermItemConst;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.PermissionUtils;

/**
 * 处理账套表的操作
 */
public class AccountSetOp extends AbstractOperationServicePlugIn {
    /**
     * 组织标识
     */
    private static final String BOS_ORG = "bos_org";
    /**
     * 集团代码标识
     */
    private static final String TCVVT_QHJT = "tcvvt_qhjt";
    /**
     * 税务组织标识
     */
    private static final String BASTAX_TAXORG = "bastax_taxorg";

    /**
     * 添加账套的校验器：账套唯一、核算组织、集团代码、税务组织可用及用户组织权限
     * @param e 事件参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // A record fails when addErrorMessage is called for it. Because every later check sits in
        // the else branch of the one before, the first failing check decides which message the
        // user sees.
        e.addValidator(new AbstractValidator() {
            /**
             * 校验方法，当校验不过时添加错误信息即可
             */
            @Override
            public void validate() {
                // dataEntities holds the records submitted to this operation. Each one is checked
                // on its own, with no state shared between records.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // The record's own id is excluded from the duplicate query, so a record
                    // already saved with this code and year does not count as a duplicate of
                    // itself.
                    Object pkId = dataEntity.getDataEntity().get("id");
                    //年度
                    Date year = dataEntity.getDataEntity().getDate("year");
                    //账套
                    String ztdm = dataEntity.getDataEntity().getString("zt_dm");
                    // The year field is stored as a date, but nd_dm keeps only its calendar year
                    // as text. This value is set before any check runs, so records that fail
                    // validation carry it too.
                    int yearOfDate = DateUtils.getYearOfDate(year);//年度
                    dataEntity.getDataEntity().set("nd_dm", String.valueOf(yearOfDate));//年度代码

                    // Only the id is loaded, because any matching row means the code and year pair
                    // is already taken.
                    DynamicObject[] accountSets = BusinessDataServiceHelper.load("tcvvt_clique_accountset", "id",
                            new QFilter[]{new QFilter("zt_dm", "=", ztdm).and("year", "=", year).and("id", "not in", pkId)});
                    if (accountSets != null && accountSets.length > 0) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("已存在相同的“账套”，请修改。", "AccountSetOp_0", "taxc-tcvvt"));
                    } else {
                        //核算组织编号
                        String orgNumber = ((DynamicObject) dataEntity.getDataEntity().get("org")).getString("number");
                        // The organization is looked up by number, filtered to accounting
                        // organizations. A null result means the number was not found or the
                        // organization is not an accounting organization.
                        DynamicObject orgValue = BusinessDataServiceHelper.loadSingle(BOS_ORG, "fisaccounting",
                                new QFilter[]{
                                        new QFilter("number", "=", orgNumber)
                                                .and("fisaccounting", "=", "1")//是否核算组织：1是 0否
                                });
                        if (orgValue == null) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("该组织不是核算组织。", "AccountSetOp_1", "taxc-tcvvt"));
                        } else {
                            //集团代码number
                            String jtdmNumber = ((DynamicObject) dataEntity.getDataEntity().get("jt_dm")).getString("number");
                            // The group code must exist with enable set to 1. A disabled or
                            // unknown code gives null and the error below.
                            DynamicObject groupCodeValue = BusinessDataServiceHelper.loadSingle(TCVVT_QHJT, "number",
                                    new QFilter[]{
                                            new QFilter("number", "=", jtdmNumber).
                                                    and("enable", "=", "1")
                                    });
                            if (groupCodeValue == null) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("该集团代码不可用。", "AccountSetOp_2", "taxc-tcvvt"));
                            } else {
                                //税务组织id
                                long taxorgId = ((DynamicObject) dataEntity.getDataEntity().get("taxorg")).getLong("id");
                                // The tax organization is looked up by id and must be enabled and
                                // a taxpayer. Failing either condition gives null.
                                DynamicObject taxorgValue = BusinessDataServiceHelper.loadSingle(BASTAX_TAXORG, "id",
                                        new QFilter[]{
                                                new QFilter("id", "=", taxorgId).
                                                        and("status", "=", "1").//是否启用  1 是  0 否
                                                        and("istaxpayer", "=", "1")//是否纳税人
                                        });
                                if (taxorgValue == null) {
                                    addErrorMessage(dataEntity, ResManager.loadKDString("该税务组织不可用。", "AccountSetOp_3", "taxc-tcvvt"));
                                } else {
                                    // Finds the organizations where the current user holds the
                                    // add-new permission for the account set entity in the tcvvt
                                    // application. The lookup runs again for each record.
                                    HasPermOrgResult orgsByUserId = PermissionUtils.getAllPermOrgsByUserId("tcvvt", "tcvvt_clique_accountset", PermItemConst.ADDNEW, RequestContext.get().getCurrUserId());
                                    // If the result is null, or the user holds the permission for
                                    // all organizations, the organization checks are skipped and
                                    // the record passes.
                                    if (orgsByUserId != null && !orgsByUserId.hasAllOrgPerm()) {
                                        DynamicObject taxOrg = dataEntity.getDataEntity().getDynamicObject("taxorg");
                                        long taxoid = taxOrg.getLong("id");
                                        DynamicObject org = dataEntity.getDataEntity().getDynamicObject("org");
                                        long oid = org.getLong("id");
                                        // The tax organization is checked before the accounting
                                        // organization. When both are missing, only the tax
                                        // organization message is reported.
                                        if (!orgsByUserId.getHasPermOrgs().contains(taxoid)) {
                                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("当前用户无税务组织“%s”的“新增”权限，请联系管理员进行用户授权。", "AccountSetOp_4", "taxc-tcvvt"), taxOrg.getString("name")));
                                        } else if (!orgsByUserId.getHasPermOrgs().contains(oid)) {
                                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("当前用户无核算组织“%s”的“新增”权限，请联系管理员进行用户授权。", "AccountSetOp_5", "taxc-tcvvt"), org.getString("name")));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

}
