/*
 * Builds, for one org, the list of rule configs that apply and turns their fetched amounts into
 * saved summary and detail records and a formula-key-to-amount map. queryMatchAccessConfig keeps
 * the org's private configs, deduplicated, and adds public rules from its sharing plans whose
 * project, or project and caliber, no private config covers. The direct path hands the configs to
 * the rule fetch business through the RuleEngineDto, deletes the period's old records and saves
 * new ones. The Task path runs a DeclareRuleFetchTask on the thread pool, passes its result
 * through multipleGetFetch and saves without deleting.
 */
package kd.taxc.tcvvt.business.abstractbusiness;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.tcvvt.business.api.common.DeclareBusiness;
import kd.taxc.tcvvt.business.rulefetch.DeclareRuleFetchTask;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleEngineDto;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDetailDto;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDto;
import kd.taxc.tcvvt.common.util.engine.PartitionSaveTask;
import kd.taxc.tcvvt.common.util.threadpools.ThreadPoolsService;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Subclasses must set accessEntityName, accessSelectFields, sharingplanEntityName and
 * sharingplanSelectFields, and implement multipleGetFetch, before the query and Task methods can
 * run.
 */
public abstract class AbstractDeclareBusiness extends AbstractDeclareRuleFetchBusiness implements DeclareBusiness {
	private static Log logger = LogFactory.getLog(AbstractDeclareBusiness.class);
	
	/**
	 * Returns the private configs first, in load order, followed by the public ones. A project, or
	 * project-and-caliber pair, that has a private config never also gets a public rule from a
	 * sharing plan.
	 */
	@Override
	public List<DynamicObject> queryMatchAccessConfig(Long orgId, QFilter otherFilter) {
		QFilter orgQ = new QFilter("org", "=", orgId);
		if(ObjectUtils.isNotEmpty(otherFilter)) {
			orgQ.and(otherFilter);
		}
		// Both private and public configs must have enable "1" and status "C"; only ruletype
		// separates the two loads.
		QFilter enableFilter = new QFilter("enable", "=", "1");
		QFilter statusFilter = new QFilter("status", "=", "C");
		QFilter privateFilter = new QFilter("ruletype", "=", "private");
		
		DynamicObject[] privateAccessConfigList = BusinessDataServiceHelper.load(accessEntityName, accessSelectFields, new QFilter[]{orgQ,enableFilter,statusFilter,privateFilter});
		// Filled by removeRepetRetainOne as a side effect and then read by the sharing-plan
		// filters below. For tcvvt_tax_accessconfig it holds strings such as "10-20" (project 10,
		// caliber 20); for other entities it holds Long project ids.
		List<Object> privateAccessProjectIds = new ArrayList<>();
		
		List<DynamicObject> noRepeatPrivateAccessConfigList = removeRepetRetainOne(privateAccessConfigList, privateAccessProjectIds);
		
		// Loaded without otherFilter, so every enabled, status-C plan of the org takes part in the
		// matching.
		List<DynamicObject> sharingPlanList = querySharingPlan(orgId, null);
		
		// 共享方案中的规则：排除私有规则已覆盖的取数项目后去重
		List<Long> publicAccessProjectIds = new ArrayList<>();
		// The key type has to match what removeRepetRetainOne stored, or contains never matches.
		// Example: private key "10-20" and plan rows (10,20), (10,30), (10,30) leave only the
		// first (10,30) row's rule id. The else branch does the same with the bare project id.
		if(accessEntityName.equalsIgnoreCase("tcvvt_tax_accessconfig")) {
			publicAccessProjectIds = sharingPlanList.stream()
				.filter(row -> !privateAccessProjectIds.contains(row.getLong(sharingPlanRule_Accessproject) + "-" +row.getLong(sharingPlanRule_Projectcaliber)))
				.filter(distinctByKey(row -> row.getLong(sharingPlanRule_Accessproject) +"-"+row.getLong(sharingPlanRule_Projectcaliber)))
				.map(o -> o.getLong(sharingPlanRule))
				.collect(Collectors.toList());
		}else {
			publicAccessProjectIds = sharingPlanList.stream()
					.filter(row -> !privateAccessProjectIds.contains(row.getLong(sharingPlanRule_Accessproject)))
					.filter(distinctByKey(row -> row.getLong(sharingPlanRule_Accessproject)))
					.map(o -> o.getLong(sharingPlanRule))
					.collect(Collectors.toList());
		}
	
		List<DynamicObject> publicAccessConfigList = new ArrayList<DynamicObject>();
		// With no public rule ids the second load is skipped, so no "in" filter with an empty list
		// is built.
		if(ObjectUtils.isNotEmpty(publicAccessProjectIds)) {
			QFilter accessIdQ = new QFilter("id", "in", publicAccessProjectIds);
			QFilter enableQ = new QFilter("enable", "=", "1");
			QFilter statusQ = new QFilter("status", "=", "C");
			QFilter publicFilter = new QFilter("ruletype", "=", "public");
			// The ids come from the sharing plans, but the loaded rules still have to be enabled,
			// status C and of ruletype public, and they also have to pass otherFilter.
			DynamicObject[] collection = BusinessDataServiceHelper.load(accessEntityName, accessSelectFields, new QFilter[]{accessIdQ,enableQ,statusQ,publicFilter,otherFilter});
			if(null!=collection) {
				Collections.addAll(publicAccessConfigList, collection);
			}
		}
		
		List<DynamicObject> allAccessConfigList = new ArrayList<DynamicObject>();
		allAccessConfigList.addAll(noRepeatPrivateAccessConfigList);
		allAccessConfigList.addAll(publicAccessConfigList);
		return allAccessConfigList;
	}
	
