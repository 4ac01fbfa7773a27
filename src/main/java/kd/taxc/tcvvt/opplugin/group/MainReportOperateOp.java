/*
 * Enforces and applies status rules for declaration report rows across six operation keys: submit,
 * unsubmit, audit, unaudit, apply (confirm declaration) and cancelapply. Every path uses
 * setErrorMsgListWhenNSRXXOpt to decide whether a row may proceed. The validator reloads each row
 * and blocks it with that message. For apply and cancelapply, beginOperationTransaction loads the
 * rows again, rechecks them through nsrxxOpt and writes the new declaration fields with
 * updateData. For the other four keys, afterExecuteOperationTransaction passes the keys to
 * DeclareUtils.submit, copies its result onto operationResult, and after a successful audit calls
 * a tax-book sync service.
 */
package kd.taxc.tcvvt.opplugin.group;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;
import kd.taxc.tcvvt.common.constant.TemplateTypeConstant;

public class MainReportOperateOp extends AbstractOperationServicePlugIn {

    public static final String SUBMIT = "submit";
    public static final String UNSUBMIT = "unsubmit";
    public static final String AUDIT = "audit";
    public static final String UNAUDIT = "unaudit";
    public static final String APPLY = "apply";
    public static final String CANCELAPPLY = "cancelapply";
    private static final String TCVAT_NSRXX = "tcvat_nsrxx";
    private static final String[] TAX_LIMITS = {"month", "season", "year"};
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String BILLSTATUS = "billstatus";
    private static final String DECLARESTATUS = "declarestatus";
    private static final String ORG = "org";
    private static final String TYPE = "type";
    private static final String DECLARETYPE = "declaretype";
    /**
     * Maps a row's type value to the declaration-type label used in messages. A type with no entry
     * gives null, which String.format prints as "null".
     */
    private static Map<String, String> NSR_TYPE_MAP = TemplateTypeConstant.getMap();
    /**
     * Declaration statuses that block both unaudit and apply, each mapped to the localized label
     * quoted in the error message. The static block below fills it once, when the class loads.
     */
    private static Map<String,String> canNotUnAuditOrApplyMap = new HashMap<>();
    private static Log LOGGER = LogFactory.getLog(MainReportOperateOp.class);

