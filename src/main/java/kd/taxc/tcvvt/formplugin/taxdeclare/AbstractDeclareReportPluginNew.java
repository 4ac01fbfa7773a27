/*
 * Drives a tax declaration report page: it picks a tax organization and a tax period, opens the
 * real declaration form as a child page inside the "tabcontent" container, and switches the
 * toolbar between a read mode and an edit mode according to the declaration record's bill status
 * (A, B or C). State is shared through the page cache, mainly orgid, skssqq and skssqz as
 * formatted date strings, sbbid, declarepageid and the one-shot flags changeOrg, needMsg and
 * code_close. Control enters through afterCreateNewData, propertyChanged, itemClick,
 * afterDoOperation and confirmCallBack, and most loading paths run openDeclarePage, then
 * showInnerPage, then setBtnStatus. Subclasses supply the template type, bill numbers, the default
 * period, a fallback id and init(). Entering edit mode asks MutexServiceImpl for a lock on the
 * declaration id, and save, cancel, close and pageRelease each call release for it.
 */
package kd.taxc.tcvvt.formplugin.taxdeclare;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.business.serviceImpl.mutex.MutexServiceImpl;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.constant.TaxConstant;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandlerFactory;
import kd.taxc.bdtaxr.common.refactor.formula.utils.JsonUtils;
import kd.taxc.bdtaxr.common.taxdeclare.NsrxxValidatorUtils;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.tcvvt.business.taxorg.TcvvtTaxOrgCommonBusiness;
import kd.taxc.tcvvt.common.helper.OrgCheckServiceHelper;
import kd.taxc.tcvvt.common.helper.OrgServiceHelper;
import kd.taxc.tcvvt.common.util.EmptyCheckUtils;
import kd.taxc.tcvvt.common.util.JsonUtil;
import kd.taxc.tcvvt.common.util.PermissionUtils;
import kd.taxc.tcvvt.common.util.table.YbnsrService;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 申报表编制页面的抽象插件
 */
public abstract class AbstractDeclareReportPluginNew extends AbstractFormPlugin {
    /**
     * Localized full-width comma; save() puts it between the generic "save failed" text and a
     * business exception's message.
     */
    private final static String COMMA = ResManager.loadKDString("，", "AbstractDeclareReportPluginNew_39", "taxc-tcvvt-formplugin", new Object[0]);
    private static Log logger = LogFactory.getLog(AbstractDeclareReportPluginNew.class);
    //缓存的orgid
    protected final static String ORGID_KEY = "orgid";
    //前端页面id
    private static final String CONTENT_TAB = "tabcontent";
    //前端页面的申报表id
    protected static final String SBBID = "cache_sbbid";
    //编辑
    protected static final String EDIT_KEY = "edit";
    //保存
    protected static final String SAVE_KEY = "save";
    //取消
    protected static final String CANCEL_KEY = "cancel";
    /**
     * The operation keys below are used three ways: as toolbar control keys for setVisible and
     * setEnable, as operation keys switched on in afterDoOperation, and as callback ids switched
     * on in confirmCallBack. A renamed constant therefore changes all three at once.
     */
    protected static final String SUBMIT_KEY = "submit";
    private static final String UNSUBMIT_KEY = "unsubmit";
    protected static final String RECALC_KEY = "recalc";
    private static final String VIEW_DRAFT_KEY = "viewdraft";
    private static final String AUDIT_KEY = "audit";
    private static final String UNAUDIT_KEY = "unaudit";
    private static final String CLOSE_KEY = "close";
    /**
     * Also the callback id of the overwrite confirmation that onekeygenerate shows when a draft
     * already exists for the period.
     */
    private static final String ONE_KEY_GENERATE = "onekeygenerate";
    /**
     * Only a callback id: the dialog offering the draft query list after one-key generation finds
     * a draft that is no longer in status A.
     */
    private static final String LINK_TO_DRAFT_LIST = "linktodraftlist";
    //	组织列表的标签栏目
    protected static final String ORG_SEL = "org";
    /**
     * SKSSQQ and SKSSQZ are the period start and end; each name serves as a model field, a page
     * cache key holding a formatted date string, a custom parameter key, and a query field in
     * getDeclareMain and saveAdjust.
     */
    protected static final String SKSSQQ = "skssqq";
    protected static final String SKSSQZ = "skssqz";
    /**
     * Entity holding one adjustment amount per org, period and cell; saveAdjust inserts or updates
     * its rows.
     */
    protected static final String TCVVT_FETCH_ADJUST = "tcvvt_fetch_adjust";

    /**
     * Default form id of the child declaration page, returned by getDeclareFormId, which
     * subclasses may override.
     */
    private static final String DECLARE_PAGE_ENTITY_NEW = "bdtaxr_declare";
    /**
     * isDeclared writes the literal "cache_billstatus" into the root page cache, the same text as
     * this constant.
     */
    protected static final String BILL_STATUS = "cache_billstatus";
    /**
     * Callback id of the three-button dialog for imported data in status A: Yes recalculates, No
     * edits the imported data, Cancel closes the page.
     */
    private static final String CALLBACKID_MOD = "modifyOrDelete";
    /**
     * Callback id of the two-button dialog for imported data in status A, used for the four
     * template types listed in openDeclarePage: Yes edits, No closes.
     */
    private static final String CALLBACKID_MODIFY = "callback_modify";
    /**
     * Key of the template type in custom parameters; loadFromHyperLinkClick also uses it as the
     * prefix of a composite cache key.
     */
    protected static final String TEMPLATE_TYPE = "templatetype";

    /**
     * In loadFromHyperLinkClick the cache entry under this key receives the templatetype
     * parameter, while the composite templatetype key receives the taxPayerType parameter.
     */
    private static final String TAXPAYER_TYPE_KEY = "taxPayerType";
    /**
     * Holds the same text as EDIT_KEY, so the operationSbb check treats either constant alike;
     * VIEW ("read") is the operation handed to the child page for read mode.
     */
    protected static final String EDIT = "edit";
    protected static final String VIEW = "read";


    @Override
    public void registerListener(EventObject e) {
        // Both toolbars report clicks to itemClick, which handles only save and cancel; the other
        // buttons reach this plugin as operations through afterDoOperation.
        String BAR_KEY = "toolbarap";
        String TOOL_BAR_DECLARE = "toolbarapdeclare";
        this.addItemClickListeners(BAR_KEY, TOOL_BAR_DECLARE);
    }