	/**
	 * Always returns a new mutable list, which is empty when nothing matches and never null. The
	 * org is matched through the sharingPlanOrg path, and only enabled, status-C plans are read.
	 */
	@Override
	public List<DynamicObject> querySharingPlan(Long orgId, QFilter otherFilter) {
		List<DynamicObject> list = new ArrayList<>();
		QFilter orgQ = new QFilter(sharingPlanOrg, "=", orgId);
		if(ObjectUtils.isNotEmpty(otherFilter)) {
			orgQ.and(otherFilter);
		}
		QFilter enableFilter = new QFilter("enable", "=", "1");
		QFilter statusFilter = new QFilter("status", "=", "C");
		DynamicObjectCollection sharingPlanList = QueryServiceHelper.query(sharingplanEntityName, sharingplanSelectFields, new QFilter[]{orgQ,enableFilter,statusFilter});
		if(ObjectUtils.isEmpty(sharingPlanList)) return list;
		sharingPlanList.stream().forEach(o -> list.add(o));
		return list;
	}
	
	/**
	 * Runs the whole fetch synchronously and returns the DTOs. Their formulakey values are left as
	 * ruleFetchBusiness set them; only the saved summary objects get the key looked up in
	 * delOldFetchAountAndSaveNew.
	 */
	@Override
	public List<RuleFetchDto> getRuleFetchSummaryAmount(RuleEngineDto ruleEngineDto, AbstractRuleFetchBusiness ruleFetchBusiness, String templateNum) {
		long time = System.currentTimeMillis();
		Long orgId = ruleEngineDto.getOrgId();
		List<DynamicObject> accessConfigList = queryMatchAccessConfig(orgId, null);
		// Stored on ruleEngineDto before the call below, because that DTO is the only thing passed
		// to ruleFetchBusiness.
		ruleEngineDto.setAccessConfigList(accessConfigList);
		logger.info("{}\u6b65\u9aa41\uff1a\u83b7\u53d6\u6240\u6709\u5339\u914d\u7684\u53d6\u6570\u914d\u7f6e\u7ed3\u675f,\u83b7\u5f97\u53d6\u6570\u89c4\u5219\u6761\u6570\uff1a{},\u8017\u65f6{}",getClass().getName(),accessConfigList.size(),System.currentTimeMillis()-time);
		time = System.currentTimeMillis();
		
		List<RuleFetchDto> ruleFetchDtoList = ruleFetchBusiness.getRuleFetchSummaryAmount(ruleEngineDto, templateNum);
		List<DynamicObject> ruleFetchSummaryList = getFetchSummaryList(ruleFetchDtoList);
		List<DynamicObject> ruleFetchDetailList = getFetchDetailList(ruleFetchDtoList);
		logger.info("{}\u6b65\u9aa42\uff1a\u83b7\u53d6\u53d6\u6570\u8bb0\u5f55{}\u6761\uff0c\u660e\u7ec6\u8bb0\u5f55{}\u6761,\u8017\u65f6\uff1a{}",getClass().getName(),ruleFetchSummaryList.size(),ruleFetchDetailList.size(),System.currentTimeMillis()-time);
		
		// The old records for the same org, template type and exact period are deleted before the
		// new ones are saved.
		delOldFetchAountAndSaveNew(ruleEngineDto, ruleFetchSummaryList, ruleFetchDetailList);
		return ruleFetchDtoList;
	}