    static {
        canNotUnAuditOrApplyMap.put("declaring", ResManager.loadKDString("申报中", "MainReportOperateOp_0", "taxc-tcvvt"));
        canNotUnAuditOrApplyMap.put("declared", ResManager.loadKDString("申报成功。", "MainReportOperateOp_1", "taxc-tcvvt"));
        canNotUnAuditOrApplyMap.put("submitted", ResManager.loadKDString("已提交待申报", "MainReportOperateOp_2", "taxc-tcvvt"));
        canNotUnAuditOrApplyMap.put("importing", ResManager.loadKDString("已申报未导入", "MainReportOperateOp_3", "taxc-tcvvt"));
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // The validator runs for whichever operation this plugin is bound to, so the
                // operation key decides which status rules apply.
                String operateKey = this.getOperateKey();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject object = dataEntity.getDataEntity();
                    // The row is reloaded by id from tcvvt_main_declare_list, so the checks read
                    // its stored values rather than the values carried in the operation's entity.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(object.get("id"), "tcvvt_main_declare_list");
                    String errorMsg = setErrorMsgListWhenNSRXXOpt(operateKey, dynamicObject);
                    if (StringUtils.isNotBlank(errorMsg)) {
                        // A fatal error drops this row from the operation, while the other rows
                        // continue.
                        addFatalErrorMessage(dataEntity, errorMsg);
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operationKey = args.getOperationKey();
        // Only apply and cancelapply write data here, inside the transaction. Submit, unsubmit,
        // audit and unaudit are handled after the transaction.
        if (APPLY.equals(operationKey) || CANCELAPPLY.equals(operationKey)) {
            DynamicObject[] dataEntities = args.getDataEntities();
            List<Object> keyList = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            // The same primary keys are loaded as tcvat_nsrxx rows, so the recheck and the save
            // both work on freshly loaded data.
            DynamicObject[] loadResult = BusinessDataServiceHelper.load(keyList.toArray(), EntityMetadataCache.getDataEntityType(TCVAT_NSRXX));
            String msg = "";
            // If no row can be loaded, the whole operation fails before any check or save runs.
            if (loadResult == null || loadResult.length < 1) {
                msg = ResManager.loadKDString("报表数据不存在或已被重置,请刷新后再操作。", "MainReportOperateOp_4", "taxc-tcvvt");
                operationResult.setSuccess(false);
                operationResult.setMessage(msg);
                operationResult.setShowMessage(false);
                return;
            }
            // A non-blank message means at least one row failed. The rows that passed have already
            // been saved by nsrxxOpt.
            msg = nsrxxOpt(operationKey, loadResult);
            if (StringUtils.isNotBlank(msg)) {
                operationResult.setSuccess(false);
                operationResult.setMessage(msg);
                operationResult.setShowMessage(false);
                return;
            }
            operationResult.setSuccess(true);
        }
    }

    /**
     * Splits the rows into those that pass the status check and those that fail, saves the passing
     * ones, and returns the failure messages joined by line separators. An empty string means
     * every row passed. For example, with three rows where one is not audited on apply, two rows
     * are saved and a one-line message is returned, so the operation is still reported as failed.
     */
    private String nsrxxOpt(String operationKey, DynamicObject[] loadResult) {
        List<DynamicObject> updateList = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        for (DynamicObject dynamicObject : loadResult) {
            String errorMsg = setErrorMsgListWhenNSRXXOpt(operationKey, dynamicObject);
            if (StringUtils.isBlank(errorMsg)) {
                updateList.add(dynamicObject);
            } else {
                builder.append(errorMsg).append(System.lineSeparator());
            }
        }
        updateData(updateList, operationKey);
        return builder.toString();
    }

    /**
     * Returns null when the row may proceed. Otherwise it returns a localized message naming the
     * organization, the type label and the period "start-end", with both dates in the Chinese date
     * format. The org reference must be present, because a null org throws NullPointerException.
     * An operation key not listed here always returns null.
     */
    public String setErrorMsgListWhenNSRXXOpt(String operationKey, DynamicObject dynamicObject) {
        String billStatus = dynamicObject.getString(BILLSTATUS);
        // 申报状态
        String declareStatus = dynamicObject.getString(DECLARESTATUS);
        String errorMsg = null;
        String orgName = dynamicObject.getDynamicObject(ORG).getString("name");
        String startDate = DateUtils.format(dynamicObject.getDate(SKSSQQ), DateUtils.YYYYMMDD_CHINESE);
        String endDate = DateUtils.format(dynamicObject.getDate(SKSSQZ), DateUtils.YYYYMMDD_CHINESE);
        String declareType = dynamicObject.getString(DECLARETYPE);
        String declareTypeStr = NSR_TYPE_MAP.get(dynamicObject.getString(TYPE));
        // The messages treat "B" as submitted and "C" as audited. Submit is refused for both, so
        // only rows in any other status can be submitted.
        if (SUBMIT.equals(operationKey)) {
            if ("C".equals(billStatus)) {
                errorMsg = String.format(ResManager.loadKDString("数据已审核，请先取消审核：%1$s %2$s %3$s，不符合条件。", "MainReportOperateOp_5", "taxc-tcvvt"), orgName, declareTypeStr, startDate + "-" + endDate);
            } else if ("B".equals(billStatus)) {
                errorMsg = String.format(ResManager.loadKDString("数据已提交，无需重复提交：%1$s %2$s %3$s，不符合条件。", "MainReportOperateOp_6", "taxc-tcvvt"), orgName, declareTypeStr, startDate + "-" + endDate);
            }
        } else if (UNSUBMIT.equals(operationKey)) {
            if (!"B".equals(billStatus)) {
                errorMsg = String.format(ResManager.loadKDString("数据未提交，无法撤销提交：%1$s %2$s %3$s，不符合条件。", "MainReportOperateOp_7", "taxc-tcvvt"), orgName, declareTypeStr, startDate + "-" + endDate);
            }
        } else if (AUDIT.equals(operationKey)) {
            if (!"B".equals(billStatus)) {
                errorMsg = String.format(ResManager.loadKDString("仅提交数据可审核：%1$s %2$s %3$s，不符合条件。", "MainReportOperateOp_8", "taxc-tcvvt"), orgName, declareTypeStr, startDate + "-" + endDate);
            }
            // This check runs after the one above and overwrites its message. An audited row
            // therefore gets "already audited", while any other status except "B" keeps the "only
            // submitted" message.
            if ("C".equals(billStatus)) {
                errorMsg = String.format(ResManager.loadKDString("数据已审核，无需重复审核：%1$s %2$s %3$s，不符合条件。", "MainReportOperateOp_9", "taxc-tcvvt"), orgName, declareTypeStr, startDate + "-" + endDate);
            }
        } else if (UNAUDIT.equals(operationKey)) {
            if (!"C".equals(billStatus)) {
                errorMsg = String.format(ResManager.loadKDString("仅已审核数据可反审核：%1$s %2$s %3$s，不符合条件。", "MainReportOperateOp_10", "taxc-tcvvt"), orgName, declareTypeStr, startDate + "-" + endDate);
            } else if (canNotUnAuditOrApplyMap.containsKey(declareStatus)) {
                String declareStatusChiStr = canNotUnAuditOrApplyMap.get(declareStatus);
                errorMsg = String.format(ResManager.loadKDString("%1$s %2$s属期报表 “%3$s”，不能反审核。", "MainReportOperateOp_11", "taxc-tcvvt"), orgName, startDate + "-" + endDate, declareStatusChiStr);
            }
        } else if (APPLY.equals(operationKey)) {
            if (!"C".equals(billStatus)) {
                errorMsg = String.format(ResManager.loadKDString("已审核的数据才能确认申报：%1$s %2$s %3$s，不符合条件。", "MainReportOperateOp_12", "taxc-tcvvt"), orgName, declareTypeStr, startDate + "-" + endDate);
            } else if (canNotUnAuditOrApplyMap.containsKey(declareStatus)) {
                String declareStatusChiStr = canNotUnAuditOrApplyMap.get(declareStatus);
                errorMsg = String.format(ResManager.loadKDString("%1$s %2$s属期报表 “%3$s”，不能确认申报。", "MainReportOperateOp_13", "taxc-tcvvt"), orgName, startDate + "-" + endDate, declareStatusChiStr);
            }
        } else if (CANCELAPPLY.equals(operationKey)) {
            // The declared status is checked first, then declaretype must be "0", which is the
            // value apply writes. The message calls "0" manual declaration.
            if (!"declared".equals(declareStatus)) {
                errorMsg = String.format(ResManager.loadKDString("只有申报成功的数据可取消申报： %1$s %2$s %3$s，不符合条件。", "MainReportOperateOp_14", "taxc-tcvvt"), orgName, declareTypeStr, startDate + "-" + endDate);
            } else if (!"0".equals(declareType)) {
                errorMsg = String.format(ResManager.loadKDString("申报方式为手工申报才能取消申报： %1$s %2$s %3$s，不符合条件。", "MainReportOperateOp_15", "taxc-tcvvt"), orgName, declareTypeStr, startDate + "-" + endDate);
            }
        }
        return errorMsg;
    }

    /**
     * Returns at once without saving when the list is null or empty. Otherwise it sets the fields
     * for the operation key, stamps the modifier and the time on every row, and saves all rows in
     * a single batch. Any other key only updates the modifier fields.
     */
    public static void updateData(List<DynamicObject> updateList, String operationKey) {
        if (CollectionUtils.isEmpty(updateList)) {
            return;
        }
        for (DynamicObject obj : updateList) {
            // Confirming a declaration marks the row declared with declaretype "0", and records
            // today's date and the current user as declarer.
            if (APPLY.equals(operationKey)) {
                obj.set(DECLARESTATUS, "declared");
                obj.set(DECLARETYPE, "0");
                obj.set("sbrq", new Date());
                obj.set("declarer", RequestContext.get().getCurrUserId());
            }
            // Cancelling resets the status to "editing" and clears the payment and declaration
            // fields, including payer and declarer.
            if (CANCELAPPLY.equals(operationKey)) {
                // 申报状态
                obj.set(DECLARESTATUS, "editing");
                // 缴款状态
                obj.set("paystatus", null);
                // 申报方式
                obj.set(DECLARETYPE, null);
                obj.set("paytype", null);
                // 申报日期
                obj.set("sbrq", null);
                // 缴款日期
                obj.set("paydate", null);
                obj.set("payer", null);
                obj.set("declarer", null);
            }
            obj.set("modifier", RequestContext.get().getCurrUserId());
            obj.set("modifytime", new Date());
        }
        SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        String operateKey = args.getOperationKey();
        // These four keys are finished after the transaction through DeclareUtils.submit, using
        // the tcvat_nsrxx entity and the current operation key.
        if (SUBMIT.equals(operateKey) || UNSUBMIT.equals(operateKey) || AUDIT.equals(operateKey) || UNAUDIT.equals(operateKey)) {
            LOGGER.info("input submitop");
            DynamicObject[] dataEntities = args.getDataEntities();
            List<Object> keyList = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            ValidDataResultVo submit = DeclareUtils.submit(keyList, operateKey, TCVAT_NSRXX, true);
            // The logged text is the message directly followed by the success flag.
            LOGGER.info(submit.getMessage() + submit.getSuccess());
            if (submit.getSuccess()) {
                operationResult.setSuccess(true);

                // The sync service receives the ids as strings, not as the raw primary key
                // objects.
                List<Object> ids = Arrays.stream(dataEntities).map(e -> String.valueOf(e.getPkValue())).collect(Collectors.toList());
                syncMbksData(operateKey, ids);
            } else {
                // With no OperationResult attached, DeclareUtils.submit's own message becomes the
                // failure message.
                if (submit.getData() == null) {
                    operationResult.setSuccess(false);
                    operationResult.setMessage(submit.getMessage());
                    operationResult.setShowMessage(false);
                } else {
                    // The data is cast to OperationResult, so any other type would throw
                    // ClassCastException.
                    OperationResult result = (OperationResult) submit.getData();
                    List<IOperateInfo> errorInfo = result.getAllErrorOrValidateInfo();
                    // The first error entry is shown; with none, the result's own message is shown.
                    if (errorInfo.size() > 0) {
                        operationResult.setMessage(errorInfo.get(0).getMessage());
                    } else {
                        operationResult.setMessage(result.getMessage());
                    }
                    operationResult.setShowMessage(false);
                    operationResult.setSuccess(false);
                }
            }
        }
    }

    private void syncMbksData(String operateKey, List<Object> keyList) {
        // 审核操作后，调用企业所得税服务同步台账数据
        if (StringUtils.equals(AUDIT, operateKey)) {
            // The id list is wrapped in an Object array, so syncData receives it as a single
            // argument.
            DispatchServiceHelper.invokeBizService("taxc"
                    , "tccit"
                    , "MbksTaxbookSyncService"
                    , "syncData", new Object[]{keyList});
        }
    }
}
