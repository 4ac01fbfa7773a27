/*
 * Gathers tax amounts for one organisation and period by running data-fetch rules in batches,
 * building detail records per rule setting and one summary record per rule. getValue resolves
 * accounting organisation ids per source table name, loads numeric formula names with their
 * formula keys, and splits the rules into lists of ten. executor handles one such list: it calls
 * getDetailDyos, which calls fetchData once per rule setting. fetchData chooses how to fetch by
 * table name: a service helper for balance tables, a custom-source factory for financial statement
 * filter tables, or a direct query with filters built from conditions, organisations and dates.
 * Lookups of organisation field settings and declaration ids are cached in synchronized maps
 * shared by all batches, and detailList collects the details of every batch.
 */
package kd.taxc.tcvvt.common.util.datasource;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.business.customsource.CustomSourceFactory;
import kd.taxc.bdtaxr.common.helper.TaxcCustomSourceDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineCalcFilterService;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;
import kd.taxc.tcvvt.common.enums.RuleConfigEnum;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.FilterBuilderUtils;
import kd.taxc.tcvvt.common.util.StringUtil;
import kd.taxc.tcvvt.common.util.engine.EngineModel;
import kd.taxc.tcvvt.common.util.threadpools.Task;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Runs the rules in batches of ten. getValue must run first because it fills heSuanOrgIdsMap and
 * formulaKeyMap, which executor then only reads. Each batch returns one tcvvt_main_account summary per
 * usable rule and appends that rule's tcvvt_main_detail rows to detailList.
 */
public class TcvvtAccountTask extends Task<List<DynamicObject>> {

    private static Log logger = LogFactory.getLog(TcvvtAccountTask.class);

    /**
     * Format for mainList cache keys; getMainList fills %s with the first org id and the two
     * formatted dates.
     */
    private static final String MIAN_DYO_KEY = "main_dyo_key_%s";
    private static final String logTag = "taxc-account-task: ";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String ORG = "org";

    /**
     * Multiplier that flips a detail's sign when its data direction is not positive.
     */
    private BigDecimal reverse = new BigDecimal(-1);
    /**
     * Rules per batch; 25 rules split into lists of 10, 10 and 5.
     */
    private int batchSize = 10;

    private List<DynamicObject> rules;
    /**
     * Maps a formula name made only of digits to its formula key; executor looks this up by access
     * project id, so a rule whose project id has no entry yields no summary.
     */
    private Map<String, String> formulaKeyMap;
    /**
     * Cache of tdm_finance_main ids per org and period, keyed by MIAN_DYO_KEY.
     */
    private Map<String, List<String>> mainList;
    /**
     * Wrapped in a synchronized list so appends from several executor calls do not interleave.
     */
    public List<DynamicObject> detailList;
    private Date start;
    private Date end;
    /**
     * Cache from source table id to the first tctb_custom_datasource entry row whose orgstate is
     * true.
     */
    private Map<Long,DynamicObject> filterMap;
    /**
     * Tax period label derived from start and end, copied onto every summary.
     */
    private String taxLimit;
    /**
     * Source table name to accounting organisation ids; written only by getValue and read by
     * fetchData, which copies a list before adding group members to it.
     */
    private HashMap<String, List<Long>> heSuanOrgIdsMap = new HashMap<>();
    //引擎计算参数
    private EngineModel model;
    private String userId;
    /**
     * Table names whose amounts are summed through CustomSourceFactory instead of a direct query;
     * fetchData checks the query table name, which for tdm_finance_main is the amount field's
     * sub-name.
     */
    private static List<String> filterTable = new ArrayList<>();