	/**
	 * Unlike getRuleFetchSummaryAmount, this path deletes no earlier records. It saves the lists
	 * produced after multipleGetFetch, and the formula key maps and template number go to the
	 * task.
	 */
	@Override
	public List<RuleFetchDto> getRuleFetchSummaryAmountTask(Long orgId, Date skssqq, Date skssqz, String templateType, AbstractRuleFetchBusiness ruleFetchBusiness,
			Map<String, String> formulakeyMap,Map<String, String> formulakeyMapSn, String templateNum) {
		long time = System.currentTimeMillis();
		List<DynamicObject> accessConfigList = queryMatchAccessConfig(orgId, null);
		logger.info("{}\u6b65\u9aa41\uff1a\u83b7\u53d6\u6240\u6709\u5339\u914d\u7684\u53d6\u6570\u914d\u7f6e\u7ed3\u675f,\u83b7\u5f97\u53d6\u6570\u89c4\u5219\u6761\u6570\uff1a{},\u8017\u65f6{}",getClass().getName(),accessConfigList.size(),System.currentTimeMillis()-time);
		
		time = System.currentTimeMillis();
		DeclareRuleFetchTask declareRuleFetchTask = new DeclareRuleFetchTask(orgId,skssqq,skssqz,templateType,accessConfigList, ruleFetchBusiness, formulakeyMap, formulakeyMapSn, templateNum);
		// All futures are awaited before ruleFetchResultList is read. The first failure is logged
		// and thrown, so nothing is saved or returned from a partial list.
		List<Future<Object>> submitReturnFuture = ThreadPoolsService.getInstance().submitReturnFuture(declareRuleFetchTask);
		try {
			for (Future<Object> future : submitReturnFuture) {
				future.get();
			}
		} catch (Exception e) {
			logger.error("{}\u83b7\u53d6\u53d6\u6570\u7ed3\u679c\u5f02\u5e38:{}",getClass().getName(),e.getMessage());
			// The cause is kept on the KDBizException. The error code is empty, and the text is
			// the cause's message.
			throw new KDBizException(e, new ErrorCode("", e.getMessage()));
		}
		// Read straight from the task's field. This is only valid because the loop above has
		// waited on every future.
		List<RuleFetchDto> resultList = declareRuleFetchTask.ruleFetchResultList;
		
		// The list the subclass returns replaces the task result, both for saving and as the
		// return value.
		resultList = multipleGetFetch(resultList, orgId, skssqq, skssqz);
		List<DynamicObject> ruleFetchSummaryList = getFetchSummaryList(resultList);
		List<DynamicObject> ruleFetchDetailList = getFetchDetailList(resultList);
		logger.info("{}\u6b65\u9aa42\uff1a\u83b7\u53d6\u53d6\u6570\u8bb0\u5f55{}\u6761\uff0c\u660e\u7ec6\u8bb0\u5f55{}\u6761,\u8017\u65f6\uff1a{}",getClass().getName(),ruleFetchSummaryList.size(),ruleFetchDetailList.size(),System.currentTimeMillis()-time);
		
		time = System.currentTimeMillis();
		// Each submit waits for its saves and throws if one fails, so the logged time covers the
		// write.
		ThreadPoolsService.getInstance().submit(new PartitionSaveTask(ruleFetchSummaryList));
		ThreadPoolsService.getInstance().submit(new PartitionSaveTask(ruleFetchDetailList));
		logger.info("{}\u6b65\u9aa43:\u4fdd\u5b58\u79d1\u76ee\u8bb0\u5f55{}\u6761\uff0c\u660e\u7ec6\u8bb0\u5f55{}\u6761\uff0c\u8017\u65f6:{}",getClass().getName(),ruleFetchSummaryList.size(),ruleFetchDetailList.size(),System.currentTimeMillis()-time);
		
		return resultList;
	}
	
