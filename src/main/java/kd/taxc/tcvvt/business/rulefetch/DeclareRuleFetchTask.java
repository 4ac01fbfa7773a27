/*
 * Runs rule-based fetching for one organisation, period and template type as a batched Task.
 * getValue must run first: it sets templatenum, fills formulakeyMap and formulakeyMapSn from
 * numeric-named formulas, deletes the existing summary, detail and adjust rows for that exact
 * period, then splits the access configs into batches. executor is then called per batch. It has
 * ruleFetchBusiness compute summary amounts, attaches a formulakey to each result from the two
 * maps, and builds one new tcvvt_fetch_summary object per result. The built objects are returned
 * for the caller to persist, since none are saved here. Every result DTO is also appended to the
 * shared ruleFetchResultList.
 */
package kd.taxc.tcvvt.business.rulefetch;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.tcvvt.business.abstractbusiness.AbstractRuleFetchBusiness;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleEngineDto;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDetailDto;
import kd.taxc.tcvvt.common.dto.rulefetch.RuleFetchDto;
import kd.taxc.tcvvt.common.util.StringUtil;
import kd.taxc.tcvvt.common.util.threadpools.Task;

import org.apache.commons.lang3.ObjectUtils;

public class DeclareRuleFetchTask extends Task<List<DynamicObject>> {
    private static Log logger = LogFactory.getLog(DeclareRuleFetchTask.class);
    private Long orgId;
    private Date skssqq;
    private Date skssqz;
    private String templateType;
    private String templatenum;
    private AbstractRuleFetchBusiness ruleFetchBusiness;
    private Map<String, String> formulakeyMap;
    private Map<String, String> formulakeyMapSn;
    /**
     * Fixed at 8 in the constructor, so 20 configs are split into batches of 8, 8 and 4.
     */
    private int batchSize;
    private List<DynamicObject> accessConfigList;
    /**
     * Collects the DTOs from every executor call. It is a synchronized wrapper so that appends
     * from different batches do not interleave badly.
     */
    public List<RuleFetchDto> ruleFetchResultList;
    public DeclareRuleFetchTask(Long orgId, Date skssqq, Date skssqz, String templateType, List<DynamicObject> accessConfigList, AbstractRuleFetchBusiness ruleFetchBusiness, Map<String, String> formulakeyMap, Map<String, String> formulakeyMapSn,String templatenum) {
        this.batchSize = 8;
        this.orgId = orgId;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.templateType = templateType;
        this.templatenum = templatenum;
        this.accessConfigList = accessConfigList;
        this.ruleFetchBusiness = ruleFetchBusiness;
        // A non-empty map passed in is used as is and is filled further by getValue, so the caller
        // sees the added keys. A null or empty argument is replaced by a fresh synchronized map.
        this.formulakeyMap = !ObjectUtils.isEmpty(formulakeyMap) ? formulakeyMap : Collections.synchronizedMap(new HashMap<>());
        this.formulakeyMapSn = !ObjectUtils.isEmpty(formulakeyMapSn) ? formulakeyMapSn : Collections.synchronizedMap(new HashMap<>());
        this.ruleFetchResultList = Collections.synchronizedList(new ArrayList<>());
    }
    @Override
    public List<List<DynamicObject>> getValue() {
        String templateNum = "";
        // An empty config list yields no batches and skips the formula load and the deletes
        // entirely.
        if (ObjectUtils.isEmpty(accessConfigList)) {
            return Lists.partition(accessConfigList, batchSize);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(skssqq);
        if ("zdsybs_yd".equalsIgnoreCase(templateType)) {
            //2024年模板
            if (calendar.get(Calendar.YEAR) >= 2024) {
                templateNum = "ZDSYBSYD2024";
            } else if (calendar.get(Calendar.YEAR) == 2023) {
                templateNum = "ZDSYBSYD2023";
            } else {
                templateNum = "ZDSYBSYD2020";
            }
        }
        if ("zdsybs_jd".equalsIgnoreCase(templateType)) {
            if (calendar.get(Calendar.YEAR) >= 2024) {
                templateNum = "ZDSYBSJD2024";
            } else if (calendar.get(Calendar.YEAR) == 2023) {
                templateNum = "ZDSYBSJD2023";
            } else {
                templateNum = "ZDSYBSJD2020";
            }
        }
        templatenum = templateNum;
        QFilter taxTypeFilter = new QFilter("taxtype.number", "=", templateType);
        // Only formulas containing "{P" with formulatype "1" are loaded. The template number
        // filter is applied just for the two zdsybs types.
        QFilter formulaFilter = new QFilter("formula", "like", "%{P%");
        QFilter formulaTypeFilter = new QFilter("formulatype", "=", "1");
        QFilter templateNumFilter = new QFilter("templatenum", "=", templateNum);
        DynamicObjectCollection collection = null;
        if ("zdsybs_yd".equalsIgnoreCase(templateType) || "zdsybs_jd".equalsIgnoreCase(templateType)) {
            collection = QueryServiceHelper.query("tpo_formula_edit", "id,formulaname,formulakey", new QFilter[]{taxTypeFilter, formulaFilter, formulaTypeFilter, templateNumFilter});
        } else {
            collection = QueryServiceHelper.query("tpo_formula_edit", "id,formulaname,formulakey", new QFilter[]{taxTypeFilter, formulaFilter, formulaTypeFilter});
        }
        // For 2024 templates the formulakey is split on '#'. The two tests are exact complements,
        // so each numeric formula lands in exactly one map. For example, "tcvvt_tax#33#bnbq" has
        // no "sn" in its third part and goes to formulakeyMap, while a key with "sn" there and
        // "tax" or "product" in its first part goes to formulakeyMapSn.
        if ("ZDSYBSYD2024".equalsIgnoreCase(templateNum)||"ZDSYBSJD2024".equalsIgnoreCase(templateNum)) {
            for (DynamicObject dyo : collection) {
                //数字类型的规则
                if (StringUtil.isOnlyNumber(dyo.getString("formulaname"))) {
                    String formulakey = dyo.getString("formulakey");
                    String[] parts = formulakey.split("#");
                    if (!parts[2].contains("sn") || !(parts[0].contains("tax") || parts[0].contains("product"))) {
                        formulakeyMap.put(dyo.getString("formulaname"), dyo.getString("formulakey"));
                    }
                    if (parts[2].contains("sn") && (parts[0].contains("tax") || parts[0].contains("product"))) {
                        formulakeyMapSn.put(dyo.getString("formulaname"), dyo.getString("formulakey"));
                    }
                }
            }
        } else {
            for (DynamicObject dyo : collection) {
                //数字类型的规则
                if (StringUtil.isOnlyNumber(dyo.getString("formulaname"))) {
                    formulakeyMap.put(dyo.getString("formulaname"), dyo.getString("formulakey"));
                }
            }
        }
        //清除该组织下该时间段的数据
        QFilter orgFilter = new QFilter("org", "=", orgId).and(new QFilter("templateType", "=", templateType));
        QFilter skssqqzFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        DeleteServiceHelper.delete("tcvvt_fetch_summary", new QFilter[]{orgFilter, skssqqzFilter});
        DeleteServiceHelper.delete("tcvvt_fetch_detail", new QFilter[]{orgFilter, skssqqzFilter});
        DeleteServiceHelper.delete("tcvvt_fetch_adjust", new QFilter[]{orgFilter, skssqqzFilter});
        return Lists.partition(accessConfigList, batchSize);
    }
    @Override
    public List<DynamicObject> executor(List<DynamicObject> configs) {
        List<DynamicObject> list = new ArrayList<>(8);
        if (ObjectUtils.isEmpty(configs)) {
            return list;
        }
        RuleEngineDto ruleEngineDto = new RuleEngineDto(orgId, skssqq, skssqz, templateType, configs);
        // templatenum is the value that getValue stored, so batches run before getValue would pass
        // the constructor's value instead.
        List<RuleFetchDto> ruleFetchAmountList = ruleFetchBusiness.getRuleFetchSummaryAmount(ruleEngineDto,templatenum);
        for (RuleFetchDto ruleFetchDto : ruleFetchAmountList) {
            //增加formulakey
            List<RuleFetchDetailDto> ruleFetchDetailDtoList = ruleFetchDto.getRuleFetchDetailDtoList();
            // Only results with detail rows get a formulakey. Results without details still become
            // summary rows, keeping whatever formulakey the DTO already had.
            if (!ObjectUtils.isEmpty(ruleFetchDetailDtoList)) {
                String fetchtype = ruleFetchDto.getFetchtype();
                String projectcaliberid = ruleFetchDto.getProjectcaliberid();
                //按取数类型匹配formulakey
                if (!ObjectUtils.isEmpty(fetchtype)) {
                    // A fetchtype of "sn" uses the sn map. Any other non-empty fetchtype leaves
                    // the formulakey unchanged, and an empty fetchtype uses formulakeyMap. The key
                    // is accessprojectid, or accessprojectid plus "-" plus projectcaliberid when a
                    // caliber is set, for example "12-3". An unknown key sets the formulakey to
                    // null.
                    if ("sn".equalsIgnoreCase(fetchtype)) {
                        if (!ObjectUtils.isEmpty(projectcaliberid)) {
                            ruleFetchDto.setFormulakey(formulakeyMapSn.get(ruleFetchDto.getAccessprojectid() + "-" + projectcaliberid));
                        } else {
                            ruleFetchDto.setFormulakey(formulakeyMapSn.get(ruleFetchDto.getAccessprojectid()));
                        }
                    }
                } else {
                    if (!ObjectUtils.isEmpty(projectcaliberid)) {
                        ruleFetchDto.setFormulakey(formulakeyMap.get(ruleFetchDto.getAccessprojectid() + "-" + projectcaliberid));
                    } else {
                        ruleFetchDto.setFormulakey(formulakeyMap.get(ruleFetchDto.getAccessprojectid()));
                    }
                }
            }

            // One unsaved summary object per DTO. Creator and modifier are both taken from the
            // current request user.
            DynamicObject summary = BusinessDataServiceHelper.newDynamicObject("tcvvt_fetch_summary");
            summary.set("org", orgId);
            summary.set("skssqq", skssqq);
            summary.set("skssqz", skssqz);
            summary.set("datasource", "system");
            summary.set("creater", RequestContext.get().getCurrUserId());
            summary.set("modifier", RequestContext.get().getCurrUserId());
            summary.set("accessprojectid", ruleFetchDto.getAccessprojectid());
            summary.set("formulakey", ruleFetchDto.getFormulakey());
            summary.set("taxlimit", ruleFetchDto.getTaxlimit());
            summary.set("serialno", ruleFetchDto.getSerialno());
            summary.set("fetchamount", ruleFetchDto.getFetchamount());
            summary.set("templatetype", ruleFetchDto.getTemplateType());
            list.add(summary);
        }
        // Appended after the loop, so the shared list gets each DTO with its formulakey already
        // set.
        this.ruleFetchResultList.addAll(ruleFetchAmountList);
        return list;
    }
}
