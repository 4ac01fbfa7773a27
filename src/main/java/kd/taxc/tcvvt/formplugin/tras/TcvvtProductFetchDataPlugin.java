/*
 * Builds the rows of a product declaration form for one organisation and period. query reads the
 * matching access configurations and groups their caliber keys by access project in
 * accessConfigGroupMap. It gives each project a form row number from 2 up and records one formula
 * key per caliber and entry kind in formulakeyMapBn, formulakeyMapSn and formulakeyList. These
 * maps go to a business call that returns fetched amounts keyed by formula key; the amounts are
 * regrouped by row in projectGroupMap and turned into one map per row, with the project id and its
 * unit added. The instance fields carry this state between the steps and are not cleared inside
 * query.
 */
package kd.taxc.tcvvt.formplugin.tras;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.enums.TcvvtTrasProductProjectUnit;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcvvt.business.tras.TrasStaffDeclareBusinessImpl;
import kd.taxc.tcvvt.common.enums.TcvvtTrasProductEnum;

import org.apache.commons.lang3.ObjectUtils;

public class TcvvtProductFetchDataPlugin extends AbstractDynamicListBasePlugin {
    /**
     * Maps from "projectId-caliberId" to the formula key of the bybn cell (this map) and of the
     * bysn cell (the next one); both are passed to getFetchAmountParamsTask.
     */
    private Map<String, String> formulakeyMapBn = Collections.synchronizedMap(new HashMap<>());
    private Map<String, String> formulakeyMapSn = Collections.synchronizedMap(new HashMap<>());
    /**
     * Form row number to a map from the formula key's last segment (caliber name followed by bybn
     * or bysn) to the fetched value.
     */
    private Map<Integer, Map<String, String>> projectGroupMap = new HashMap<>(512);
    /**
     * Access project id to its caliber keys of the form "projectId-caliberId-bybn" or
     * "projectId-caliberId-bysn"; being a set, a key repeated across configurations of one project
     * is kept once.
     */
    private Map<String, Set<String>> accessConfigGroupMap = new HashMap<>(512);
    /**
     * Project ids in row order: the project at index i sits on row i + 2, which the final loop
     * relies on.
     */
    private List<String> projectIdList = new ArrayList<>(8);
    /**
     * Every formula key built here, used to keep only the fetched entries that belong to this
     * form.
     */
    private List<String> formulakeyList = new ArrayList<>();

