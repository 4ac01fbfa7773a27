/*
 * Gathers ledger data for one organization and one tax period as an engine task. execute first
 * clears earlier ledger, detail and adjustment records for that exact organization and period,
 * then builds the access rule list and hands it to a pooled account task. Rules are the
 * organization's private rules whose access project is unique, topped up with shared rules
 * assigned through a sharing plan for projects the private rules leave uncovered. The account and
 * detail records the task yields go to partition save tasks, and the account records are returned.
 */
package kd.taxc.tcvvt.common.util.datasource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.StringUtil;
import kd.taxc.tcvvt.common.util.TcvvtTemplateUtils;
import kd.taxc.tcvvt.common.util.engine.EngineModel;
import kd.taxc.tcvvt.common.util.engine.EngineTask;
import kd.taxc.tcvvt.common.util.engine.PartitionSaveTask;
import kd.taxc.tcvvt.common.util.threadpools.ThreadPoolsService;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Takes an EngineModel carrying the organization id and the start and end period strings, and
 * yields the gathered account records.
 */
public class TcvvtAccountDataGatherEngine extends EngineTask<EngineModel, List<DynamicObject>> {

    private static Log logger = LogFactory.getLog(TcvvtAccountDataGatherEngine.class);

    /**
     * Field keys for the period start and end dates on the four ledger entities that deleteData
     * clears.
     */
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String ORG = "org";
    //信息配置表
    public static final String TCVVT_MESSAGE = "tcvvt_message";

    /**
     * Prefix placed first in every log line from this engine so its entries can be picked out.
     */
    private static final String logTag = "taxc-engine:  ";


    /**
     * Deletion runs before gathering, so rerunning the same organization and period replaces its
     * records instead of adding a second set.
     */
    @Override
    public List<DynamicObject> execute() {
        EngineModel model = getEngineModel();
        deleteData(model);
        return runEngine(model);
    }

    /**
     * orgId must be a numeric string, or Long.parseLong throws before anything is deleted.
     */
    private void deleteData(EngineModel model) {
        String orgId = model.getOrgId();
        QFilter orgFilter = new QFilter(ORG, QCP.equals, Long.parseLong(orgId));
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        // 所属期起止
        QFilter skssqqzFilter = new QFilter(SKSSQQ, QCP.equals, startDate).and(new QFilter(SKSSQZ, QCP.equals, endDate));
        // Matching uses exact equality on both dates, so records stored under any other period
        // range for the organization are left untouched.
        DeleteServiceHelper.delete("tcvvt_main_account", new QFilter[]{orgFilter, skssqqzFilter});
        DeleteServiceHelper.delete("tcvvt_main_detail", new QFilter[]{orgFilter, skssqqzFilter});
        DeleteServiceHelper.delete("tcvvt_main_adjust", new QFilter[]{orgFilter, skssqqzFilter});
        DeleteServiceHelper.delete("tcvvt_main_adjust_tp", new QFilter[]{orgFilter, skssqqzFilter});
    }


    /**
     * Any checked or unchecked failure is logged with its stack trace and rethrown as a
     * RuntimeException keeping the original as cause, so execute never returns a partial list
     * after an error.
     */
    private List<DynamicObject> runEngine(EngineModel engineModel) {
        try {
            long start = System.currentTimeMillis();
            List<DynamicObject> dynamicObjects = calSummaryAccountList(engineModel);
            logger.info("{},\u7ec4\u7ec7\uff1a{},\u6240\u5c5e\u671f\uff1a{},{}\u7ed3\u675f\u6267\u884c\u8d22\u52a1\u62a5\u8868\u53f0\u8d26\u5f15\u64ce\uff0c\u8017\u65f6\uff1a{}", logTag, engineModel.getOrgId(), engineModel.getStartDate(), engineModel.getEndDate(),
                    System.currentTimeMillis() - start);
            return dynamicObjects;
        } catch (Exception e) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("\u8d22\u52a1\u62a5\u8868\u53d6\u6570\u51fa\u73b0\u5f02\u5e38:" + exceptionStackTraceMessage);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * 计算科目余额表数据
     *
     * @param engineModel
     * @throws Exception
     */
    private List<DynamicObject> calSummaryAccountList(EngineModel engineModel) throws Exception {
        // The timer is reset after each step so each log line reports only that step's duration.
        long time = System.currentTimeMillis();
        // 获取所属期起、止日期
        Date startDate = DateUtils.stringToDate(engineModel.getStartDate());
        Date endDate = DateUtils.stringToDate(engineModel.getEndDate());
        // 1、获取所有取数规则并封装
        List<DynamicObject> ruleList = getAccessConfigList(Long.parseLong(engineModel.getOrgId()), startDate, endDate);
        logger.info("{}\u6b65\u9aa41\uff1a\u83b7\u53d6\u6240\u6709\u76f8\u5173\u53d6\u6570\u914d\u7f6e\u7ed3\u675f,\u83b7\u5f97\u53d6\u6570\u89c4\u5219\u6761\u6570\uff1a{},\u8017\u65f6{}", logTag,ruleList.size(), System.currentTimeMillis() - time);

        // With no rules there is nothing to gather, so no task is submitted and nothing is saved.
        if (CollectionUtils.isEmpty(ruleList)) {
            return new ArrayList<>();
        }
        time=System.currentTimeMillis();

        //2、提交子任务获取台账记录和明细记录
        String userId = String.valueOf(RequestContext.get().getCurrUserId());

        // The task is given the full rule list and the current user id, which is read here on the
        // calling thread from RequestContext.
        TcvvtAccountTask tcvvtAccountTask = new TcvvtAccountTask(engineModel, ruleList, userId);
        List<Future<Object>> submitReturnFuture = ThreadPoolsService.getInstance().submitReturnFuture(tcvvtAccountTask);

        // The futures are collected into the account list before detailList is read, since that
        // list is a field the task fills while it runs.
        List<DynamicObject> accountingList = getFutureList(submitReturnFuture);
        List<DynamicObject> detailList = tcvvtAccountTask.detailList;

        logger.info("{}\u6b65\u9aa42\uff1a\u83b7\u53d6\u79d1\u76ee\u8bb0\u5f55{}\u6761\uff0c\u660e\u7ec6\u8bb0\u5f55{}\u6761,\u8017\u65f6\uff1a{}", logTag, accountingList.size(),detailList.size(), System.currentTimeMillis() - time);
        time=System.currentTimeMillis();
        //3、保存台账和明细记录
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(accountingList));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(detailList));
        logger.info("{}\u6b65\u9aa43:\u4fdd\u5b58\u79d1\u76ee\u8bb0\u5f55{}\u6761\uff0c\u660e\u7ec6\u8bb0\u5f55{}\u6761\uff0c\u8017\u65f6:{}", logTag, accountingList.size(),detailList.size(), System.currentTimeMillis() - time);