    static {
        /**
         * 财务报表-合并利润表匹配
         */
        filterTable.add("tdm_finance_hblrbfilter");
        /**
         * 财务报表-合并资产负债表匹配
         */
        filterTable.add("tdm_finance_hbzcfzbfilter");
        /**
         * 财务报表-利润表匹配
         */
        filterTable.add("tdm_finance_lrbfilter");
        /**
         * 财务报表-所有者权权益变动表匹配
         */
        filterTable.add("tdm_finance_syzqybdfilter");
        /**
         * 财务报表-现金流量表匹配
         */
        filterTable.add("tdm_finance_xjllbfilter");
        /**
         * 财务报表-资产负债表匹配
         */
        filterTable.add("tdm_finance_zcfzbfilter");
    }


    /**
     * The shared caches and detailList are synchronized wrappers because several executor calls
     * may touch them; formulaKeyMap is a plain map because it is filled before any executor call.
     * start and end are parsed from the model's date strings and set the period of every summary
     * and detail.
     */
    public TcvvtAccountTask(EngineModel model, List<DynamicObject> rules, String userId) {
        this.detailList = Collections.synchronizedList(new ArrayList<>());
        this.mainList = Collections.synchronizedMap(new HashMap<>());
        this.filterMap = Collections.synchronizedMap(new HashMap<>());
        this.rules = rules;
        this.model = model;
        this.userId = userId;
        this.formulaKeyMap = new HashMap<>();
        this.start = DateUtils.stringToDate(model.getStartDate());
        this.end = DateUtils.stringToDate(model.getEndDate());
        this.taxLimit = DateUtils.getTaxLimit(start, end);

    }

    /**
     * Returns Lists.partition views of the rules list given to the constructor rather than
     * independent copies.
     */
    @Override
    public List<List<DynamicObject>> getValue() {

        // 赋值核算组织ids
        for (DynamicObject rule : rules) {
            DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
            for (DynamicObject setting : entryentity) {
                DynamicObject table = setting.getDynamicObject("table");
                String entryName = table.getString("name");
                // Each distinct table name is resolved once, starting from the model's single org
                // id, with both dates parsed using an explicit yyyy-MM-dd pattern.
                if(!heSuanOrgIdsMap.containsKey(entryName)){
                    // 核算组织ids
                    List<Long> orgIds = Collections.singletonList(Long.parseLong(model.getOrgId()));
                    List<Long> listByRelation = getOrgListByRelation(orgIds, DateUtils.stringToDate(model.getStartDate(), "yyyy-MM-dd"), DateUtils.stringToDate(model.getEndDate(), "yyyy-MM-dd"), table);
                    heSuanOrgIdsMap.put(entryName,listByRelation);
                }
            }
        }

        // Only formulas of the model's declare type and formula type 1 whose text contains {P are
        // loaded.
        QFilter taxTypeFilter = new QFilter("taxtype", "=", model.getDeclareType());
        QFilter formulaFilter = new QFilter("formula", "like", "%{P%");
        QFilter formulaTypeFilter = new QFilter("formulatype", "=", "1");
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bdtaxr_formula_edit", "id,formulaname,formulakey", new QFilter[]{taxTypeFilter, formulaFilter, formulaTypeFilter});
        for(DynamicObject dyo : dynamicObjectCollection){
            // Names with any non-digit are skipped, since executor looks keys up by the numeric
            // access project id.
            if(StringUtil.isOnlyNumber(dyo.getString("formulaname"))){
                formulaKeyMap.put(dyo.getString("formulaname"), dyo.getString("formulakey"));
            }
        }

        return Lists.partition(rules, batchSize);
    }