    /**
     * Hides the edit-mode buttons before loading so none shows while nothing is open. The
     * hyperlink path runs only when orgid, skssqq and skssqz are all present; with just orgid the
     * menu path runs and treats it as the preferred org.
     */
    public void afterCreateNewData(EventObject e) {
        //初始化打开页面都有的按钮权限
        getView().setVisible(false, EDIT_KEY, SUBMIT_KEY, SAVE_KEY, CANCEL_KEY, ONE_KEY_GENERATE);
        //缓存到页面
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Any exception from either load path, for example a non-numeric orgid that Long.parseLong
        // rejects, is logged with its stack trace and shown as one generic error notification.
        try {
            if (customParams.get(ORGID_KEY) != null && customParams.get(SKSSQQ) != null && customParams.get(SKSSQZ) != null) {
                loadFromHyperLinkClick(customParams);
            } else {
                loadFromDeclareMenu();
            }
        } catch (Exception ex) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(ex);
            logger.error("编制报表加载页面出现异常：{}", exceptionStackTraceMessage);
            //        出现异常，请稍后重试或联系管理员
            getView().showErrorNotification(ResManager.loadKDString("出现异常，请稍后重试或联系管理员。", "AbstractDeclareReportPluginNew_0", "taxc-tcvvt", new Object[0]));
        }
    }

    //    菜单打开页面
    private void loadFromDeclareMenu() {
        // The menu path reads the same custom parameters again rather than receiving them as an
        // argument.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String paramOrg = (String) customParams.get(ORGID_KEY);
        // A blank or missing orgid parameter falls back to the org of the current request context.
        long org = StringUtil.isNotBlank(paramOrg) ? Long.parseLong(paramOrg) : RequestContext.get().getOrgId();
        //查询当前用户的可用的组织
        List<TreeNode> nodeList = OrgServiceHelper.getAllPermNodes("tcvvt", getView().getEntityId(), null);
        // setOrgId may replace the requested org with the first permitted taxpayer org or the
        // first tree root, and returns null only when the tree has no roots.
        String orgid = setOrgId(nodeList, String.valueOf(org));
        if (orgid != null) {
            getPageCache().put(ORGID_KEY, orgid);
            // initPeriod must run first: beforeOpenInnerPage reads the end date from the model and
            // openDeclarePage reads the period from the page cache. init() runs last, after the
            // child page is shown.
            initPeriod(getModel(), getPageCache(), orgid, customParams);
            beforeOpenInnerPage(orgid, customParams);
            init();
        } else {
//        当前没有可用的税务组织，请前往基础设置进行配置或联系管理员。
            getView().showErrorNotification(ResManager.loadKDString("当前没有可用的税务组织，请前往基础设置进行配置或联系管理员。", "AbstractDeclareReportPluginNew_1", "taxc-tcvvt", new Object[0]));
        }
    }

    //    超链接打开页面
    private void loadFromHyperLinkClick(Map<String, Object> customParams) {
        String orgid = (String) customParams.get(ORGID_KEY);
        // The form's app id selects the TaxAppEnum entry, and its category code is passed to the
        // permission check; an app id with no entry gives a null category code.
        String appid = getView().getFormShowParameter().getFormConfig().getAppId();
        TaxAppEnum licenseTaxEnum = TaxAppEnum.getEnumInstanceByAppid(appid);
        String categoryType = Optional.ofNullable(licenseTaxEnum).isPresent() ? licenseTaxEnum.getCategoryCode() : null;
//        检查该组织是否有应用权限
        boolean checkResult = OrgCheckUtil.check(getView(), orgid, appid, categoryType);
        if (!checkResult) {
            getModel().setValue(ORG_SEL, orgid);
            // The tax authority parameter is taken only when it arrives as a Long; any other type,
            // including a string id, sets 0.
            getModel().setValue(TAXAUTHORITY, customParams.get(TAXAUTHORITY) instanceof Long ? (Long) customParams.get(TAXAUTHORITY) : 0L);
            getPageCache().put(ORGID_KEY, orgid);
            // Each period bound is kept twice: as a Date in the model and as the original string
            // in the page cache, which later code reads back.
            String skssqqstr = (String) customParams.get(SKSSQQ);
            Date skssqq = DateUtils.stringToDate(skssqqstr);
            getModel().setValue(SKSSQQ, skssqq);
            getPageCache().put(SKSSQQ, skssqqstr);
            String skssqzstr = (String) customParams.get(SKSSQZ);
            Date skssqz = DateUtils.stringToDate(skssqzstr);
            getModel().setValue(SKSSQZ, skssqz);
            getPageCache().put(SKSSQZ, skssqzstr);
            // These reread the strings just stored, so startDate equals skssqqstr and endDate
            // equals skssqzstr.
            String startDate = getPageCache().get(SKSSQQ);
            String endDate = getPageCache().get(SKSSQZ);
            Object billno = customParams.get("billno");
            // A billno parameter wins; when it is null or empty the subclass builds one from the
            // period end and the org.
            if (ObjectUtils.isEmpty(billno)) {
                getModel().setValue("billno", setBillno(skssqz, orgid));
            } else {
                getModel().setValue("billno", billno.toString());
            }
            getPageCache().put(TAXPAYER_TYPE_KEY, (String) customParams.get(TEMPLATE_TYPE));
            // Composite key built from the prefix, org id, cached taxpayer type and both period
            // strings; its value is the taxPayerType parameter.
            getPageCache().put(TEMPLATE_TYPE + orgid + getPageCache().get(TAXPAYER_TYPE_KEY) + startDate + endDate, (String) customParams.get(TAXPAYER_TYPE_KEY));
            // String.valueOf makes both a Boolean true and the string "true" request a refresh;
            // anything else, including absence, means false.
            openDeclarePage(orgid, skssqqstr, skssqzstr, "true".equals(String.valueOf(customParams.get("refresh"))));
            init();
        }
    }

    /**
     * Builds the bill number for a period end and org; called by both load paths only when no
     * billno parameter is given.
     */
    public abstract String setBillno(Date skssqz, String orgid);


    /**
     * Menu-path counterpart of the hyperlink setup: checks the org, fills the org field, bill
     * number and tax authority, then opens the child page for the cached period.
     */
    private void beforeOpenInnerPage(String orgid, Map<String, Object> customParams) {

//        检查该组织是否有应用权限
        boolean checkResult = check(orgid);

        // check returns true when the org is blocked; then the cached org is set to null and no
        // child page opens.
        if (!checkResult) {
            getModel().setValue(ORG_SEL, orgid);

            // The end date comes from the model filled by initPeriod; without it no bill number is
            // set at all, not even from the billno parameter.
            Date skssqz = ObjectUtils.isEmpty(getModel().getValue(SKSSQZ)) ? null : (Date) getModel().getValue(SKSSQZ);
            Object billno = customParams.get("billno");
            if (!ObjectUtils.isEmpty(skssqz)) {
                if (ObjectUtils.isEmpty(billno)){
                    getModel().setValue("billno", setBillno(skssqz, orgid));
                }else {
                    getModel().setValue("billno", billno.toString());
                }
            }
            // Looks up the org's main tax authority and writes it to the taxauthority field, or
            // null when none is found.
            setTaxauthority(orgid);

            getPageCache().put(ORGID_KEY, orgid);
            // The period is read from the page cache, so this works only when initPeriod has
            // stored skssqq and skssqz as strings.
            openDeclarePage(getPageCache().get(ORGID_KEY), getPageCache().get(SKSSQQ), getPageCache().get(SKSSQZ), false);
        } else {
            getPageCache().put(ORGID_KEY, null);
        }
    }

    /**
     * Handles three fields: org, period start and period end. An early return skips the needMsg
     * cleanup and init() at the end, so init() runs only for changes that pass every guard.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String appid = getView().getFormShowParameter().getFormConfig().getAppId();

        ChangeData[] changeData = e.getChangeSet();
        // With no app id or an empty change set nothing happens, and init() is not called.
        if (appid == null || changeData == null || changeData.length == 0) {
            return;
        }
//        组织变更
        if (e.getProperty().getName().equals(ORG_SEL)) {
            // changeOrg is "false" only while this method writes the old org back to ORG_SEL; that
            // write can raise this event again, and this check makes the nested call return at
            // once instead of running the org logic a second time.
            if (ObjectUtils.isNotEmpty(getPageCache().get("changeOrg")) && "false".equals(getPageCache().get("changeOrg"))) {
                return;
            }
            Object object = changeData[0].getNewValue();

            // The org was cleared: if the old org now fails the check the field stays blank;
            // otherwise the old org is written back under the changeOrg guard.
            if (StringUtils.isBlank(object) && null != changeData[0].getOldValue()) {
                boolean checkResult = OrgCheckUtil.check(getView(), ((DynamicObject) changeData[0].getOldValue()).get("id").toString(), "tcvvt", TaxAppEnum.getEnumInstanceByAppid("tcvvt").getCategoryCode());
                if (checkResult) {
                    return;
                }
                getPageCache().put("changeOrg", "false");
                getModel().setValue(ORG_SEL, changeData[0].getOldValue());
                // When the old value is not a DynamicObject, "0" is passed so Long.parseLong still
                // succeeds.
                setTaxauthority(changeData[0].getOldValue() instanceof DynamicObject ? ((DynamicObject) changeData[0].getOldValue()).getString("id") : "0");
                getPageCache().put("changeOrg", "true");
                return;
            }
            // After a non-blank change, the model already holds the new org, so its id is read
            // from the model rather than from the change set.
            DynamicObject org = (DynamicObject) getModel().getValue(ORG_SEL);
            String orgid = org.getString("id");
//        检查该组织是否有应用权限
            boolean checkResult = OrgCheckUtil.check(getView(), orgid, appid, TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode());

            // A blocked new org is reverted to the old value the same way as a cleared one, and
            // the period and child page are left as they were.
            if (checkResult) {
                getPageCache().put("changeOrg", "false");
                getModel().setValue(ORG_SEL, changeData[0].getOldValue());
                setTaxauthority(changeData[0].getOldValue() instanceof DynamicObject ? ((DynamicObject) changeData[0].getOldValue()).getString("id") : "0");
                getPageCache().put("changeOrg", "true");
                return;
            }
            // Only an accepted org reaches here: it is cached, the period is reset to the default
            // for the first tax limit, and the child page is reloaded.
            getPageCache().put(ORGID_KEY, orgid);
            // Sets needMsg to "false" and writes both period fields and their cache entries.
            initStartAndEndDate(true);
            setTaxauthority(orgid);
            // FALSE: a default period that fails validation shows no tip.
            loadData((Date) getModel().getValue(SKSSQQ), (Date) getModel().getValue(SKSSQZ), Boolean.FALSE);
        }
        if (e.getProperty().getName().equals(SKSSQQ)) {
            if (null == getModel().getValue(ORG_SEL)) {
                getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclareReportPluginNew_2", "taxc-tcvvt", new Object[0]));
                return;
            }
            // needMsg is absent for a change the user made, which gives TRUE and shows the tip for
            // an invalid period; initStartAndEndDate sets it to "false" to stay silent.
            Boolean needMsg = StringUtil.isNotBlank(getPageCache().get("needMsg")) ? Boolean.valueOf(getPageCache().get("needMsg")) : Boolean.TRUE;
            // The new start comes from the change set and the end from the model, because the
            // model's start may not be read back yet within this event.
            loadData((Date) changeData[0].getNewValue(), (Date) getModel().getValue(SKSSQZ), needMsg);
        }
        // Mirror of the start-date branch: the new end from the change set, the start from the
        // model.
        if (e.getProperty().getName().equals(SKSSQZ)) {
            if (null == getModel().getValue(ORG_SEL)) {
                getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclareReportPluginNew_2", "taxc-tcvvt", new Object[0]));
                return;
            }
            Boolean needMsg = StringUtil.isNotBlank(getPageCache().get("needMsg")) ? Boolean.valueOf(getPageCache().get("needMsg")) : Boolean.TRUE;
            loadData((Date) getModel().getValue(SKSSQQ), (Date) changeData[0].getNewValue(), needMsg);
        }
        // Removing the flag limits its effect to a single event, so the next manual change shows
        // tips again.
        getPageCache().remove("needMsg");
        init();
    }

    /**
     * Only a valid period is written to the cache and reopens the child page; an invalid one
     * leaves the cache holding the previous period while the model shows the new one.
     */
    public void loadData(Date startDate, Date endDate, Boolean needMsg) {
        Boolean flag = isValidDates(startDate, endDate, needMsg);
        if (flag) {
            getPageCache().put(SKSSQQ, DateUtils.format(startDate));
            getPageCache().put(SKSSQZ, DateUtils.format(endDate));
            openDeclarePage(getPageCache().get(ORGID_KEY), getPageCache().get(SKSSQQ), getPageCache().get(SKSSQZ), false);
        }
    }

    /**
     * Valid when the range fits any one of the tax limits, because the results are OR-ed. For
     * limits {"month","season"}, the range from the first to the last day of a single month passes
     * through "month" even though "season" fails.
     */
    protected Boolean isValidDates(Date startDate, Date endDate, Boolean needMsg) {
        boolean isvalid = Boolean.FALSE;
        String[] taxLimits = getTaxLimits();
        //校验税款时限
        for (String taxLimit : taxLimits) {
            isvalid |= DateUtils.validDateRange(taxLimit, startDate, endDate);
        }
        if (!isvalid) {
            // needMsg only decides whether the tip is shown; the result is FALSE either way.
            if (needMsg) {
                String errMsg = buildErrorMsg(taxLimits);
                getView().showTipNotification(errMsg);
            }
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Lists the display names of all allowed limits, joined with "、", inside the localized "must
     * be" template; for {"month"} the message names just the month limit.
     */
    private String buildErrorMsg(String[] taxLimits) {
        String msgTmp = ResManager.loadKDString("所属税期必须为“%s”。", "AbstractDeclareReportPluginNew_3", "taxc-tcvvt", new Object[0]);
        List<String> nameList = new ArrayList<>(4);
        for (String taxLimit : taxLimits) {
            nameList.add(TaxConstant.getTaxLimitNameMap().get(taxLimit));
        }
        return String.format(msgTmp, String.join("、", nameList));
    }

    /**
     * Reads the JSON in the "resultData" cache entry as a map and passes it, with the callback
     * name, to the subclass.
     */
    public void clientCallBack(ClientCallBackEvent e) {
        Map<String, String> dataMap = JsonUtils.strToMap(getPageCache().get("resultData"));

        clientCallBackMethod(dataMap, e.getName());
    }

    //点击处理
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only save and cancel are handled on click; every other item falls to default and does
        // nothing here.
        String key = evt.getItemKey();
        switch (key) {
            case SAVE_KEY:
//正在保存中,请稍候(3秒)
                LocaleString saveMsg = new LocaleString(ResManager.loadKDString("数据保存中，请稍等（3S）。", "AbstractDeclareReportPluginNew_4", "taxc-tcvvt", new Object[0]));
                // The loading mask lasts 3000 ms and the thread sleeps for the same 3000 ms before
                // saving. An interrupt is only logged, and the save still runs.
                this.getView().showLoading(saveMsg, 3000);
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    logger.error(e.getMessage());
                }

                this.save();
                break;
            case CANCEL_KEY:
//正在取消中，请稍等（3S）。
                LocaleString cancelMsg = new LocaleString(ResManager.loadKDString("取消编辑中，请稍等（3S）。", "AbstractDeclareReportPluginNew_5", "taxc-tcvvt", new Object[0]));
                // Same 3-second mask and sleep as for save; an interrupt is logged and cancel
                // still runs.
                this.getView().showLoading(cancelMsg, 3000);
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    logger.error(e.getMessage());
                }

                this.cancel();
                break;
            default:
        }

    }

    /**
     * True only when the child page exists, has a page cache, and its "updata_cellid" map holds at
     * least one entry; no child page counts as unchanged.
     */
    private boolean isDataChanged() {
        IFormView childPage = getView().getView(getPageCache().get("declarepageid"));
        if (childPage != null) {
            IPageCache childPageCache = childPage.getPageCache();
            if (childPageCache != null) {
                Map updateMap = TreeUtils.getCache(childPageCache, "updata_cellid", Map.class);
                if (updateMap != null && updateMap.size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With unsaved cell changes this only asks for confirmation and the CANCEL_KEY branch of
     * confirmCallBack finishes the job on Yes; without changes it finishes here at once.
     */
    private void cancel() {
        if (isDataChanged()) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CANCEL_KEY, this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
//        返回编辑
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "AbstractDeclareReportPluginNew_6", "taxc-tcvvt", new Object[0]));
//        退出编辑
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("退出编辑", "AbstractDeclareReportPluginNew_7", "taxc-tcvvt", new Object[0]));
            String msg = ResManager.loadKDString("检测到您有更改内容，确认直接退出编辑？\r\n若不保存，将丢失这些更改。", "AbstractDeclareReportPluginNew_8", "taxc-tcvvt", new Object[0]);
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            // Custom labels map Cancel to "back to editing" and Yes to "leave editing"; only Yes
            // is acted on in confirmCallBack.
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        } else {
            String orgId = getPageCache().get(ORGID_KEY);
            String startDate = getPageCache().get(SKSSQQ);
            String endDate = getPageCache().get(SKSSQZ);
            DynamicObject dyo = YbnsrService.queryYbnsr(orgId, getTemplateType(), startDate, endDate, null);
            // No declaration record for the period means nothing to go back to in read mode, so
            // the whole page closes.
            if (dyo == null) {
                closeView();
            } else {
                enableSubmitBtn();
                // Lets FormulaService drop formula state kept for this page before the child
                // reopens read-only.
                FormulaService.cancel(getPageCache());
                operationSbb(VIEW);
            }
            // Called in both branches. sbbid is the cache value showInnerPage wrote, which is "0"
            // when no record exists; releaseMutexLock skips only an empty value.
            releaseMutexLock(EDIT_KEY, getPageCache().get("sbbid"));
        }

    }

    /**
     * A null or empty sbbid skips the call; otherwise it is passed with the operation key and the
     * current user's id to MutexServiceImpl.releaseMutexLock.
     */
    public void releaseMutexLock(String operateKey, String sbbid) {
        if (ObjectUtils.isNotEmpty(sbbid)) {
            MutexServiceImpl.releaseMutexLock(sbbid, operateKey, RequestContext.get().getCurrUserId());
        }
    }

    /**
     * Setting code_close before closing makes beforeClosed let this close through without the
     * unsaved-changes prompt.
     */
    protected void closeView() {
        getPageCache().put("code_close", "true");
        getView().close();
    }


    /**
     * Without an org nothing is dispatched and super is not called. submit, unsubmit, audit and
     * unaudit all go through submit(key).
     */
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if (getModel().getValue(ORG_SEL) == null) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclareReportPluginNew_2", "taxc-tcvvt", new Object[0]));
            return;
        }
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        switch (key) {
            case EDIT_KEY:
                edit();
                break;
            case SUBMIT_KEY:
            case UNSUBMIT_KEY:
            case AUDIT_KEY:
            case UNAUDIT_KEY:
                submit(key);
                break;
            case RECALC_KEY:
                recalc();
                break;
            case VIEW_DRAFT_KEY:
                viewDraft();
                break;
            case ONE_KEY_GENERATE:
                onekeygenerate();
                break;
            default:
                break;
        }
    }



    /**
     * Default entity key for the edit lock; an empty string unless a subclass overrides it.
     */
    public String getMainEntity() {
        return "";
    }

    /**
     * Requests an edit lock on the cached declaration id, grouped as "declare_edit". Editing stops
     * only when the lock fails and checkLockedMutexLock finds a lock record on that id; a failed
     * lock with no record, or any exception here, is logged and editing continues.
     */
    public void edit() {
        try {
            String sbbid = getPageCache().get("sbbid");
            String entityname = getModel().getDataEntityType().getName();
            MutexServiceImpl mutexService = new MutexServiceImpl();
            Map<String, String> customparam = new HashMap<>();
            customparam.put("dataObjId", sbbid);
            customparam.put("entityKey", getMainEntity());
            customparam.put("operationKey", EDIT_KEY);
            customparam.put("groupId", "declare_edit");
            mutexService.setMutexLockInfo(customparam);
            boolean isSuccessLock = mutexService.setMutexLock();
            logger.info("DynamicEntity:{},Entity:{} lock : {}", entityname, this.getMainEntity(), isSuccessLock);
            if (!isSuccessLock && checkLockedMutexLock(sbbid)) {
                return;
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }

        // Hides submit, audit and close first; operationSbb then sets the full edit-mode toolbar.
        getView().setVisible(Boolean.FALSE, SUBMIT_KEY, AUDIT_KEY, CLOSE_KEY);
        operationSbb(EDIT_KEY);
    }



    //点击查看底稿
    protected void viewDraft() {
        // With no cached org this only shows an error. Otherwise it looks for a draft in
        // tctb_draft_main for the same org, draft type, start date and end date.
        String orgid = getPageCache().get(ORGID_KEY);
        String startDate = getPageCache().get(SKSSQQ);
        String endDate = getPageCache().get(SKSSQZ);
        if (StringUtil.isEmpty(orgid)) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclareReportPluginNew_2", "taxc-tcvvt", new Object[0]));
            return;
        }
//        如已存在该期间的底稿信息，直接转到底稿页面查看
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgid));
        QFilter startFilter = new QFilter("startdate", "=", DateUtils.stringToDate(startDate));
        QFilter endFilter = new QFilter("enddate", "=", DateUtils.stringToDate(endDate));

        String templateType = getTemplateType();
        // The declaration template type maps through TemplateEnum to its draft type and draft
        // page; both lookups use the same enum entry.
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(templateType);
        QFilter templateFilter = new QFilter("templatetype", "=", templateEnum.getDraftType());
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tctb_draft_main", MetadataUtil.getAllFieldString("tctb_draft_main"), new QFilter[]{orgFilter, templateFilter, startFilter, endFilter});
        // No draft yet: Yes in the VIEW_DRAFT_KEY branch of confirmCallBack opens the draft page
        // so one can be made. An existing draft opens directly, with the draft's own "type".
        if (dynamicObject == null) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(VIEW_DRAFT_KEY, this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
//        取消
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "AbstractDeclareReportPluginNew_9", "taxc-tcvvt", new Object[0]));
//        确认
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "AbstractDeclareReportPluginNew_10", "taxc-tcvvt", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            DynamicObject org = (DynamicObject) getModel().getValue(ORG_SEL);
            // A missing org gives an empty name in the message instead of failing.
            String orgName = org != null ? org.getString("name") : "";