	/**
	 * Post-processing hook for the Task path. It receives the merged task results with the org and
	 * period and returns the list that is saved and returned.
	 */
	public abstract List<RuleFetchDto> multipleGetFetch(List<RuleFetchDto> resultList, Long orgId, Date skssqq, Date skssqz);

	/**
	 * Resolves the template number from the org, period and template type, then runs the
	 * synchronous fetch. The map holds fetchamount, whereas the Task variant holds
	 * reportingAmount. DTOs with an empty formula key are skipped, and a repeated key keeps the
	 * last DTO's amount.
	 */
	@Override
	public Map<String, String> getFetchAmountParams(Long orgId, Date skssqq, Date skssqz, String templateType, AbstractRuleFetchBusiness ruleFetchBusiness) {
		Map<String, String> map = new HashMap<>();
		
		String templatenum = gettemplatenum(orgId,skssqq,skssqz,templateType);
		RuleEngineDto ruleEngineDto = new RuleEngineDto(orgId,skssqq,skssqz,templateType,null);
		List<RuleFetchDto> ruleFetchDtoList = getRuleFetchSummaryAmount(ruleEngineDto, ruleFetchBusiness, templatenum);
		for (RuleFetchDto ruleFetchDto : ruleFetchDtoList) {
            if (ObjectUtils.isNotEmpty(ruleFetchDto.getFormulakey())){
                map.put(ruleFetchDto.getFormulakey(),String.valueOf(ruleFetchDto.getFetchamount()));
            }
        }
		return map;
	}

	/**
	 * Same mapping as getFetchAmountParams but fed by the Task path and using getReportingAmount.
	 * Afterwards it empties the list it got back, so multipleGetFetch has to return a mutable
	 * list.
	 */
	@Override
	public Map<String, String> getFetchAmountParamsTask(Long orgId, Date skssqq, Date skssqz, String templateType, AbstractRuleFetchBusiness ruleFetchBusiness, 
			Map<String, String> formulakeyMap,Map<String, String> formulakeyMapSn, String templateNum) {
		Map<String, String> map = new HashMap<>();
		List<RuleFetchDto> ruleFetchDtoList = getRuleFetchSummaryAmountTask(orgId,skssqq,skssqz,templateType, ruleFetchBusiness,formulakeyMap, formulakeyMapSn, templateNum);
		for (RuleFetchDto ruleFetchDto : ruleFetchDtoList) {
            if (ObjectUtils.isNotEmpty(ruleFetchDto.getFormulakey())){
                map.put(ruleFetchDto.getFormulakey(),String.valueOf(ruleFetchDto.getReportingAmount()));
            }
        }
		ruleFetchDtoList.clear();
		return map;
	}
	