    /**
     * 根据取数单体获取核算组织ids
     *
     * @param orgList      统计口径组织IDs-集团或者集团下组织
     * @param skssqq       起始时间
     * @param skssqz       结束时间
     * @param dataSourceObject 报表取数配置对象
     * @return 核算组织ids
     */
    public List<Long> getOrgListByRelation(List<Long> orgList, Date skssqq, Date skssqz, DynamicObject dataSourceObject) {
        // Narrows orgList to accounting organisations using the table's orgstate rule; when that
        // rule is absent the input list is returned unchanged.
        Long tableId = dataSourceObject.getLong("id");
        // 报表取数配置名称
        String entryName = dataSourceObject.getString("name");
        // 统计口径组织IDs
        Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(orgList, skssqq, skssqz);
        // 取核算组织规则配置
        Map<String, String> fieldMap = RuleConfigUtils.get(tableId);
        String org = fieldMap.get("orgstate");

        if (null != org) {
            String entityKey = entryName;
            String orgFieldName = org;
            // An orgstate of the form entity.field is split at the dot, so entries.org gives
            // entity key entries and field org; without a dot, the table name is the entity key
            // and the whole value is the field.
            if (org.contains(".")) {
                String[] split = org.split("\\.");
                entityKey = split[0];
                orgFieldName = split[1];
            }
            // The relation map from the tax organisation service decides which related org ids
            // replace the list.
            orgList = EngineCalcFilterService.getOrgListByRelation(orgRelationMap, orgList, entryName, entityKey, orgFieldName);
        }
        return orgList;
    }


