/*
 * Stores declaration-form data downloaded from the tax bureau into per-template tables under
 * tcvat_nsrxx, and answers whether an initialization record exists for an organization and period.
 * The save path renames source table names to target names in the raw JSON, then parses it into a
 * flat map and drops the tables the template excludes. It converts the map into entity collections
 * and keeps only the template's target tables. For each table it deletes earlier rows for the same
 * organization and period, then stamps and saves the new rows. Each template-specific choice comes
 * from the TcvvtInitReportDataEnum constants whose template number equals templateNum, ignoring
 * case.
 */
package kd.taxc.tcvvt.business.finance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.login.utils.LoginUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.db.DBSaveUtils;
import kd.taxc.bdtaxr.common.db.MapToTableUtils;
import kd.taxc.bdtaxr.common.db.NewObjectUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvvt.common.enums.TcvvtInitReportDataEnum;

import org.apache.commons.lang3.ObjectUtils;

public class TcvvtInitReportDataBusinessImpl {

    private static final String EWBLXH = "ewblxh";
    private static final String EWBLNAME = "ewblname";
    private static final String ORG = "org";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";

    /**
     * 将税局下载的申报表数据按模板保存，返回主表id
     */
    public static String saveTcvvtFinanceBureauData(Long orgId, String startDate, String endDate, String templateNum, String data) {
        // Returned as the empty string when data is blank or when it parses to an empty map.
        String mainId = "";
        LoginUtils.logger.info("=====================data===================" + data);
        LoginUtils.logger.info("=====================税局下载申报表开始===================");
        if (StringUtil.isNotBlank(data)) {
            LoginUtils.logger.info("=====================替换成税局版中间表的报文格式数据===================");
            // Renaming is done on the raw text before parsing, so mapToTable below already sees
            // target table names.
            String tempJsonData = replaceTableName(data, templateNum);
            Map<String, String> newMaps = JsonUtil.fromJson(tempJsonData, Map.class);
            if (ObjectUtils.isEmpty(newMaps)) {
                LoginUtils.logger.info("=====================newMaps数据为空===================" + newMaps);
                return mainId;
            }
            // Maps each target table name to itself; this is the table lookup that mapToTable
            // receives.
            Map<String, String> tableMap = getTableMap(templateNum);
            //新增或覆盖已有的数据
            LoginUtils.logger.info("=====================新增或覆盖已有的数据===================");
            // Read before removeTables prunes keys, so the main id survives even if its key
            // contains an excluded table name; it is null when the JSON has no such key.
            mainId = newMaps.get(NewObjectUtils.getIdByKey("tcvat_nsrxx"));
            removeTables(newMaps, templateNum);

            LoginUtils.logger.info("=====================将newMaps转成实体保存对象===================");
            Map<String, DynamicObjectCollection> newDbMap = MapToTableUtils.mapToTable("tcvat_nsrxx", mainId, newMaps, tableMap);
            List<String> rangeList = targetTableNamesList(templateNum);
            // If no enum constant matches templateNum, the range list is empty and every table is
            // removed here, so nothing is deleted or saved.
            newDbMap.keySet().removeIf(entry -> !rangeList.contains(entry));
            for (Map.Entry<String, DynamicObjectCollection> d : newDbMap.entrySet()) {
                String entityName = d.getKey();
                MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityName);
                ComboProp comboProp = (ComboProp) mainEntityType.getAllFields().get(EWBLXH);
                // A table without an ewblxh field skips deletion and stamping but stays in
                // newDbMap, so it is still saved below as converted; the cast throws
                // ClassCastException if ewblxh exists but is not a combo field.
                if (null == comboProp) {
                    continue;
                }
                List<String> amountFieldList = new ArrayList<>();
                // Every decimal field of the table is treated as an amount, and a null amount is
                // later replaced by zero.
                for (Map.Entry<String, IDataEntityProperty> entry : mainEntityType.getAllFields().entrySet()) {
                    if (entry.getValue() instanceof DecimalProp) {
                        amountFieldList.add(entry.getKey());
                    }
                }
                Map<String, String> ewblxhNameMap = new HashMap<>();
                // Builds a lookup from row code to its display name in the current locale, used to
                // fill ewblname on each row.
                comboProp.getComboItems().stream().forEach(row -> {
                    ewblxhNameMap.put(row.getValue(), row.getName().getLocaleValue());
                });
                // An empty or null date string becomes null here, and the delete filters below are
                // then built with null period values.
                Date skssqq = StringUtil.isEmpty(startDate) ? null : DateUtils.stringToDate(startDate);
                Date skssqz = StringUtil.isEmpty(endDate) ? null : DateUtils.stringToDate(endDate);

                //先将原数据删除
                LoginUtils.logger.info("=====================先根据组织+所属期删除历史下载数据，再插入新数据===================");
                QFilter orgFilter = new QFilter(ORG, QCP.equals, orgId);
                QFilter skssqqFilter = new QFilter(SKSSQQ, QCP.equals, skssqq);
                QFilter skssqzFilter = new QFilter(SKSSQZ, QCP.equals, skssqz);
                // Deletes this table's earlier rows for the same organization and exact period, so
                // after the save only the latest download remains for each organization and
                // period.
                DeleteServiceHelper.delete(d.getKey(), new QFilter[]{orgFilter, skssqqFilter, skssqzFilter});
                LoginUtils.logger.info("=====================删除历史下载数据完毕===================");

                LoginUtils.logger.info("=====================二维表行名称赋值，金额转换开始===================");
                for (DynamicObject obj : d.getValue()) {
                    // A code absent from the combo items leaves ewblname null.
                    obj.set(EWBLNAME, ewblxhNameMap.get(obj.getString(EWBLXH)));
                    amountFieldList.stream().forEach(amountField -> obj.set(amountField, null == obj.getBigDecimal(amountField) ? BigDecimal.ZERO : obj.getBigDecimal(amountField)));
                    obj.set(ORG, orgId);
                    obj.set(SKSSQQ, null == startDate ? null : DateUtils.stringToDate(startDate));
                    obj.set(SKSSQZ, null == endDate ? null : DateUtils.stringToDate(endDate));
                }
                LoginUtils.logger.info("=====================二维表行名称赋值，金额转换结束===================");
            }

            LoginUtils.logger.info("=====================先删后插，只留组织+所属期最新的一份===================");
            if (newDbMap.size() > 0) {
                DBSaveUtils.saveTable(newDbMap);
            }
            LoginUtils.logger.info("=====================保存完毕===================");
        }
        return mainId;
    }

    private static String replaceTableName(String data, String templateNum) {
        // This is plain substring replacement over the whole text, so a source name is renamed
        // wherever it appears, in keys or in values; if one source name contains another, the
        // result depends on the map's iteration order.
        for (TcvvtInitReportDataEnum value : TcvvtInitReportDataEnum.values()) {
            if (templateNum.equalsIgnoreCase(value.getTemplateNum())) {
                Map<String, String> sourceTableNamesToTargetTableNamesMap = value.getSourceTableNamesToTargetTableNamesMap();
                for (Map.Entry<String, String> entry : sourceTableNamesToTargetTableNamesMap.entrySet()) {
                    data = data.replace(entry.getKey(), entry.getValue());
                }
            }
        }
        return data;
    }

    private static Map<String, String> getTableMap(String templateNum) {
        Map<String, String> tableMap = new HashMap<>();
        for (TcvvtInitReportDataEnum value : TcvvtInitReportDataEnum.values()) {
            if (templateNum.equalsIgnoreCase(value.getTemplateNum())) {
                Map<String, String> sourceTableNamesToTargetTableNamesMap = value.getSourceTableNamesToTargetTableNamesMap();
                for (Map.Entry<String, String> entry : sourceTableNamesToTargetTableNamesMap.entrySet()) {
                    // Both key and value are the target name; the source names are not kept.
                    tableMap.put(entry.getValue(), entry.getValue());
                }
            }
        }
        return tableMap;
    }

    private static void removeTables(Map<String, String> newMaps, String templateNum) {
        Iterator<Map.Entry<String, String>> delIter = newMaps.entrySet().iterator();
        while (delIter.hasNext()) {
            Map.Entry<String, String> entry = delIter.next();
            for (TcvvtInitReportDataEnum value : TcvvtInitReportDataEnum.values()) {
                if (templateNum.equalsIgnoreCase(value.getTemplateNum())) {
                    List<String> dontNeedSaveTableNames = value.getDontNeedSaveTableNames();
                    for (String dontNeedSaveTableName : dontNeedSaveTableNames) {
                        // Matching is by substring, so any key that contains an excluded table
                        // name is dropped, not only exact table keys.
                        if (entry.getKey().contains(dontNeedSaveTableName)) {
                            delIter.remove();
                        }
                    }
                }
            }
        }
    }

    private static List<String> targetTableNamesList(String templateNum) {
        List<String> targetTableNamesList = new ArrayList<>();
        for (TcvvtInitReportDataEnum value : TcvvtInitReportDataEnum.values()) {
            if (templateNum.equalsIgnoreCase(value.getTemplateNum())) {
                // If several constants share the template number, the last one's targets win; if
                // none matches, the list stays empty.
                targetTableNamesList = value.getSourceTableNamesToTargetTableNamesMap().values().stream().collect(Collectors.toList());
            }
        }
        return targetTableNamesList;
    }

    public static Boolean queryInitReport(Long org, Date skssqq, Date skssqz, String templatetype) {
        QFilter orgF = new QFilter(ORG, QCP.equals, org);
        QFilter ssqqF = new QFilter(SKSSQQ, QCP.equals, skssqq);
        QFilter ssqzF = new QFilter(SKSSQZ, QCP.equals, skssqz);
        QFilter typeF = new QFilter("type", QCP.equals, templatetype);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tcvvt_finance_init_record", "id", new QFilter[]{orgF, ssqqF, ssqzF, typeF});
        // True when a tcvvt_finance_init_record row matches the organization, both period bounds
        // exactly, and the type.
        return !ObjectUtils.isEmpty(dynamicObject);
    }

    public static String queryMiddlesbbid(Long org, Date skssqq, Date skssqz, String templatetype) {
        QFilter orgF = new QFilter(ORG, QCP.equals, org);
        QFilter ssqqF = new QFilter(SKSSQQ, QCP.equals, skssqq);
        QFilter ssqzF = new QFilter(SKSSQZ, QCP.equals, skssqz);
        QFilter typeF = new QFilter("type", QCP.equals, templatetype);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tcvvt_finance_init_record", "id,sbbid", new QFilter[]{orgF, ssqqF, ssqzF, typeF});
        // Returns the sbbid of the matching init record, or the empty string when none is found.
        return ObjectUtils.isEmpty(dynamicObject) ? "" : dynamicObject.getString("sbbid");
    }

}