	/**
	 * Flattens the detail DTOs of every result into new tcvvt_fetch_detail objects, one per
	 * detail, with the current user as creater. Each DTO must carry a non-null detail list; an
	 * empty one adds nothing.
	 */
	protected List<DynamicObject> getFetchDetailList(List<RuleFetchDto> resultList) {
		List<DynamicObject> ruleFetchDetailList = new ArrayList<>();
		for (RuleFetchDto ruleFetchDto : resultList) {
			List<RuleFetchDetailDto> detailDtoList = ruleFetchDto.getRuleFetchDetailDtoList();
			for (RuleFetchDetailDto detailDto : detailDtoList) {
				DynamicObject detailObject = BusinessDataServiceHelper.newDynamicObject("tcvvt_fetch_detail");
				detailObject.set("ruleid",detailDto.getRuleid());
				detailObject.set("org",detailDto.getOrgid());
				detailObject.set("serialno",detailDto.getSerialno());
				detailObject.set("skssqq",detailDto.getSkssqq());
				detailObject.set("skssqz",detailDto.getSkssqz());
				detailObject.set("filtercondition",detailDto.getFiltercondition());
				detailObject.set("amountfield",detailDto.getAmountfield());
				detailObject.set("datadirection",detailDto.getDatadirection());
				detailObject.set("bizname",detailDto.getBizname());
				detailObject.set("table",detailDto.getTable());
				detailObject.set("fetchamount",detailDto.getFetchamount());
				detailObject.set("absolute",detailDto.getAbsolute());
				detailObject.set("templatetype",detailDto.getTemplateType());
				detailObject.set("creater",RequestContext.get().getCurrUserId());
				detailObject.set("reportingamount",detailDto.getReportingamount());
				detailObject.set("exrate",detailDto.getExrate());
				ruleFetchDetailList.add(detailObject);
			}
		}
		return ruleFetchDetailList;
	}
	
	/**
	 * One unsaved tcvvt_fetch_summary per DTO, marked with datasource "system" and the current
	 * user as creater and modifier. The formulakey set here may be overwritten in
	 * delOldFetchAountAndSaveNew.
	 */
	protected List<DynamicObject> getFetchSummaryList(List<RuleFetchDto> resultList ) {
		List<DynamicObject> ruleFetchSummaryList = new ArrayList<>(8);
		for (RuleFetchDto ruleFetchDto : resultList) {
			DynamicObject summary = BusinessDataServiceHelper.newDynamicObject("tcvvt_fetch_summary");
			summary.set("org",ruleFetchDto.getOrgid());
			summary.set("skssqq",ruleFetchDto.getSkssqq());
			summary.set("skssqz",ruleFetchDto.getSkssqz());
			summary.set("datasource","system");
			summary.set("creater",RequestContext.get().getCurrUserId());
			summary.set("modifier",RequestContext.get().getCurrUserId());
			
			summary.set("accessprojectid",ruleFetchDto.getAccessprojectid());
			summary.set("formulakey",ruleFetchDto.getFormulakey());
			summary.set("taxlimit",ruleFetchDto.getTaxlimit());
			summary.set("serialno", ruleFetchDto.getSerialno());
			summary.set("fetchamount",ruleFetchDto.getFetchamount());
			summary.set("templatetype",ruleFetchDto.getTemplateType());
			summary.set("reportingamount",ruleFetchDto.getReportingAmount());
			ruleFetchSummaryList.add(summary);
		}
		return ruleFetchSummaryList;
	}
	
    /**
     * Keeps the first config for each key, drops a config whose project id is null, and records
     * each kept key in the caller's list. Example for tcvvt_tax_accessconfig: (10,20), (10,20),
     * (10,30) keeps the first and third and records "10-20" and "10-30". The entity name is read
     * per config, so one array could use both key styles.
     */
    protected List<DynamicObject> removeRepetRetainOne(DynamicObject[] accessConfigList, List<Object> privateAccessProjectIdList) {
        List<DynamicObject> result = new ArrayList<DynamicObject>();
        List<String> list = new ArrayList<>();

        // A null or empty array returns an empty list and leaves the caller's list untouched.
        if(ObjectUtils.isEmpty(accessConfigList))
        	return result;	
        for (DynamicObject accessConfig : accessConfigList) {
            Long accessProjectId = accessConfig.getLong(accessProject);
            if (accessConfig.getDataEntityType().getName().equalsIgnoreCase("tcvvt_tax_accessconfig")) {
                Long projectcaliberId = accessConfig.getLong(projectcaliber);
                // 按取数项目+项目口径去重
                if (ObjectUtils.isNotEmpty(accessProjectId) && !list.contains(accessProjectId + "-" + projectcaliberId) ) {
                    result.add(accessConfig);
                    list.add(accessProjectId + "-" + projectcaliberId);
                    privateAccessProjectIdList.add(accessProjectId + "-" + projectcaliberId);
                }
            }else{
                // 按取数项目去重
                if (ObjectUtils.isNotEmpty(accessProjectId) && !privateAccessProjectIdList.contains(accessProjectId)) {
                    result.add(accessConfig);
                    privateAccessProjectIdList.add(accessProjectId);
                }
            }
        }
        return result;
    }

	