//        “%s”尚未编制计税底稿，是否前往编制？
            String msg = String.format(ResManager.loadKDString("“%s”尚未编制计税底稿，是否前往编制？", "AbstractDeclareReportPluginNew_11", "taxc-tcvvt", new Object[0]), orgName);
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        } else {
            Map<String, Object> customParams = new HashMap<>();
            customParams.put(ORGID_KEY, orgid);
            customParams.put(SKSSQQ, startDate);
            customParams.put(SKSSQZ, endDate);
            customParams.put("type", dynamicObject.getString("type"));
            customParams.put(TEMPLATE_TYPE, templateEnum.getDraftType());
            PageShowCommon.showForm(ShowType.MainNewTabPage, templateEnum.getDraftPage(), getView(), customParams, this);
        }
    }

    /**
     * Reopens the child declaration page with a new operation while keeping the sheet the user was
     * on. It reuses the old child's custom parameter map, adds the operation, sheet and a
     * serialized request, and shows the new page in the same container.
     */
    public void operationSbb(String operationType) {
//        获取子表单id
        String oldPageId = getPageCache().get("declarepageid");
        IFormView childView = getView().getView(oldPageId);
        IPageCache childPageCache = childView.getService(IPageCache.class);
        // sheetid and sheetname come from the current child page's cache, so the child must
        // already be open when this is called.
        String sheetId = childPageCache.get("sheetid");
        String sheetname = childPageCache.get("sheetname");
        Map<String, Object> customParams = childView.getFormShowParameter().getCustomParams();

        FormShowParameter param = new FormShowParameter();
        customParams.put("operation", operationType);
        customParams.put("sheetid", sheetId);
        customParams.put("refresh", "false");
        if (StringUtils.isNotBlank(sheetname)) {
            customParams.put("sheetname", sheetname);
        }

        String orgId = getPageCache().get(ORGID_KEY);
        String startDate = getPageCache().get(SKSSQQ);
        String endDate = getPageCache().get(SKSSQZ);
        DeclareRequestModel requestModel = new DeclareRequestModel();
        // The declaration is found by org, period and the template type from the child parameters.
        // Read mode without a record still reopens with a null id; edit mode shows an error.
        Long sbbid = getSbbid(null, orgId, startDate, endDate, customParams.get(TEMPLATE_TYPE));
        if (operationType.equals(EDIT_KEY) && sbbid == null) {
            getView().showErrorNotification(ResManager.loadKDString("不存在当前条件下的申报表，请重新选择。", "AbstractDeclareReportPluginNew_12", "taxc-tcvvt", new Object[0]));
            return;
        }
        requestModel.setId(sbbid);
        requestModel.setOrgId(Long.parseLong(orgId));
        requestModel.setTemplateType((String) customParams.get(TEMPLATE_TYPE));
        requestModel.setOperation(operationType);
        requestModel.setSkssqq(startDate);
        requestModel.setSkssqz(endDate);
        // Never refreshes: getBizParams with refresh false adds no fetch configuration parameters
        // by default.
        requestModel.setRefresh(false);
        requestModel.getBusinessMap().putAll(getBizParams(operationType, false));
        customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
        param.setFormId(getDeclareFormId());
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(CONTENT_TAB);
        // The new page id replaces declarepageid both in this cache and in the child parameters,
        // so isDataChanged, save and the next call find the new child.
        String pageid = param.getPageId();
        getPageCache().put("declarepageid", pageid);
        customParams.put("declarepageid", pageid);
        param.setCustomParams(customParams);
        getView().showForm(param);
        // EDIT holds the same text as EDIT_KEY, so an edit request shows save, cancel,
        // recalculation and one-key generation; any other operation shows the read-mode buttons
        // with submit enabled.
        if (EDIT.equals(operationType)) {
            getView().setVisible(false, EDIT_KEY, CLOSE_KEY, SUBMIT_KEY, AUDIT_KEY);
            getView().setVisible(true, VIEW_DRAFT_KEY, RECALC_KEY, SAVE_KEY, CANCEL_KEY, ONE_KEY_GENERATE);
        } else {
            getView().setVisible(true, EDIT_KEY, VIEW_DRAFT_KEY, SUBMIT_KEY, CLOSE_KEY);
            getView().setVisible(false, AUDIT_KEY, SAVE_KEY, CANCEL_KEY, RECALC_KEY, ONE_KEY_GENERATE);
            getView().setEnable(true, SUBMIT_KEY);
        }

    }

    /**
     * Extra business parameters for the declaration request. This default looks only at refresh:
     * when true it adds getFetchConfigParams, otherwise it returns an empty map.
     */
    protected Map<String, String> getBizParams(String operationType, boolean refresh) {
        Map<String, String> map = new HashMap<>(16);
        if (refresh) {
            map.putAll(getFetchConfigParams());
        }
        return map;
    }

    /**
     * Hook for subclasses; the default adds nothing.
     */
    protected Map<String, String> getFetchConfigParams() {
        return new HashMap<>(1);
    }


    /**
     * Saves through the child page's own plugin: it finds the first plugin whose name ends with
     * "TaxDeclarePlugin" and calls its public saveClick(IPageCache, DeclareRequestModel) by
     * reflection. If no such plugin exists only the submit button is shown again.
     */
    public void save() {
        // Runs before any other step, for the org on the model's data entity; an exception from it
        // leaves save() at once.
        NsrxxValidatorUtils.nsrxxReviewed(getModel().getDataEntity().getLong("org.id"));
        String pageid = getPageCache().get("declarepageid");
        IFormView childView = getView().getView(pageid);
        FormViewPluginProxy pluginProxy = childView.getService(FormViewPluginProxy.class);
        IPageCache childPageCache = childView.getService(IPageCache.class);
        List<IFormPlugin> pluginList = pluginProxy.getPlugIns();
        IFormPlugin taxDeclarePlugin = null;
        for (IFormPlugin plugin : pluginList) {
            String name = plugin.getPluginName();
            if (name.endsWith("TaxDeclarePlugin")) {
                taxDeclarePlugin = plugin;
                break;
            }
        }
        if (taxDeclarePlugin != null) {
            Class<?> pluginClass = taxDeclarePlugin.getClass();
            try {
                Method saveClick = pluginClass.getMethod("saveClick", IPageCache.class, DeclareRequestModel.class);
                DeclareRequestModel declareRequestModel = new DeclareRequestModel();
                String orgId = getPageCache().get(ORGID_KEY);
                String startDate = getPageCache().get(SKSSQQ);
                String endDate = getPageCache().get(SKSSQZ);
                String sbbid = getPageCache().get("sbbid");
                // The template type for the status check comes from the child's parameters, while
                // the request below uses getTemplateType().
                Object type = childView.getFormShowParameter().getCustomParams().get(TEMPLATE_TYPE);

                // The child's "declareRequest" JSON is turned into an object and written back
                // through TreeUtils.putCache before saveClick runs.
                DeclareRequestModel requestModel = SerializationUtils.fromJsonString(childPageCache.get("declareRequest"), DeclareRequestModel.class);
                TreeUtils.putCache(childPageCache, "declareRequest", requestModel);
                DynamicObject declareMain = getDeclareMain(orgId, startDate, endDate, type);
                // Only status A is editable. B or C ends the save with an error, and no record at
                // all lets it go on.
                if (declareMain != null && !"A".equals(declareMain.getString("billstatus"))) {
                    getView().showErrorNotification(ResManager.loadKDString("申报表已经提交或已审核，不允许修改保存。", "AbstractDeclareReportPluginNew_13", "taxc-tcvvt", new Object[0]));
                    return;
                }
                Long id = null;
                // "0" is the placeholder showInnerPage caches when no record exists; it leaves the
                // id null instead of being parsed. A null sbbid would throw here and end in the
                // generic failure message.
                if (!sbbid.equalsIgnoreCase("0")) {
                    id = Long.parseLong(sbbid);
                }
                declareRequestModel.setId(id);
                declareRequestModel.setOrgId(Long.parseLong(orgId));
                declareRequestModel.setTemplateType(getTemplateType());
                // Unlike operationSbb, the save request has refresh set to true and the edit
                // operation.
                declareRequestModel.setRefresh(true);
                declareRequestModel.setOperation(EDIT_KEY);
                declareRequestModel.setSkssqq(startDate);
                declareRequestModel.setSkssqz(endDate);
                declareRequestModel.getBusinessMap().putAll(getBizParams(EDIT_KEY, false));
                // Adjustments are written before saveClick and before updateCellMap is removed,
                // because saveAdjust reads that map from the child cache. A KDBizException from it
                // is not an InvocationTargetException, so it ends in the generic failure message.
                saveAdjust(orgId, startDate, endDate);
                // Removed after saveAdjust has read it, so the same edits are not replayed on a
                // later save.
                childPageCache.remove("updateCellMap");
                BaseResult resultMap = (BaseResult) saveClick.invoke(taxDeclarePlugin, childPageCache, declareRequestModel);
                // Only code 500 counts as failure; any other code continues to the success steps.
                if (500 == resultMap.getCode()) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败，原因：%s。", "AbstractDeclareReportPluginNew_14", "taxc-tcvvt", new Object[0]), resultMap.getMessage()));
                    return;
                }
//                保存成功
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractDeclareReportPluginNew_15", "taxc-tcvvt", new Object[0]));

                DynamicObject org = (DynamicObject) getModel().getValue(ORG_SEL);
                String orgname = org.getString("name"); //组织
//                日志处理
                AppLogInfo appLogInfo = new AppLogInfo();
                appLogInfo.setBizAppID("/Z0U6BXKR4Y+");
                appLogInfo.setBizObjID("tccit_seasonal_declare2");
                // Writes an operation log entry naming the period and the org's name; it runs only
                // after a successful save.
                ILogService service = ServiceFactory.getService(ILogService.class);
                //保存
                appLogInfo.setOpName(ResManager.loadKDString("保存", "AbstractDeclareReportPluginNew_16", "taxc-tcvvt", new Object[0]));
                appLogInfo.setOpDescription(String.format(ResManager.loadKDString("属期%1$s至%2$s，组织%3$s的申报表保存成功。", "AbstractDeclareReportPluginNew_17", "taxc-tcvvt", new Object[0]), startDate, endDate, orgname));
                service.addLog(appLogInfo);

                // The edit lock is released only on success; each failure path returns before this
                // line.
                releaseMutexLock(EDIT_KEY, getPageCache().get("sbbid"));
            } catch (Exception e) {
                logger.error("保存失败", e);
//                保存失败
                String msg = ResManager.loadKDString("保存失败", "AbstractDeclareReportPluginNew_18", "taxc-tcvvt", new Object[0]);
                // Reflection wraps what saveClick throws in InvocationTargetException. Only a
                // wrapped KDBizException has its message added after the comma; anything else
                // shows the bare failure text.
                if (e instanceof InvocationTargetException && ((InvocationTargetException) e).getTargetException() instanceof KDBizException) {
                    Throwable targetException = ((InvocationTargetException) e).getTargetException();
                    getView().showErrorNotification(msg + COMMA + targetException.getMessage());
                } else {
                    getView().showErrorNotification(msg);
                }
                return;
            }
            // Reached only after success: the child reopens in read mode, and enableSubmitBtn
            // below shows the submit button.
            operationSbb(VIEW);
        }
        enableSubmitBtn();

    }

    /**
     * Changes visibility only; the enabled state set elsewhere stays as it was.
     */
    public void enableSubmitBtn() {
        getView().setVisible(Boolean.TRUE, SUBMIT_KEY);
    }

    /**
     * 申报提交
     *
     * @param key 操作键：submit 提交，unsubmit 撤回，audit 审核，unaudit 反审核
     */
    public void submit(String key) {
        // Looks up the declaration for the cached org and period. A missing record shows an error,
        // and any lock record on its id stops the operation with a tip naming the lock holder.
        String sbbid = null;
        DynamicObject declare = queryNsrxx(getPageCache().get(ORGID_KEY), getPageCache().get(SKSSQQ), getPageCache().get(SKSSQZ));
        if (declare != null) {
            sbbid = declare.getString("id");
        }
        if (!StringUtils.isEmpty(sbbid)) {
            if (checkLockedMutexLock(sbbid)) {
                return;
            }
            List<Object> pklist = new ArrayList<>();
            pklist.add(sbbid);
            // All four operation keys go through DeclareUtils.submit on entity tcvat_nsrxx; the
            // toolbar is rebuilt for read mode only when it returns true.
            boolean flag = DeclareUtils.submit(getView(), pklist, key, "tcvat_nsrxx", false);
            if (flag) {
                String orgId = getPageCache().get(ORGID_KEY);
                String startDate = getPageCache().get(SKSSQQ);
                String endDate = getPageCache().get(SKSSQZ);
                setBtnStatus(orgId, startDate, endDate, VIEW);
            }
        } else {
//申报表未生成或已被删除，请重新生成。
            getView().showErrorNotification(ResManager.loadKDString("申报表未生成或已被删除，请重新生成。", "AbstractDeclareReportPluginNew_19", "taxc-tcvvt", new Object[0]));
        }

    }

    /**
     * Returns null when the org or either period bound is blank, without querying; otherwise it
     * queries by the subclass template type with an empty extra map.
     */
    protected DynamicObject queryNsrxx(String orgId, String startdate, String enddate) {
        if (!StringUtils.isBlank(orgId) && !StringUtils.isBlank(startdate) && !StringUtils.isBlank(enddate)) {
            return YbnsrService.queryYbnsr(orgId, getTemplateType(), startdate, enddate, Collections.emptyMap());
        } else {
            return null;
        }
    }


    /**
     * Only asks for confirmation; the RECALC_KEY branch of confirmCallBack validates the period
     * and does the work.
     */
    private void recalc() {
        NsrxxValidatorUtils.nsrxxReviewed(getModel().getDataEntity().getLong("org.id"));
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(RECALC_KEY, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
//        取消
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "AbstractDeclareReportPluginNew_9", "taxc-tcvvt", new Object[0]));
//        确认
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "AbstractDeclareReportPluginNew_10", "taxc-tcvvt", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
//        重新计算将导致原有申报数据被清空且重新计算，是否要执行此操作？
        String msg = ResManager.loadKDString("重新计算将导致原有申报数据被清空且重新计算，是否要执行此操作？", "AbstractDeclareReportPluginNew_20", "taxc-tcvvt", new Object[0]);
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