    /**
     * A rule yields no summary when it has no access project, when its project id has no formula
     * key in formulaKeyMap, or when it produces no details.
     */
    @Override
    public List<DynamicObject> executor(List<DynamicObject> rules) {
        logger.info("开始分批调用取数配置");
        long startTime = System.currentTimeMillis();

        List<DynamicObject> summaryList = new ArrayList<>(16);
        // 获取选中的核算组织
        String orgId = model.getOrgId();
        for (DynamicObject rule : rules) {
            // A new serial number links this summary to the details fetchData creates for the same
            // rule.
            String serialNo = UUID.randomUUID().toString();

            DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType("tcvvt_main_account"));
            // These fields are set before the skip checks, but a skipped summary is never added to
            // summaryList, so they have no effect then.
            summary.set("org", orgId);
            summary.set("skssqq", start);
            summary.set("skssqz", end);
            summary.set("datasource", "system");
            summary.set("creater", userId);

            DynamicObject accessProject = rule.getDynamicObject("accessproject");
            // 跳过未设置取数项目的配置
            if (accessProject == null) {
                continue;
            }
            summary.set("accessprojectid", accessProject.getString("id"));
            // 跳过空数据
            if(StringUtils.isEmpty(formulaKeyMap.get(accessProject.getString("id")))) {
                continue;
            }
            summary.set("formulakey", formulaKeyMap.get(accessProject.getString("id")));

            summary.set("taxlimit", taxLimit);
            summary.set("datasource", "system");
            summary.set("serialno", serialNo);

            // An exception in any setting propagates from here and ends the whole batch, not just
            // this rule.
            List<DynamicObject> accountingList = getDetailDyos(serialNo, rule, start, end);
            // 跳过空数据
            if (CollectionUtils.isEmpty(accountingList)) {
                continue;
            }

            // Details go into the shared list before the summary is finished, so details of
            // earlier rules stay in detailList even if a later rule in the batch throws.
            detailList.addAll(accountingList);

            // The total is the plain sum of the detail amounts, each already made absolute or
            // negated by fetchData.
            BigDecimal accountingamount = BigDecimal.ZERO;
            // 汇总明细金额
            BigDecimal amount = getAccountingAmount(accountingList);
            // 获取累计值
            accountingamount = accountingamount.add(amount);
            // Details of 10.005 and -2 give 8.005, stored as 8.01.
            summary.set("fetchamount", accountingamount.setScale(2, BigDecimal.ROUND_HALF_UP));

            summaryList.add(summary);
        }
        logger.info("{}分批调用取数配置结束，耗时{}", logTag, (System.currentTimeMillis() - startTime));
        return summaryList;
    }

    /**
     * Adds up each detail's fetchamount without rounding; an empty list gives zero, though
     * executor never passes one.
     */
    private BigDecimal getAccountingAmount(List<DynamicObject> accountingList) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject detail : accountingList) {
            totalAmount = totalAmount.add(detail.getBigDecimal("fetchamount"));
        }
        return totalAmount;
    }

    /**
     * An exception in any setting stops the remaining settings for this rule. It is logged and
     * thrown, so no summary is built from the details gathered so far.
     */
    private List<DynamicObject> getDetailDyos(String serialNo, DynamicObject rule, Date start, Date end) {
        long startTime = System.currentTimeMillis();
        DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");

        // Sized for one detail per setting; a setting with no table or no orgstate entry adds
        // nothing.
        List<DynamicObject> list = new ArrayList<>(entryentity.size());
        try {
            // 按照费用项循环取数
            for (DynamicObject setting : entryentity) {
                fetchData(rule, serialNo, start, end, setting, list);
            }

        } catch (Exception e) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("{}:财务报表取数获取明细数时出现异常:{}", rule.get("number"), exceptionStackTraceMessage);
            // Rethrown unchecked with the same message, so the failure reaches whoever called
            // executor.
            throw new RuntimeException(e.getMessage(), e);
        }

        long costTime = System.currentTimeMillis() - startTime;
        logger.info("{}单条取数配置计算结束执行，取数配置:{},耗时：{}", logTag, rule.get("number"), costTime);

        return list;
    }

    // 按取数表id缓存核算组织字段配置，双重检查避免重复查询
    private DynamicObject getFilterEntryEntity(Long id){
        // Lock-free fast path; a miss falls through to the locked recheck, so concurrent misses
        // for one id run only one query.
        if (filterMap.containsKey(id)){
            return filterMap.get(id);
        }
        synchronized(this){
            if (filterMap.containsKey(id)){
                return filterMap.get(id);
            }
            QFilter tableid = new QFilter("id", "=", id);
            QFilter[] filters = {tableid};
            DynamicObjectCollection collection = QueryServiceHelper.query("tctb_custom_datasource", "entryentity.fieldname,entryentity.orgstate,entryentity.datastate,entryentity.yearstate,entryentity.monthstate", filters);
            for(DynamicObject d : collection){
                // Only the first entry row flagged orgstate true is cached; when there is none,
                // null is returned and nothing is cached, so the next call for that id queries
                // again.
                if("true".equals(d.getString("entryentity.orgstate"))){
                    filterMap.put(id, d);
                    return d;
                }
            }
            return null;
        }
    }

    // 按组织和期间缓存申报表id，双重检查避免重复查询
    private List<String> getMainList(List<Long> orgIds, Date start, Date lastDateOfDay){
        long time = System.currentTimeMillis();
        // Only the first org id goes into the key, so org 100 gives main_dyo_key_100#start#end;
        // orgIds must be non-empty, and lists with the same first id share one entry.
        String key = orgIds.get(0) + "#" + DateUtils.format(start, "yyyy-MM-dd")  + "#"+ DateUtils.format(lastDateOfDay, "yyyy-MM-dd");
        List<String> sbbIds = mainList.get(String.format(MIAN_DYO_KEY, key));
        // An empty cached list counts as a miss, so a period with no declarations is queried again
        // on each call.
        if(!CollectionUtils.isEmpty(sbbIds)){
            return sbbIds;
        }
        synchronized(this){
            sbbIds = mainList.get(String.format(MIAN_DYO_KEY, key));
            if(CollectionUtils.isEmpty(sbbIds)) {
                QFilter orgFilter = new QFilter("org", "in", orgIds);
                QFilter skssqqFilter = new QFilter("skssqq", ">=", start);
                QFilter skssqzFilter = new QFilter("skssqz", "<=", lastDateOfDay);
                // A declaration counts only if it lies wholly within the window: it starts on or
                // after start and ends no later than the last moment of the end day.
                DynamicObjectCollection financeMainConList = QueryServiceHelper.query("tdm_finance_main", "id", new QFilter[]{orgFilter, skssqqFilter, skssqzFilter});
                sbbIds = financeMainConList.stream().map(m -> m.getString("id")).collect(Collectors.toList());
                mainList.put(String.format(MIAN_DYO_KEY, key), sbbIds);
                logger.info("{}初始化sbbid取数条件,耗时:{}", logTag, (System.currentTimeMillis() - time));
            }
            logger.info("{}得到sbbid取数条件：{}", logTag, (System.currentTimeMillis() - time));
            return sbbIds;
        }
    }

    /**
     * Builds one tcvvt_main_detail for a setting and appends it to list. It returns without adding
     * one when the setting has no table or its table has no orgstate entry.
     */
    private void fetchData(DynamicObject rule, String serialNo, Date start, Date end, DynamicObject setting, List<DynamicObject> list) {
        DynamicObject acountDetail = new DynamicObject(EntityMetadataCache.getDataEntityType("tcvvt_main_detail"));
        acountDetail.set("ruleid", String.valueOf(rule.get("id")));
        acountDetail.set("org", model.getOrgId());
        acountDetail.set("serialno", serialNo);
        acountDetail.set("skssqq", start);
        acountDetail.set("skssqz", end);
        acountDetail.set("filtercondition", setting.get("filtercondition"));

        DynamicObject table = setting.getDynamicObject("table");
        if (table == null) {
            return;
        }

        DynamicObject amountfield = setting.getDynamicObject("amountfield");
        acountDetail.set("amountfield", amountfield.getLong("id"));
        acountDetail.set("datadirection", setting.get("datadirection"));
        acountDetail.set("bizname", setting.get("bizname"));
        BigDecimal detailTotalAmount = BigDecimal.ZERO;
        String amountField = setting.getDynamicObject("amountfield").getString("fieldname");

        String entryName = table.getString("name");
        // 金额字段用entry.field描述，子取数表过滤条件用别名描述
        if("gl_voucher".equalsIgnoreCase(entryName)){
            amountField = "entries." + amountField;
        }
        String fieldSubName = setting.getDynamicObject("amountfield").getString("fieldsubname");
        acountDetail.set("table", table.getLong("id"));
        String conditionJson = setting.getString("conditionjson");
        String advancedconf = setting.getString("advancedconfjson");
        // Only the direct-query filters use these adjusted dates; the service-helper paths get the
        // raw start and end together with the configuration string.
        ImmutablePair<Date, Date> dataPair = setQueryDateByAdvanceConf(start, end, advancedconf);

        DynamicObject orgstate = getFilterEntryEntity(table.getLong("id"));
        if(orgstate == null){
            return;
        }
        List<QFilter> filterList = new ArrayList<>();
        String tableName=entryName;

        DynamicObjectCollection accountingList = null;
        // 初始过滤条件
        if (StringUtils.isNotEmpty(conditionJson)) {
            // For tdm_finance_main the condition is built against the amount field's sub-table;
            // gl_balance conditions go to the service helper as raw JSON instead.
            String sourceTableName = (!"tdm_finance_main".equals(entryName)) ? entryName : fieldSubName;

            if (!"gl_balance".equals(entryName)) {
                filterList.add(FilterBuilderUtils.buildFilter(conditionJson, sourceTableName));
            }
        }
        
        // 核算组织条件
        List<Long> heSuanOrgs = heSuanOrgIdsMap.get(tableName);

        // 查询当前组织所属的财务报表组织分组及其成员组织
        QFilter effectdate = new QFilter("effectdate", "<=", start);
        // A group counts when it is effective by the period start and still valid at the period
        // end, or has no invalid date.
        QFilter invaliddate = new QFilter("invaliddate", ">=", end).or(new QFilter("invaliddate", "is null", null));
        QFilter taxtype = new QFilter("taxtype", "=", "cwbb");
        QFilter billstatus = new QFilter("billstatus", "=", "C");
        QFilter status = new QFilter("status", "=", "2");
        QFilter orgid = new QFilter("orgrow.orgid", "=", Long.parseLong(model.getOrgId()));
        QFilter declaration = new QFilter("orgrow.declaration", "=", "2");
        // Looks for an approved cwbb group in which the model's org is a member row with
        // declaration 2; queryOne takes a single group.
        DynamicObject group = QueryServiceHelper.queryOne("tctb_org_group_latest", "id", new QFilter[]{effectdate, invaliddate, taxtype, billstatus, status, orgid, declaration});
        List<Long> orgids = new ArrayList<>();
        Boolean isGroup = false;
        if(!ObjectUtils.isEmpty(group)){
            QFilter groupid = new QFilter("id", "=", group.getLong("id"));
            DynamicObjectCollection orgs = QueryServiceHelper.query("tctb_org_group_latest", "orgrow.orgid as orgid", new QFilter[]{groupid});
            // Member org ids of the group that was found, added to the accounting orgs below.
            orgids = orgs.stream().map(o -> o.getLong("orgid")).collect(Collectors.toList());
            isGroup = true;
        }

        if(isGroup){
            // 复制后追加，避免修改缓存中的组织列表
            heSuanOrgs = new ArrayList<>(heSuanOrgs);
            // Ids in both lists appear twice, which does not change the result of an in filter.
            heSuanOrgs.addAll(orgids);
        }

        if (!"gl_balance".equals(entryName)) {
            // 核算组织
            if("gl_voucher".equals(entryName)){
                // The organisation column comes from the field name in the cached orgstate row.
                filterList.add(new QFilter(orgstate.getString("entryentity.fieldname"), "in", heSuanOrgs));
                // 记账日期
                filterList.add(new QFilter("bookeddate", ">=", dataPair.left));
                filterList.add(new QFilter("bookeddate", "<=", dataPair.right));
            }else if("tdm_balance_new".equals(entryName)||"tdm_recording_voucher_new".equals(entryName)) {
                // 核算组织
                filterList.add(new QFilter(orgstate.getString("entryentity.fieldname"), "in", heSuanOrgs));
                // 所属年份
                filterList.add(new QFilter("accountyear", "=", DateUtils.format(dataPair.right, "yyyy")));
                /**
                 * 构建月份筛选条件
                 */
                final int monthStart = DateUtils.getMonthOfDate(dataPair.left );
                final int monthEnd = DateUtils.getMonthOfDate(dataPair.right );
                final List<String> accountperiodList = new ArrayList<>(2);
                // Months from the adjusted start to the adjusted end give two-digit periods:
                // months 3 to 5 give 03, 04 and 05, while a start in month 11 and an end in month
                // 2 add nothing.
                for ( int monthInt = monthStart; monthInt <= monthEnd; monthInt++ )
                {
                    accountperiodList.add( String.format("%02d", monthInt ) );
                }
                //仅按结束日期所在年度的期间过滤
                filterList.add( new QFilter( "accountperiod", "in", accountperiodList ));
            }else if("tdm_finance_main".equals(entryName)){
                // Rows are then read from the sub-table named by fieldsubname and limited to the
                // period's declaration ids.
                tableName = fieldSubName;
                Date lastDateOfDay = DateUtils.getDayLast(dataPair.getRight());
                List<String> sbbIds = getMainList(heSuanOrgs, dataPair.getLeft(), lastDateOfDay);
                // With no declarations or no sub-table name, the is-null filter matches only rows
                // that have no sbbid.
                if(sbbIds==null||sbbIds.isEmpty()||StringUtils.isEmpty(fieldSubName)){
                    filterList.add(new QFilter("sbbid","is null",null));
                }else {
                    filterList.add(new QFilter("sbbid", "in", sbbIds));
                }
            }
        }

        // 特殊处理tdm_balance_new表，过滤条件使用核算组织(TDM核算组织)
        BigDecimal sum = BigDecimal.ZERO;
        if("gl_balance".equals(entryName)) {
            // gl_balance passes the model org, the raw dates, the condition JSON and the advanced
            // configuration to the helper instead of the filters built above.
            sum = TaxcCustomSourceDataServiceHelper.queryBizDataRetSum(Long.parseLong(model.getOrgId()), start, end, table.getLong("id"), amountField,
                    entryName, conditionJson, advancedconf, null);
		}else if("tdm_balance_new".equalsIgnoreCase(entryName)) {
            // tdm_balance_new passes the accounting orgs, group members included, with the
            // sub-table name.
            sum= TaxcCustomSourceDataServiceHelper.queryBizDataRetSum(heSuanOrgs, start, end, table.getLong("id"), amountField, fieldSubName, conditionJson, advancedconf);
        } else if(filterTable.contains(tableName)){
	        //课类ID
            Long categoty = null;
            // Financial statement filter tables go through the custom source factory with the
            // model org and a null category.
            sum= CustomSourceFactory.getInstance().queryBizDataRetSum(Long.parseLong(model.getOrgId()), start, end, table.getLong("id"), amountField,
                    entryName, conditionJson, advancedconf,categoty);
        }else {
            // 取数，计算
            accountingList = QueryServiceHelper.query(tableName, amountField, filterList.toArray(new QFilter[]{}));
            for (DynamicObject dyo : accountingList) {
                sum = sum.add(dyo.getBigDecimal(amountField));
            }
        }
        // Example: a sum of -50 with absolute set becomes 50, and a direction other than positive
        // then stores it as -50; without absolute, the same direction would store 50.
        BigDecimal numAfterPositive = Boolean.TRUE.equals(setting.getBoolean("absolute")) ? sum.abs() : sum;
        // 设置正负
        String dataDirection = setting.getString("datadirection");
        detailTotalAmount = "positive".equals(dataDirection) ? numAfterPositive : numAfterPositive.multiply(reverse);
        acountDetail.set("fetchamount", detailTotalAmount);
        acountDetail.set("absolute", setting.getString("absolute"));
        
        // 加入明细
        list.add(acountDetail);
    }

    /**
     * 设置取数时间
     */
    private ImmutablePair<Date, Date> setQueryDateByAdvanceConf(Date startdate, Date enddate, String advancedconf) {
        // 如果是本年累计
        if (advancedconf.equals(RuleConfigEnum.CUMULATIVE.getRuleConfigCode())) {
            // advancedconf must be non-null because each check calls equals on it; a code that
            // matches none of the four checks keeps both dates. The year-to-date code moves start
            // to the first day of its year and leaves end as it is.
            startdate = DateUtils.getFirstDateOfYear(startdate);
        }

        // 如果是本期期初
        if (advancedconf.equals(RuleConfigEnum.TOBEGIN.getRuleConfigCode())) {
            // Period opening: both dates become the first and last day of the start's month.
            startdate = DateUtils.getFirstDateOfMonth(startdate);
            enddate = DateUtils.getLastDateOfMonth(startdate);
        }

        // 如果是本期期末
        if (advancedconf.equals(RuleConfigEnum.TOEND.getRuleConfigCode())) {
            // Period closing: both dates become the first and last day of the end's month.
            startdate = DateUtils.getFirstDateOfMonth(enddate);
            enddate = DateUtils.getLastDateOfMonth(enddate);
        }

        // 如果是上期期末,本期所属期+ - 1个月即是上期的月,在获得上期的第一天和最后一天
        if (advancedconf.equals(RuleConfigEnum.SQQMS.getRuleConfigCode())) {
            // Previous period: start moves back one month and keeps its day, and end becomes the
            // last day of that earlier month.
            startdate = DateUtils.addMonth(startdate, -1);
            enddate = DateUtils.getLastDateOfMonth(startdate);
        }


        return ImmutablePair.of(startdate, enddate);
    }



}