    private static final String PROCUCTPPREFIX = "tcvvt_product#";
    private static final String ENTRYENTITYBN = "entryentity";
    private static final String ENTRYENTITYSN = "entryentity1";


    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        // Both lookups are rebuilt from enums on each call: caliber id to caliber name for the
        // formula keys, and project id as a string to its unit description.
        Map<Long, String> projectcaliberMap = getProjectcaliberMap();
        Map<String, String> projectunitMap = getProjectunitMap();
        List<Map<String, Object>> list = new ArrayList<>(8);
        // 行数据组装
        Long orgId = Long.parseLong(bussinessParamsVo.getOrgId());
        Date startDate = bussinessParamsVo.getStartDate();
        Date endDate = bussinessParamsVo.getEndDate();
        String templatetype = (String) bussinessParamsVo.getExtendParams().get("templatetype");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        // The start date's year selects the template number: each of the two template types has
        // one variant for the newest threshold year and later, one for the year before it, and one
        // for all earlier years; any other template type leaves templateNum empty.
        String templateNum = "";
        if ("zdsybs_yd".equalsIgnoreCase(templatetype)) {
            if (calendar.get(Calendar.YEAR) >= 2024) {
                templateNum = "ZDSYBSYD2024";
            } else if (calendar.get(Calendar.YEAR) == 2023) {
                templateNum = "ZDSYBSYD2023";
            } else {
                templateNum = "ZDSYBSYD2020";
            }
        }
        if ("zdsybs_jd".equalsIgnoreCase(templatetype)) {
            if (calendar.get(Calendar.YEAR) >= 2024) {
                templateNum = "ZDSYBSJD2024";
            } else if (calendar.get(Calendar.YEAR) == 2023) {
                templateNum = "ZDSYBSJD2023";
            } else {
                templateNum = "ZDSYBSJD2020";
            }
        }
        TrasStaffDeclareBusinessImpl trasStaffDeclareBusiness = new TrasStaffDeclareBusinessImpl();
        // Only access configurations whose report type is product are fetched for the
        // organisation.
        QFilter qFilter = new QFilter("reporttype", "=", "product");
        List<DynamicObject> accessConfigList = trasStaffDeclareBusiness.queryMatchAccessConfig(orgId, qFilter);
        accessConfigList.forEach(accessConfig -> {
            // 项目口径
            long projectcaliberId = accessConfig.getLong("projectcaliber.id");
            // 项目
            String accessprojectId = accessConfig.getString("accessproject.id");
            String projectcaliberKey = accessprojectId + "-" + projectcaliberId;
            DynamicObjectCollection collectionBn = accessConfig.getDynamicObjectCollection(ENTRYENTITYBN);
            DynamicObjectCollection collectionSn = accessConfig.getDynamicObjectCollection(ENTRYENTITYSN);
            // Example: project "101" with caliber 5 adds "101-5-bybn" when entryentity has rows
            // and "101-5-bysn" when entryentity1 has rows. A first configuration with both
            // collections empty still stores an empty set, so the project gets a row number but no
            // formula keys.
            if (accessConfigGroupMap.containsKey(accessprojectId)) {
                Set<String> projectcaliber = accessConfigGroupMap.get(accessprojectId);
                if (!ObjectUtils.isEmpty(collectionBn)) projectcaliber.add(projectcaliberKey + "-bybn");
                if (!ObjectUtils.isEmpty(collectionSn)) projectcaliber.add(projectcaliberKey + "-bysn");
                accessConfigGroupMap.put(accessprojectId, projectcaliber);
            } else {
                Set<String> projectcaliber = new HashSet<>();
                if (!ObjectUtils.isEmpty(collectionBn)) projectcaliber.add(projectcaliberKey + "-bybn");
                if (!ObjectUtils.isEmpty(collectionSn)) projectcaliber.add(projectcaliberKey + "-bysn");
                accessConfigGroupMap.put(accessprojectId, projectcaliber);
            }
        });
        // Rows start at 2 and follow the HashMap iteration order of accessConfigGroupMap rather
        // than configuration order; projectIdList records which project got which row.
        int rowIndex = 2;
        for (Map.Entry<String, Set<String>> entry : accessConfigGroupMap.entrySet()) {
            Set<String> value = entry.getValue();
            String key = entry.getKey();
            projectIdList.add(key);
            for (String s : value) {
                // split[0] is the project id, split[1] the caliber id and split[2] bybn or bysn;
                // the parse assumes neither id contains "-".
                String[] split = s.split("-");
                // 用于获取sn bn条数过滤
                String id = split[0] + "-" + split[1];
                // 表格前缀#行索引#项目口径名称+bybn/bysn
                String formulakey = PROCUCTPPREFIX + rowIndex + "#" + projectcaliberMap.get(Long.parseLong(split[1])) + split[2];
                // 拼装bn
                if (s.contains("bybn")) {
                    // For "101-5-bybn" on row 2 with caliber name N, the key is
                    // "tcvvt_product#2#Nbybn" and formulakeyMapBn maps "101-5" to it.
                    formulakeyMapBn.put(id, formulakey);
                    formulakeyList.add(formulakey);
                }
                if (s.contains("bysn")) {
                    formulakeyMapSn.put(id, formulakey);
                    formulakeyList.add(formulakey);
                }
            }
            rowIndex = rowIndex + 1;
        }
        // The returned map is keyed by formula key; entries whose key was not built here are
        // dropped below.
        Map<String, String> rulefetchMap = trasStaffDeclareBusiness.getFetchAmountParamsTask(orgId, startDate, endDate, templatetype, TrasStaffDeclareBusinessImpl.getRuleFetchBusiness(), formulakeyMapBn, formulakeyMapSn, templateNum);
        for (Map.Entry<String, String> entry : rulefetchMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (formulakeyList.contains(key)) {
                // Splitting "tcvvt_product#2#Nbybn" on "#" gives row 2 and the cell name "Nbybn",
                // stored under that row.
                String[] split = key.split("#");
                int row = Integer.parseInt(split[1]);
                String projectcaliberName = split[2];
                if (projectGroupMap.containsKey(row)) {
                    Map<String, String> projectcaliberNameMap = projectGroupMap.get(row);
                    projectcaliberNameMap.put(projectcaliberName, value);
                    projectGroupMap.put(row, projectcaliberNameMap);
                } else {
                    Map<String, String> projectcaliberNameMap = new HashMap<>();
                    projectcaliberNameMap.put(projectcaliberName, value);
                    projectGroupMap.put(row, projectcaliberNameMap);
                }
            }
        }
        // Only rows with at least one fetched value produce an output map, so a project with none
        // is left out; row - 2 indexes projectIdList because rows were numbered from 2 in the
        // order the ids were added.
        for (Map.Entry<Integer, Map<String, String>> projectGroupEntry : projectGroupMap.entrySet()) {
            int row = projectGroupEntry.getKey();
            String projectId = projectIdList.get(row - 2);
            Map<String, Object> map = new HashMap<>(512);
            // Each row map holds the product name cell (the project id), the unit cell and one
            // cell per fetched caliber, all prefixed by tcvvt_product#row#.
            map.put(PROCUCTPPREFIX + row + "#cpmc", projectId);
            map.put(PROCUCTPPREFIX + row + "#unit", projectunitMap.get(projectId));
            Map<String, String> caliberMap = projectGroupEntry.getValue();
            for (Map.Entry<String, String> caliberEntry : caliberMap.entrySet()) {
                String key = caliberEntry.getKey();
                String value = caliberEntry.getValue();
                map.put(PROCUCTPPREFIX + row + "#" + key, value);
            }
            list.add(map);
        }
        return list;
    }

    /**
     * Keys are the enum ids as strings so they match access project ids read with getString.
     */
    private Map<String, String> getProjectunitMap() {
        Map<String, String> projectuniMap = new HashMap<>(512);
        for (TcvvtTrasProductProjectUnit value : TcvvtTrasProductProjectUnit.values()) {
            projectuniMap.put(String.valueOf(value.getId()), value.getUnit().getDescription());
        }
        return projectuniMap;
    }

    /**
     * Public and static, so caliber ids can be resolved to names without an instance.
     */
    public static Map<Long, String> getProjectcaliberMap() {
        Map<Long, String> projectcaliberMap = new HashMap<>(512);
        for (TcvvtTrasProductEnum value : TcvvtTrasProductEnum.values()) {
            projectcaliberMap.put(value.getId(), value.getName());
        }
        return projectcaliberMap;
    }
}