//    一键生成

    private void onekeygenerate() {
        // LicenseCheckServiceHelper.check returning true ends the operation. draftpurpose defaults
        // to "nssb" when not cached.
        String orgid = getPageCache().get(ORGID_KEY);
        if (LicenseCheckServiceHelper.check(orgid, getView(), "tcdrs")) {
            return;
        }
        String skssqq = getPageCache().get(SKSSQQ);
        String skssqz = getPageCache().get(SKSSQZ);
        String draftpurpose = null == getPageCache().get("draftpurpose") ? "nssb" : getPageCache().get("draftpurpose");
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(getTemplateType());
        String draftType = templateEnum.getDraftType();
        DynamicObject draft = StatusUtils.queryOne(draftType, orgid, skssqq, skssqz, draftpurpose);
        // An existing draft for the draft type, org, period and purpose needs confirmation before
        // it is overwritten; with none the engine runs at once.
        if (draft != null) {
//            “%1$s”在“%2$s”至“%3$s”已存在底稿数据，重新生成将导致原有的底稿和申报表数据被清除，确认要执行此操作？
            DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(orgid), "bos_org");
            String msg = String.format(ResManager.loadKDString("“%1$s”在“%2$s”至“%3$s”已存在底稿数据，重新生成将导致原有的底稿和申报表数据被清除，确认要执行此操作？", "AbstractDeclareReportPluginNew_21", "taxc-tcvvt", new Object[0]), orgObj.getString("name"), skssqq, skssqz);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ONE_KEY_GENERATE, this);
            // The draft is passed as JSON in the dialog's custom value, so the callback can read
            // its billstatus and billno without querying again.
            this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBacks, null, SerializationUtils.toJsonString(draft));

        } else {
            executeEngineHandler(orgid, skssqq, skssqz, getTemplateType());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Org, period, draft purpose and template type are read from the cache once and shared by
        // every branch.
        String callBackId = e.getCallBackId();
        String orgId = getPageCache().get(ORGID_KEY);
        String skssqq = getPageCache().get(SKSSQQ);
        String skssqz = getPageCache().get(SKSSQZ);
        String draftpurpose = null == getPageCache().get("draftpurpose") ? "nssb" : getPageCache().get("draftpurpose");
        String templateType = getTemplateType();


        switch (callBackId) {
            case RECALC_KEY:
                // The period is checked before the answer, so even Cancel on an invalid period
                // shows the tip.
                if (!isValidDates((Date) getModel().getValue(SKSSQQ), (Date) getModel().getValue(SKSSQZ), Boolean.TRUE)) {
                    return;
                }
                if (e.getResult() == MessageBoxResult.Yes) {
                    // orgId comes from the cache, so a cleared org field that left the cache value
                    // in place does not trigger this message.
                    if (orgId == null) {
//                        请先选择“税务组织”。
                        getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclareReportPluginNew_2", "taxc-tcvvt", new Object[0]));
                        return;
                    }
//导入的申报数据已提交或已审核时，禁止重新计算
                    Map<String, Object> map = chooseDeclareFormByDataType(orgId, templateType, skssqq, skssqz);
                    String taxLimitTips = DateUtils.getTaxLimitTips(DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
                    String orgname = getModel().getValue(ORG_SEL) == null ? "" : ((DynamicObject) getModel().getValue(ORG_SEL)).getString("name");
                    // Imported data (datatype "2") that is submitted (B) or audited (C) blocks
                    // recalculation; imported data in status A, or computed data in any status,
                    // goes on.
                    if (StringUtils.equals("2", (String) map.get("datatype")) && (StringUtils.equals("B", (String) map.get("billstatus")) || StringUtils.equals("C", (String) map.get("billstatus")))) {
//                        “%1$s”组织“%2$s”属期申报表已存在导入的申报数据。
                        getView().showErrorNotification(String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期申报表已存在导入的申报数据。", "AbstractDeclareReportPluginNew_22", "taxc-tcvvt", new Object[0]), orgname, taxLimitTips));
                        return;
                    }
                    // refresh true: for a record in status A, or with no record, openDeclarePage
                    // opens the child in edit mode with a refreshed request.
                    openDeclarePage(orgId, skssqq, skssqz, true);
                    // Clears the parent view's "updateCellMap" entry, if a parent and its cache
                    // exist, so edits from before the recalculation are not saved later.
                    if (!ObjectUtils.isEmpty(this.getView().getParentView()) && !ObjectUtils.isEmpty(this.getView().getParentView().getPageCache())) {
                        this.getView().getParentView().getPageCache().put("updateCellMap", null);
                    }

                }
                break;
            case VIEW_DRAFT_KEY:
                if (e.getResult() == MessageBoxResult.Yes) {
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put(ORGID_KEY, orgId);
                    customParams.put(SKSSQQ, skssqq);
                    customParams.put(SKSSQZ, skssqz);
                    // Opens the draft page with the draft template type so a draft can be created
                    // for the current org and period.
                    TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(templateType);
                    customParams.put(TEMPLATE_TYPE, templateEnum.getDraftType());
                    PageShowCommon.showForm(ShowType.MainNewTabPage, templateEnum.getDraftPage(), getView(), customParams, this);
                }
                break;
            case CALLBACKID_MODIFY:
                if (e.getResult() == MessageBoxResult.Yes) {
                    // Yes is the "modify data" button of the two-button dialog: imported data
                    // opens in edit mode without a refresh. The other button closes the page.
                    showInnerPage(orgId, skssqq, skssqz, false, EDIT_KEY);
                } else {
                    closeView();
                }
                break;
            // Yes ("recalculate") deletes the existing draft for the draft type, org, period and
            // purpose, opens the draft page in a new tab, then closes this page. No ("modify
            // data") opens the imported data for editing, and Cancel closes the page.
            case CALLBACKID_MOD:
                if (e.getResult() == MessageBoxResult.Yes) {
                    TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(templateType);
                    StatusUtils.delete(templateEnum.getDraftType(), orgId, skssqq, skssqz, draftpurpose);
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put(ORGID_KEY, orgId);
                    customParams.put(SKSSQQ, skssqq);
                    customParams.put(SKSSQZ, skssqz);
                    PageShowCommon.showForm(ShowType.MainNewTabPage, templateEnum.getDraftPage(), getView(), customParams, this);
                    closeView();
                } else if (e.getResult() == MessageBoxResult.No) {
                    showInnerPage(orgId, skssqq, skssqz, false, EDIT_KEY);
                } else {
                    closeView();
                }
                break;
            case ONE_KEY_GENERATE:
                if (e.getResult() == MessageBoxResult.Yes) {
                    // The custom value is the draft JSON from onekeygenerate. A draft no longer in
                    // status A leads to a second dialog that carries its billno; status A lets the
                    // engine overwrite it.
                    String customVaule = e.getCustomVaule();
                    JSONObject object = JSONObject.parseObject(customVaule);
                    if (!"A".equals(object.getString("billstatus"))) {
                        String msg = String.format(ResManager.loadKDString("“%s”已提交审核，无法删除，是否需要前往底稿查询界面修改？", "AbstractDeclareReportPluginNew_23", "taxc-tcvvt", new Object[0]), object.getString("billno"));
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(LINK_TO_DRAFT_LIST, this);
                        this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, null, object.getString("billno"));
                    } else {
                        executeEngineHandler(orgId, skssqq, skssqz, templateType);
                    }

                }
                break;
            // The draft query list gets the org as a Long and the period as Date values under
            // startdate and enddate, unlike the string values the other pages get.
            case LINK_TO_DRAFT_LIST:
                if (e.getResult() == MessageBoxResult.Yes) {
                    String draftQueryPage = TemplateEnum.getEnumByDeclareType(getTemplateType()).getDraftQueryPage();
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put(ORGID_KEY, Long.parseLong(orgId));
                    customParams.put("startdate", DateUtils.stringToDate(skssqq));
                    customParams.put("enddate", DateUtils.stringToDate(skssqz));
                    PageShowCommon.showBillList(ShowType.MainNewTabPage, draftQueryPage, getView(), customParams);
                }
                break;
            // Yes opens the draft page for the cached org and period, without the templatetype
            // parameter the VIEW_DRAFT_KEY branch adds.
            case "handle_onekey_generate_exception":
                if (e.getResult() == MessageBoxResult.Yes) {
                    String declareType = getTemplateType();
                    String draftPage = TemplateEnum.getEnumByDeclareType(declareType).getDraftPage();
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put(ORGID_KEY, orgId);
                    customParams.put(SKSSQQ, skssqq);
                    customParams.put(SKSSQZ, skssqz);
                    PageShowCommon.showForm(ShowType.MainNewTabPage, draftPage, getView(), customParams, this);
                }
                break;
            case CANCEL_KEY:
                // Queried whatever the answer. On Yes this matches cancel() without changes: close
                // when there is no record, else go back to read mode, and release the lock either
                // way.
                DynamicObject dyo = YbnsrService.queryYbnsr(orgId, templateType, skssqq, skssqz, null);
                if (e.getResult() == MessageBoxResult.Yes) {
                    if (dyo == null) {
                        closeView();
                    } else {
                        enableSubmitBtn();
                        FormulaService.cancel(getPageCache());
                        operationSbb(VIEW);
                    }
                    releaseMutexLock(EDIT_KEY, getPageCache().get("sbbid"));
                }
                break;
            case CLOSE_KEY:
                // Answer to the beforeClosed prompt: closeView sets code_close, so the second
                // beforeClosed lets the close go through; the lock is then released.
                if (e.getResult() == MessageBoxResult.Yes) {
                    closeView();
                    releaseMutexLock(EDIT_KEY, getPageCache().get("sbbid"));
                }
                break;
            default:
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    /**
     * Stops a close the user started while the child page holds cell changes and asks first;
     * closes started by closeView carry code_close "true" and pass.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        String code_close = getPageCache().get("code_close");
        if (isDataChanged() && !"true".equals(code_close)) {
            e.setCancel(true);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CLOSE_KEY, this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
//        返回编辑
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "AbstractDeclareReportPluginNew_6", "taxc-tcvvt", new Object[0]));
//        退出编辑
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("退出编辑", "AbstractDeclareReportPluginNew_7", "taxc-tcvvt", new Object[0]));
            String msg = ResManager.loadKDString("检测到您有更改内容，确认直接退出编辑？\r\n若不保存，将丢失这些更改。", "AbstractDeclareReportPluginNew_8", "taxc-tcvvt", new Object[0]);
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        }
    }

    /**
     * Runs the template type's engine handler: validate, then execute. A KDBizException from
     * either goes to the handler together with the view and this plugin, and the page is not
     * reopened; any other exception propagates.
     */
    private void executeEngineHandler(String orgId, String skssqq, String skssqz, String templateType) {
        EngineHandler handler = EngineHandlerFactory.createHandler(templateType);
        EngineModel engineModel = buildEngineModel(orgId, skssqq, skssqz, templateType, getPageCache());
        try {
            handler.validate(engineModel);
            handler.execute(engineModel);
        } catch (KDBizException exception) {
            handler.handleException(exception, getView(), this);
            return;
        }
        // After a successful run the child reopens with refresh true, so a record in status A, or
        // none at all, opens in edit mode.
        openDeclarePage(orgId, skssqq, skssqz, true);
    }

    /**
     * Decides read-only mode and also loads state. It sets the root page's cached bill status to
     * "A" by default, clears the cached templateid, then copies templateid, bill status and id
     * from a found record. Returns true only for a non-blank status other than A.
     */
    private boolean isDeclared(String rootPageId, String orgId, String startdate, String enddate) {

        DynamicObject declare = queryNsrxx(orgId, startdate, enddate);
        // showInnerPage passes this view's own page id, so the root view is this page.
        IFormView rootView = this.getView().getView(rootPageId);
        IPageCache rootCache = rootView.getService(IPageCache.class);
        rootCache.put("cache_billstatus", "A");
        // 清理缓存
        getPageCache().remove("templateid");
        if (declare != null) {
            if (StringUtil.isNotEmpty(declare.getString("templateid"))) {
                getPageCache().put("templateid", declare.getString("templateid"));
            }
            String status = declare.getString("declarestatus");
            String billstatus = declare.getString("billstatus");
            String id = declare.getString("id");
            rootCache.put("cache_billstatus", billstatus);
            rootCache.put(SBBID, id);
            if (StringUtils.isNotBlank(billstatus) && !"A".equals(billstatus)) {
                DynamicObject org = (DynamicObject) rootView.getModel().getValue("org");
                String orgName = null != org ? org.getString("name") : "";
                String statusName = getStatusLocaleName(status, billstatus);
                String taxlimitStr = DateUtils.getTaxLimitTips(DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate));
                // The tip is shown only when the period maps to a tax limit label; the result is
                // true either way.
                if (!taxlimitStr.equals("")) {
                    String msg = String.format(ResManager.loadKDString("%1$s组织%2$s属期申报表已%3$s，不支持修改。", "AbstractDeclareReportPluginNew_24", "taxc-tcvvt", new Object[0]), orgName, taxlimitStr, statusName);
                    rootView.showTipNotification(msg, 5000);
                    // Sends the root view's queued actions, such as the tip just added, to the
                    // client.
                    this.getView().sendFormAction(rootView);
                }


                return true;
            }
        }
        return false;
    }

    /**
     * Later checks win: a declared status overrides the bill status. For billstatus C with status
     * "declared" the label is the "declared" text; for B and not declared it stays "submitted for
     * approval".
     */
    private String getStatusLocaleName(String status, String billstatus) {
        // 提交审批
        String statusName = ResManager.loadKDString("提交审批", "AbstractDeclareReportPluginNew_25", "taxc-tcvvt", new Object[0]);
        // 审批
        if ("C".equals(billstatus)) {
            statusName = ResManager.loadKDString("审批", "AbstractDeclareReportPluginNew_26", "taxc-tcvvt", new Object[0]);
        }
        // 申报
        if ("declared".equals(status)) {
            statusName = ResManager.loadKDString("申报", "AbstractDeclareReportPluginNew_27", "taxc-tcvvt", new Object[0]);
        }
        return statusName;
    }

    /**
     * Allowed tax limits for period validation; only the first element picks the default period in
     * initStartAndEndDate.
     */
    protected String[] getTaxLimits() {
        return new String[]{"month"};
    }

    /**
     * Picks the last full period before today for the first tax limit. For "month" it moves back
     * one month and takes that month's first and last day; "season", "halfyear" and "year" step
     * back 3, 6 and 12 months the same way.
     */
    protected void initStartAndEndDate(boolean orgChange) {
        String taxLimit = getTaxLimits()[0];
        Date skssqq;
        Date skssqz;

        switch (taxLimit) {
            case "year":
                skssqq = DateUtils.getFirstDateOfYear(DateUtils.addYear(new Date(), -1));
                skssqz = DateUtils.getLastDateOfYear(skssqq);
                break;
            case "halfyear":
                skssqq = DateUtils.getFirstDateOfHalfYear(DateUtils.addMonth(new Date(), -6));
                skssqz = DateUtils.getLastDateOfHalfYear(skssqq);
                break;
            case "season":
                skssqq = DateUtils.getFirstDateOfSeason(DateUtils.addMonth(new Date(), -3));
                skssqz = DateUtils.getLastDateOfSeason(skssqq);
                break;
            default://默认按月
                skssqq = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));
                skssqz = DateUtils.getLastDateOfMonth(skssqq);
                break;
        }
        // needMsg is set before the setValue calls, so a period-field handler running in between
        // skips the tip.
        getPageCache().put("needMsg", "false");
        getModel().setValue(SKSSQQ, skssqq);
        getPageCache().put(SKSSQQ, DateUtils.format(skssqq));
        getModel().setValue(SKSSQZ, skssqz);
        getPageCache().put(SKSSQZ, DateUtils.format(skssqz));
    }

    /**
     * Chooses the child page mode from the existing record. No record: edit with refresh. Status
     * A: edit when refresh is requested, read otherwise. B or C: read. Imported data (datatype
     * "2") in status A asks the user instead, and imported data in any other status opens
     * read-only.
     */
    private void openDeclarePage(String orgid, String skssqq, String skssqz, boolean refresh) {
//        校验组织的税务配置
        if (!checkOrgTaxConfig(orgid, skssqq, skssqz)) {
            return;
        }
        String templateType = getTemplateType();
        //查询当前组织和属期是否存在申报数据
        Map<String, Object> map = chooseDeclareFormByDataType(orgid, templateType, skssqq, skssqz);
        if (StringUtils.equals("2", (String) map.get("datatype"))) {
            if (StringUtils.equals("A", (String) map.get("billstatus"))) {
                Map<Integer, String> btnNameMaps = new HashMap<>();
                String taxLimitTips = DateUtils.getTaxLimitTips(DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
                String orgname = getModel().getValue(ORG_SEL) == null ? "" : ((DynamicObject) getModel().getValue(ORG_SEL)).getString("name");
//              “%1$s”组织“%2$s”属期申报表已存在导入的申报数据，可选择以下操作。
                String msg = ResManager.loadKDString("“%1$s”组织“%2$s”属期申报表已存在导入的申报数据，可选择以下操作。", "AbstractDeclareReportPluginNew_28", "taxc-tcvvt", new Object[0]);
                // These four template types get a two-button dialog without the recalculate choice
                // and are answered in the CALLBACKID_MODIFY branch; all others get three buttons
                // answered in the CALLBACKID_MOD branch.
                if ("yhs".equals(templateType) || "qhjtydbs".equals(templateType) || "zdsybs_yd".equals(templateType) || "zdsybs_jd".equals(templateType)) {
                    //返回页面
                    btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回页面", "AbstractDeclareReportPluginNew_29", "taxc-tcvvt", new Object[0]));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("修改数据", "AbstractDeclareReportPluginNew_30", "taxc-tcvvt", new Object[0]));
                    this.getView().showConfirm(String.format(msg, orgname, taxLimitTips),
                            ResManager.loadKDString("修改数据：手动修改导入的申报数据", "AbstractDeclareReportPluginNew_31", "taxc-tcvvt", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Save,
                            new ConfirmCallBackListener(CALLBACKID_MODIFY, this), btnNameMaps);
                } else {
                    //返回页面
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回页面", "AbstractDeclareReportPluginNew_29", "taxc-tcvvt", new Object[0]));
                    //修改数据
                    btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("修改数据", "AbstractDeclareReportPluginNew_30", "taxc-tcvvt", new Object[0]));
                    //重新计税
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("重新计税", "AbstractDeclareReportPluginNew_32", "taxc-tcvvt", new Object[0]));
                    this.getView().showConfirm(String.format(msg, orgname, taxLimitTips),
                            ResManager.loadKDString("修改数据：手动修改导入的申报数据\n重新计税：清空导入的申报数据，并使用自动计税。", "AbstractDeclareReportPluginNew_33", "taxc-tcvvt", new Object[0]), MessageBoxOptions.YesNoCancel, ConfirmTypes.Delete,
                            new ConfirmCallBackListener(CALLBACKID_MOD, this), btnNameMaps);
                }


            } else {
                showInnerPage(orgid, skssqq, skssqz, refresh, VIEW);
            }
        } else if (StringUtil.isBlank((String) map.get("billstatus"))) {
            showInnerPage(orgid, skssqq, skssqz, true, EDIT_KEY);
        } else if ("A".equals(map.get("billstatus"))) {
            showInnerPage(orgid, skssqq, skssqz, refresh, refresh ? EDIT_KEY : VIEW);
        } else {
            showInnerPage(orgid, skssqq, skssqz, false, VIEW);
        }
    }

    /**
     * Hook for org tax configuration checks; this default accepts every org and period.
     */
    public boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {
        return true;
    }


    /**
     * Always returns all three keys, using empty strings when no record exists, so callers can
     * compare with equals or isBlank without null checks.
     */
    private Map<String, Object> chooseDeclareFormByDataType(String orgid, String type, String startDate, String endDate) {
        Map<String, Object> map = new HashMap<>(16);
        DynamicObject dyo = YbnsrService.queryYbnsr(orgid, type, startDate, endDate, null);
        String declareStatus = "";
        String billstatus = "";
        String datatype = "";
        if (null != dyo) {
            declareStatus = dyo.getString("declarestatus");
            billstatus = dyo.getString("billstatus");
            datatype = dyo.getString("datatype");
        }
        map.put("declarestatus", declareStatus);
        map.put("billstatus", billstatus);
        map.put("datatype", datatype);
        return map;
    }





    /**
     * Opens the child declaration page in the container with a serialized request, caches sbbid,
     * taxlimit and the new declarepageid, and then sets the toolbar for the operation.
     */
    private void showInnerPage(String orgid, String startDate, String endDate, boolean refresh, String operationStatus) {
        Map<String, Object> customParams = new HashMap<>(16);
//        设置参数供子单据控制，子单据根据输入参数联动
        customParams.put("rootPageId", getView().getPageId());
        // The tax limit is derived from the period bounds and goes both to the child and to the
        // page cache.
        String taxLimit = DateUtils.getTaxLimit(DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
        customParams.put("taxlimit", taxLimit);
        String templateType = getTemplateType();
        customParams.put(TEMPLATE_TYPE, templateType);
        customParams.put("ParentCache", "true");
        Boolean readonly = false;
        //是否存在已申报
        boolean isDeclare = isDeclared(getView().getPageId(), orgid, startDate, endDate);
        if (isDeclare) {
            readonly = true;
        }
        customParams.put("readonly", readonly);
        customParams.put("templateid", getPageCache().get("templateid"));
        // Sets the same template type again, written after the templateid from the cache.
        customParams.put(TEMPLATE_TYPE, getTemplateType());

        String templateId = getTemplateId(templateType);
        // A non-empty template id from the subclass replaces the one taken from the existing
        // record.
        if (!ObjectUtils.isEmpty(templateId)) {
            customParams.put("templateid", templateId);
        }

        FormShowParameter param = new FormShowParameter();
        DeclareRequestModel requestModel = new DeclareRequestModel();
        Long sbbid = getSbbid(null, orgid, startDate, endDate, customParams.get(TEMPLATE_TYPE));
        DynamicObject declareMain = getDeclareMain(orgid, startDate, endDate, customParams.get(TEMPLATE_TYPE));
        // "0" stands for "no record" in the cache; save() turns it back into a null id.
        getPageCache().put("sbbid", ObjectUtils.isNotEmpty(sbbid) ? sbbid.toString() : "0");
        getPageCache().put("taxlimit", taxLimit);
        requestModel.setId(sbbid);
        String billno = "";
        if (!ObjectUtils.isEmpty(declareMain)) {
            billno = declareMain.getString("billno");
        }
        Long id = sbbid;
        // With no record the subclass supplies an id, so the request always carries one even
        // though the cache holds "0".
        if(ObjectUtils.isEmpty(sbbid)){
            id = getSbbid();
        }
        requestModel.setId(id);
        requestModel.setOrgId(Long.parseLong(orgid));
        // getBillno receives the existing record's bill number, or "" when there is none.
        requestModel.setBillNo(getBillno(endDate,taxLimit,billno,orgid));
        requestModel.setOrgId(Long.parseLong(orgid));
        requestModel.setTemplateType((String) customParams.get(TEMPLATE_TYPE));
        if (!ObjectUtils.isEmpty(customParams.get("templateid"))) {
            // The template id is parsed as a long, so a non-empty value must be a numeric string.
            requestModel.setTemplateId(Long.parseLong((String) customParams.get("templateid")));
        }
        requestModel.setOperation(operationStatus);
        requestModel.setSkssqq(startDate);
        requestModel.setSkssqz(endDate);
        requestModel.setRefresh(refresh);
        requestModel.getBusinessMap().putAll(getBizParams(operationStatus, refresh));
        customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));

        param.setFormId(getDeclareFormId());
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(CONTENT_TAB);
        String pageid = param.getPageId();
        // declarepageid is cached before showForm, so isDataChanged and save address the new
        // child.
        getPageCache().put("declarepageid", pageid);
        param.setCustomParams(customParams);
        getView().showForm(param);
        // Refreshes the container so the newly shown child replaces the old one on the client.
        getView().updateView(CONTENT_TAB);
        setBtnStatus(orgid, startDate, endDate, operationStatus);
    }

    /**
     * Builds the bill number sent to the child from the period end, tax limit, existing bill
     * number and org.
     */
    protected abstract String getBillno(String endDate,String taxLimit,String billno,String orgid);

    /**
     * 检验汇总申报主体组织在当前属期是否已存在底稿
     */
    private boolean isYzZjgDraftExist() {
        // Reads the org and period from the cache, finds the org's declaration plan for that
        // period, and uses the first plan row whose declaration value is "2" as the main org;
        // without a plan or such a row it returns false.
        String orgid = getPageCache().get(ORGID_KEY);
        String startDateStr = getPageCache().get(SKSSQQ);
        String endDateStr = getPageCache().get(SKSSQZ);
        Date startDate = DateUtils.stringToDate(startDateStr);
        Date endDate = DateUtils.stringToDate(endDateStr);


        DynamicObject declarePlanObject = OrgUtils.getOrgDeclarePlan(Long.parseLong(orgid), startDate, endDate);
        if (declarePlanObject == null) {
            return false;
        }

        DynamicObjectCollection orgrow = declarePlanObject.getDynamicObjectCollection("orgrow");
        Optional<DynamicObject> mainObj = orgrow.stream().filter(o -> "2".equals(o.getString("declaration"))).findFirst();
        if (!mainObj.isPresent()) {
            return false;
        }

        orgid = mainObj.get().getDynamicObject("orgid").getString("id");
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgid));
        QFilter startFilter = new QFilter("startdate", "=", startDate);
        QFilter endFilter = new QFilter("enddate", "=", endDate);

        // The draft type always comes from the "qhjtbs" template, whatever this page's own
        // template type is.
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType("qhjtbs");
        QFilter templateFilter = new QFilter("templatetype", "=", templateEnum.getDraftType());
        return QueryServiceHelper.exists("tctb_draft_main", new QFilter[]{orgFilter, templateFilter, startFilter, endFilter});
    }

    public String getDeclareFormId() {
        return DECLARE_PAGE_ENTITY_NEW;
    }



    /**
     * Read mode on an existing record picks buttons by status. A: edit and submit. B: audit
     * enabled, submit disabled. C: audit disabled, no submit. An unknown status leaves the toolbar
     * unchanged. Edit mode, or no record, shows the edit toolbar.
     */
    private void setBtnStatus(String orgid, String startDate, String endDate, String operationStatus) {
        String templateType = getTemplateType();
        DynamicObject dyo = YbnsrService.queryYbnsr(orgid, templateType, startDate, endDate, null);
        if (dyo != null && VIEW.equals(operationStatus)) {
            String billstatus = dyo.getString("billstatus");

            if ("A".equals(billstatus)) {
                getView().setVisible(true, EDIT_KEY, VIEW_DRAFT_KEY, SUBMIT_KEY, CLOSE_KEY);
                getView().setVisible(false, AUDIT_KEY, SAVE_KEY, CANCEL_KEY, RECALC_KEY, ONE_KEY_GENERATE);
                getView().setEnable(true, SUBMIT_KEY);
            }
            if ("B".equals(billstatus)) {
                getView().setVisible(true, AUDIT_KEY, VIEW_DRAFT_KEY, SUBMIT_KEY, CLOSE_KEY);
                getView().setVisible(false, EDIT_KEY, SAVE_KEY, CANCEL_KEY, RECALC_KEY, ONE_KEY_GENERATE);
                getView().setEnable(false, SUBMIT_KEY);
                getView().setEnable(true, AUDIT_KEY);
            }
            if ("C".equals(billstatus)) {
                getView().setVisible(true, AUDIT_KEY, VIEW_DRAFT_KEY, CLOSE_KEY);
                getView().setVisible(false, EDIT_KEY, SAVE_KEY, CANCEL_KEY, RECALC_KEY, SUBMIT_KEY, ONE_KEY_GENERATE);
                getView().setEnable(false, AUDIT_KEY);
            }
        } else {
            getView().setVisible(false, EDIT_KEY, CLOSE_KEY, SUBMIT_KEY, AUDIT_KEY);
            getView().setVisible(true, VIEW_DRAFT_KEY, RECALC_KEY, SAVE_KEY, CANCEL_KEY, ONE_KEY_GENERATE);

        }

    }


    /**
     * Returns the id of the tcvat_nsrxx record for the org, period and template type, or null when
     * none matches.
     */
    public static Long getSbbid(OperationStatus operationStatus, String orgid, String startDate, String endDate, Object type) {
        DynamicObject declareMain = getDeclareMain(orgid, startDate, endDate, type);
        if (declareMain != null) {
            return declareMain.getLong("id");
        }
        return null;
    }

    /**
     * orgid must parse as a long and the dates must be strings that DateUtils.stringToDate
     * accepts; only id, billno and billstatus are selected.
     */
    public static DynamicObject getDeclareMain(String orgid, String startDate, String endDate, Object type) {
        QFilter q1 = new QFilter(ORG_SEL, "=", Long.valueOf(orgid));
        QFilter q2 = new QFilter(SKSSQQ, "=", DateUtils.stringToDate(startDate));
        QFilter q3 = new QFilter(SKSSQZ, "=", DateUtils.stringToDate(endDate));
        // The template type filter takes the value as given, so callers pass the templatetype
        // custom parameter.
        QFilter q4 = new QFilter("type", "=", type);
        return QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billno,billstatus", new QFilter[]{q1, q2, q3, q4});
    }


    /**
     * 构建引擎模型
     *
     * @param orgId         纳税组织ID
     * @param skssqq        属期起
     * @param skssqz        属期止
     * @param templateType  模板类型
     * @param pageCache     页面缓存
     * @return              EngineModel 引擎模型实例
     */
    protected EngineModel buildEngineModel(String orgId, String skssqq, String skssqz, String templateType, IPageCache pageCache) {
        return new EngineModel(orgId, skssqq, skssqz, templateType, pageCache);
    }

    /**
     * 表单初始化
     */
    public abstract void init();

    /**
     * Tax type of the concrete page, supplied by the subclass.
     */
    public abstract String getTaxType();

    /**
     * Template type driving the record queries, the TemplateEnum lookups for draft types and
     * pages, and the engine handler choice.
     */
    public abstract String getTemplateType();

    /**
     * Template id for the child request; a non-empty value overrides the id taken from the
     * existing record.
     */
    public abstract String getTemplateId(String templateType);

    /**
     * Receives the client callback name and the parsed "resultData" map.
     */
    public abstract void clientCallBackMethod(Map<String, String> dataMap, String name);

    /**
     * Must fill SKSSQQ and SKSSQZ in the model and store both as strings in the page cache; the
     * menu path reads them right after this call.
     */
    public abstract void initPeriod(IDataModel model, IPageCache pageCache, String orgid, Map<String, Object> customParams);

    /**
     * Returns true when the org is blocked for this form's app; callers go on only on false.
     */
    protected boolean check(String orgid) {
        String appid = getView().getFormShowParameter().getFormConfig().getAppId();
//        检查该组织是否有应用权限
        return OrgCheckUtil.check(getView(), orgid, appid, TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode());
    }

    /**
     * Resolves the starting org. The requested org is kept when it is a permitted taxpayer org and
     * OrgCheckServiceHelper.checkOrgAndEnable returns false for it. Otherwise the first node in
     * the permitted tree that is a taxpayer org is used, then the first tree root, and null when
     * there are no roots.
     */
    private String setOrgId(List<TreeNode> nodeList, String currOrgId) {
        //当前组织是否有申报权限，如果有指定组织
        boolean checkOrgAndEnable = false;
        List<Long> taxpayerIds = getIsTaxpayerOrg();
        if (!CollectionUtils.isEmpty(taxpayerIds) && taxpayerIds.contains(Long.parseLong(currOrgId))) {
            // The helper's result is inverted: false from checkOrgAndEnable means the requested
            // org is usable.
            checkOrgAndEnable = !OrgCheckServiceHelper.checkOrgAndEnable(getView(), currOrgId,false);
        }
        if (!checkOrgAndEnable) {
            for (TreeNode node : nodeList) {
                // Node ids must parse as longs. Nodes keep the tree order, so the first taxpayer
                // org found in that order wins.
                if (taxpayerIds.contains(Long.parseLong(node.getId()))) {
                    currOrgId = node.getId();
                    checkOrgAndEnable = true;
                    break;
                }
            }
            //可用组织中没有纳税主体组织，则取组织树的第一个根节点
            if (!checkOrgAndEnable) {
                List<TreeNode> roots = TreeUtils.findRoot(nodeList);
                currOrgId = CollectionUtils.isEmpty(roots) ? null : roots.get(0).getId();
            }
            return currOrgId;
        }
        return currOrgId;
    }

    /**
     * 获取有权限的纳税主体组织
     */
    protected List<Long> getIsTaxpayerOrg() {
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView());
        List<Long> ids;
        if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()
                && EmptyCheckUtils.isNotEmpty(hasPermOrgResult.getHasPermOrgs())) {
            ids = TcvvtTaxOrgCommonBusiness.queryTaxcOrgByOrgIdAndIsTaxpayer(hasPermOrgResult.getHasPermOrgs());
        } else {
            ids = TcvvtTaxOrgCommonBusiness.queryTaxcOrgIdByIsTaxpayer();
        }
        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList<>();
        }
        QFilter orgFilters = getOrgFilters(ids);

        ids = TcvvtTaxOrgCommonBusiness.queryTaxcMainByCustomFilter(null, new QFilter[]{orgFilters});
        return ids;
    }

    /**
     * Hook: the default restricts tax main data to records whose orgid is in the given list.
     */
    protected QFilter getOrgFilters(List<Long> orgIds) {
        // 所属组织
        return new QFilter("orgid", "in", orgIds);
    }


    /**
     * Failures here, including a bad number or a missing child page, are logged and end the save
     * in save() as failed. Adjustments written before the failure are kept.
     */
    private void saveAdjust(String orgid, String startdate, String enddate) {
        // Writes each entry of the child cache's "updateCellMap" JSON as one adjustment row.
        try {
            NsrxxValidatorUtils.nsrxxReviewed(Long.parseLong(orgid));
            IFormView childPage = getView().getView(getPageCache().get("declarepageid"));
            IPageCache childPageCache = childPage.getPageCache();
            Map<String, String> updateMap = TreeUtils.getCache(childPageCache, "updata_cellid", Map.class);
            Date skssqq = DateUtils.stringToDate(startdate);
            Date skssqz = DateUtils.stringToDate(enddate);
            // Nothing is written unless the "updata_cellid" map exists, even when updateCellMap
            // holds entries.
            if (updateMap == null) {
                return;
            }
            String updateCellListStr = childPageCache.get("updateCellMap");
            // Keys are cell ids and values amount strings; an empty or missing entry gives an
            // empty map and no writes.
            Map<String, String> updateCellMap = ObjectUtils.isEmpty(updateCellListStr) ? new HashMap<>() : JsonUtil.fromJson(updateCellListStr, Map.class);
            for (Map.Entry<String, String> entry : updateCellMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Each value is parsed as a BigDecimal, so an entry mapping a cell id to "150.00"
                // writes 150.00 for that cell; a non-numeric value throws and the rows written
                // before it stay.
                saveAdjust(orgid, skssqq, skssqz, key, new BigDecimal(value));
            }
        } catch (Exception e) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("保存临时修改出现异常：{}", exceptionStackTraceMessage);
            // Wraps every failure, including ones already of this type, in a new KDBizException
            // carrying only the message.
            throw new KDBizException(e.getMessage());
        }
    }

    // 保存或更新单元格的调整金额
    private void saveAdjust(String orgid, Date skssqq, Date skssqz, String cellId, BigDecimal value) {
        QFilter orgFilter = new QFilter(ORG_SEL, "=", Long.parseLong(orgid));
        QFilter startFilter = new QFilter(SKSSQQ, "=", skssqq);
        QFilter endFilter = new QFilter(SKSSQZ, "=", skssqz);
        QFilter cellIdFilter = new QFilter("cellid", "=", cellId);
        QFilter[] filters = {orgFilter, startFilter, endFilter, cellIdFilter};
        // Loads only adjustamount, the one field this method changes before saving.
        DynamicObject adjust = BusinessDataServiceHelper.loadSingle(TCVVT_FETCH_ADJUST, "adjustamount", filters);
        if (adjust == null) {
            saveNewAdjust(cellId, Long.parseLong(orgid), skssqq, skssqz, value);
        } else {
            adjust.set("adjustamount", value);
            SaveServiceHelper.save(new DynamicObject[]{adjust});
        }
    }

    /**
     * Builds a new adjustment row from the entity metadata with the fixed localized "manual
     * adjustment amount" title.
     */
    private void saveNewAdjust(String cellId, Object orgid, Date skssqq, Date skssqz, BigDecimal value) {
        DynamicObject adjustObj = new DynamicObject(EntityMetadataCache.getDataEntityType(TCVVT_FETCH_ADJUST));
        adjustObj.set(ORG_SEL, orgid);
        adjustObj.set("cellid", cellId);
        adjustObj.set(SKSSQQ, skssqq);
        adjustObj.set(SKSSQZ, skssqz);
        adjustObj.set("titlename", ResManager.loadKDString("手工录入调整金额", "AbstractDeclareReportPluginNew_34", "taxc-tcvvt", new Object[0]));
        adjustObj.set("adjustamount", value);
        SaveServiceHelper.save(new DynamicObject[]{adjustObj});
    }

    /**
     * 判断申报表是否已被他人加互斥锁，是则给出提示
     */
    public boolean checkLockedMutexLock(String sbbid) {
        // Any lock record whose object id equals sbbid counts, whatever its operation or user,
        // including the current user's own lock.
        DynamicObject dynamicObject = MutexServiceImpl.getMutexData(new QFilter("objectid", "=", sbbid));
        if (dynamicObject != null) {
            String user = dynamicObject.getString("user.name");
            getView().showTipNotification(String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系系统管理员。", "AbstractDeclareReportPluginNew_35", "taxc-tcvvt", new Object[0]), user));
            return true;
        }
        return false;
    }

    @Override
    public void pageRelease(EventObject e) {
        // Releases the current user's edit lock on the cached declaration id when the page is
        // released; "0" is not blank and is passed on as well.
        String sbbid = this.getPageCache().get("sbbid");
        if(StringUtils.isNotBlank(sbbid)){
            MutexServiceImpl.releaseMutexLock(sbbid,EDIT_KEY, RequestContext.get().getCurrUserId());
        }
    }

    /**
     * Fallback id for the child request when no declaration record exists yet.
     */
    public  abstract  Long getSbbid();

    /**
     * Model field name for the tax authority; loadFromHyperLinkClick writes this field directly
     * and setTaxauthority writes it after a lookup.
     */
    private String TAXAUTHORITY = "taxauthority";

    /**
     * 设置主税务机关
     */
    private Long setTaxauthority(String orgId) {
        Long taxauthorityid = null;
        // Queries tax main data for this one org under the China taxation system mapping,
        // selecting the taxoffice field.
        TaxResult<DynamicObjectCollection> result = TaxcMainDataServiceHelper.queryTaxcMainByCustomFilter(Collections.singletonList(Long.parseLong(orgId)), TaxationsysMappingEnum.CHN.getId(),"taxoffice", null, null);

        // Only the first row is used; no result leaves the id null, and null is still written to
        // the field, clearing any earlier value.
        if (!ObjectUtils.isEmpty(result) && !ObjectUtils.isEmpty(result.getData())) {
            DynamicObject dyo = result.getData().get(0);
            taxauthorityid = dyo.getLong("taxoffice");
        }
        getModel().setValue(TAXAUTHORITY,taxauthorityid);
        return taxauthorityid;
    }

}