        return accountingList;
    }


    /**
     * 根据组织及所属期，获取相关取数配置
     *
     * */
    private List<DynamicObject> getAccessConfigList(Long orgId, Date start, Date end) {
        //根据所属期及组织信息，获取企业会计准则。

        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgId);
        // Both period dates must match exactly, as in deleteData.
        QFilter startFilter = new QFilter("startdate", QCP.equals, start);
        QFilter endFilter = new QFilter("enddate", QCP.equals, end);
        //申报模板
        DynamicObject template = TcvvtTemplateUtils.getTemplateType(String.valueOf(orgId), start, end);
        // When no template is found, both the type and template filters compare against null.
        QFilter nsrtypeQ = new QFilter("type", QCP.equals , ObjectUtils.isNotEmpty(template)? template.getString("type.number"): null);
        QFilter templateidQ = new QFilter("templateid", QCP.equals, ObjectUtils.isNotEmpty(template)? template.getString("id"): null);
        Long accountingstandard = null;

        DynamicObject massageTp = BusinessDataServiceHelper.loadSingle(TCVVT_MESSAGE, "accountingstandards", new QFilter[]{orgFilter,startFilter,endFilter,nsrtypeQ,templateidQ});
        if(massageTp!=null
                &&massageTp.getDynamicObject("accountingstandards")!=null){
            // A standard from the message configuration takes priority; the tax main table is
            // consulted only when that record or its standard is missing.
            accountingstandard = massageTp.getDynamicObject("accountingstandards").getLong("id");
        }else{
            // 信息配置未取到会计准则，从税务主表中取
            DynamicObject dTctb = QueryServiceHelper.queryOne("tctb_tax_main", "accountingstandards", new QFilter[]{orgFilter});
            if(dTctb!=null){
                accountingstandard = dTctb.getLong("accountingstandards");
            }
        }
        // Without an accounting standard no rule can be matched, so an empty list is returned and
        // the engine saves nothing.
        if(accountingstandard==null){
            return new ArrayList<>();
        }
        // The declare type is a LIKE pattern: the default pattern applies unless
        // DateUtils.isYearReport judges the start and end to form a year report, in which case the
        // year pattern is used.
        String declareType = "%ayajsb%";
        if (DateUtils.isYearReport(start,end)){
            declareType = "%ansb%";
        }
        // Rebuilt against org.id because tcvvt_accessconfig stores the organization under that
        // path rather than orgid.
        orgFilter = new QFilter("org.id", QCP.equals, orgId);
        QFilter standardQuery = new QFilter("accountstandard", QCP.equals, accountingstandard);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        QFilter privateFilter = new QFilter("ruletype", QCP.equals, "private");
        QFilter declareTypeFilter = new QFilter("declaretype", QCP.like, declareType);
        //查出私有规则
        DynamicObjectCollection privateAccessConfigList = QueryServiceHelper.query("tcvvt_accessconfig","id,accessproject", new QFilter[]{orgFilter,
                enableFilter, standardQuery, statusFilter, privateFilter,declareTypeFilter});
        //私有规则去重
        List<DynamicObject> removeDuplicate = removeDuplicate(privateAccessConfigList);

        // Only id and accessproject were queried, so the surviving rules are reloaded as full
        // tcvvt_accessconfig objects for the task.
        DynamicObject[] privateRules = BusinessDataServiceHelper.load(removeDuplicate.stream().map(a -> a.get("id")).toArray(),
                MetadataServiceHelper.getDataEntityType("tcvvt_accessconfig"));

        //提取私有规则构建的取数规则
        List<String> privateAccessConfigIds = Arrays.stream(privateRules).map(m -> m.getDynamicObject("accessproject").getString("id")).collect(Collectors.toList());
        //最终参加计算过程的取数方案，以私有方案为主，共享方案进行补齐
        List<DynamicObject> finalRules = new ArrayList<>(Arrays.asList(privateRules));
        //查出共享方案信息，并返回共享方案对应的公式信息
        List<DynamicObject> shardingRules = getShardingRules(orgId, accountingstandard, declareType);
        //共享方案为空，使用私有方案就好
        if (CollectionUtils.isEmpty(shardingRules)) {
            // An empty shared list leaves only the private rules, which may themselves be empty.
            return finalRules;
        }
        // Private rules win per access project: with private rules for projects A and B and shared
        // rules for B and C, the result is private A, private B and shared C.
        List<DynamicObject> fiterShardingRules = shardingRules.stream().filter(accessConfig -> {
            String accessprojectId = accessConfig.getDynamicObject("accessproject").getString("id");
            return !privateAccessConfigIds.contains(accessprojectId);
        }).collect(Collectors.toList());
        finalRules.addAll(fiterShardingRules);
        return finalRules;
    }

    /**
     * Public rules are selected by standard, enable flag, status and declare type only; the
     * organization is applied afterwards through the sharing plan.
     */
    private List<DynamicObject> getShardingRules(Long orgId, Long accountingstandard, String declareType) {
        QFilter standardQuery = new QFilter("accountstandard", QCP.equals, accountingstandard);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        QFilter publicFilter = new QFilter("ruletype", QCP.equals, "public");
        QFilter declareTypeFilter = new QFilter("declaretype", QCP.like, declareType);

        //查出共享规则
        DynamicObjectCollection publicAccessConfigList = QueryServiceHelper.query("tcvvt_accessconfig","id,accessproject",
                new QFilter[]{enableFilter, standardQuery, statusFilter, publicFilter,declareTypeFilter});

        // Returning early also skips the sharing plan query, which would otherwise get an empty IN
        // list.
        if (null == publicAccessConfigList || publicAccessConfigList.size() == 0) {
            return new ArrayList<>();
        }
        //共享方案规则Id
        List<Long> publicAccessConfigIds = publicAccessConfigList.stream().map(m -> m.getLong("id")).collect(Collectors.toList());
        // A sharing plan row counts only if its organization entry matches orgId and its rule
        // entry is one of the public rule ids found above.
        QFilter orgFilter = new QFilter("orgentity.org", QCP.equals, orgId);
        QFilter ruleFilter = new QFilter("ruleentity.rule", QCP.in, publicAccessConfigIds);
        DynamicObjectCollection sharingRules = QueryServiceHelper.query("tcvvt_sharingplan", "ruleentity.rule as ruleid", new QFilter[]{orgFilter, ruleFilter});

        // The result comes from Arrays.asList, so it is fixed-size; the caller only streams and
        // filters it.
        return Arrays.asList(BusinessDataServiceHelper.load(sharingRules.stream().map(a -> a.get("ruleid")).toArray(),
                MetadataServiceHelper.getDataEntityType("tcvvt_accessconfig")));
    }

    /**
     * 规则去重，取数项目重复的规则全部去掉
     *
     * @param accessConfigList
     * @return
     */
    private List<DynamicObject> removeDuplicate(DynamicObjectCollection accessConfigList) {
        //结果集
        List<DynamicObject> result = new ArrayList<>();
        //本次解析完的取数项目Id
        List<String> accessprojectIds = new ArrayList<>();
        //需要过滤掉的取数项目Id
        List<String> duplicateAccessProjectids = new ArrayList<>();
        // A null or empty collection yields an empty list, which the caller turns into no private
        // rules.
        if (accessConfigList==null){
            return result;
        }
        //规则去重
        if (CollectionUtils.isEmpty(accessConfigList)) {
            return result;
        }
        // Rules with an empty access project are skipped entirely and never reach the result.
        for (DynamicObject accessConfig : accessConfigList) {
            String accessproject = accessConfig.getString("accessproject");
            if (StringUtil.isNotEmpty(accessproject)) {
                // The first rule for each project is kept provisionally; each later rule with the
                // same project marks that project as duplicated.
                if (!accessprojectIds.contains(accessproject)) {
                    result.add(accessConfig);
                    accessprojectIds.add(accessproject);
                } else {
                    //重复规则添加
                    duplicateAccessProjectids.add(accessproject);
                }
            }
        }
        // Every rule for a duplicated project is removed, including the first: for projects A, B,
        // A, C the first pass keeps A, B, C and marks A, so only B and C remain.
        return result.stream().filter(m -> !duplicateAccessProjectids.contains(m.getString("accessproject"))).collect(Collectors.toList());
    }

}