    /**
     * Returns a stateful predicate that passes only the first element seen for each key. Each call
     * makes a fresh map, so a predicate must not be reused across streams. A null key throws
     * NullPointerException, because ConcurrentHashMap rejects null keys.
     */
    protected static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        Map<Object,Boolean> seen = new ConcurrentHashMap<>();
        return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null; 
    }
    
    /**
     * 删除旧的取数记录并保存新的取数记录
     */
    private void delOldFetchAountAndSaveNew(RuleEngineDto ruleEngineDto, List<DynamicObject> ruleFetchSummaryList, List<DynamicObject> ruleFetchDetailList) {
    	// Builds a formula-name-to-key map from tpo_formula_edit rows of this tax type whose
    	// formula starts with "{P" and whose formulatype is 1. If two rows share a name, the later
    	// one wins. Then it deletes the period's records and saves the new lists.
    	Map<String, String> formulakeyMap = new HashMap<>(64);
    	Long orgId = ruleEngineDto.getOrgId();
    	Date skssqq = ruleEngineDto.getSkssqq();
    	Date skssqz = ruleEngineDto.getSkssqz();
    	String templateType = ruleEngineDto.getTemplateType();
    	// The template type is matched against the tax type number of the formula.
    	QFilter taxTypeFilter = new QFilter("taxtype.number", "=", templateType);
    	QFilter formulaFilter = new QFilter("formula","like","{P%");
        QFilter formulaTypeFilter = new QFilter("formulatype", "=", "1");
		DynamicObjectCollection collection = QueryServiceHelper.query("tpo_formula_edit", "id,formulaname,formulakey", new QFilter[] { taxTypeFilter,formulaFilter,formulaTypeFilter});
		collection.forEach(m -> {
			formulakeyMap.put(m.getString("formulaname"), m.getString("formulakey"));
		});
		// The same two filters scope all three deletes: org and template type, plus an exact match
		// on both period dates.
		QFilter orgFilter = new QFilter("org", "=", orgId).and(new QFilter("templateType", "=", templateType));
		QFilter skssqqzFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
		DeleteServiceHelper.delete("tcvvt_fetch_summary", new QFilter[] { orgFilter,skssqqzFilter});
		DeleteServiceHelper.delete("tcvvt_fetch_detail", new QFilter[] { orgFilter,skssqqzFilter});
		DeleteServiceHelper.delete("tcvvt_fetch_adjust", new QFilter[] { orgFilter,skssqqzFilter});
		ruleFetchSummaryList.stream().forEach(summary ->{
			// The summary's accessprojectid, read as a string, is looked up as a formula name;
			// when no formula has that name, formulakey becomes null.
			summary.set("formulakey", formulakeyMap.get(summary.getString("accessprojectid")));
		});
		long time = System.currentTimeMillis();
		// Each submit waits for its saves and throws if one fails, after the deletion above.
		ThreadPoolsService.getInstance().submit(new PartitionSaveTask(ruleFetchSummaryList));
		ThreadPoolsService.getInstance().submit(new PartitionSaveTask(ruleFetchDetailList));
		logger.info("{}\u6b65\u9aa43:\u4fdd\u5b58\u79d1\u76ee\u8bb0\u5f55{}\u6761\uff0c\u660e\u7ec6\u8bb0\u5f55{}\u6761\uff0c\u8017\u65f6:{}", getClass().getName(), ruleFetchSummaryList.size(), ruleFetchDetailList.size(), System.currentTimeMillis() - time);
	}
}
