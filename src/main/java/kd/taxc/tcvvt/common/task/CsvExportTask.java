/*
 * Exports the rows of an entity, chosen by a list of primary keys, as CSV text in fixed-size
 * batches. getValue splits the key list into batches, and executor turns one batch into CSV. For
 * each batch it queries the entity for the enum's fields with an id-in filter and the given order,
 * then writes each row through ExportUtil.writeNext. The constructor arguments are only read by
 * both methods, so every batch uses the same entity, fields, order and date formats.
 */
package kd.taxc.tcvvt.common.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvvt.common.enums.KjGroupCsvEnum;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.ExportUtil;
import kd.taxc.tcvvt.common.util.StringUtil;
import kd.taxc.tcvvt.common.util.threadpools.Task;

import org.apache.commons.lang3.ObjectUtils;

public class CsvExportTask extends Task<List<Object>> {

    private static Log LOG = LogFactory.getLog(CsvExportTask.class);

    /**
     * Number of keys per query, so 25000 keys become batches of 10000, 10000 and 5000.
     */
    private static final int batchSize = 10000;

    private String entityName;

    private KjGroupCsvEnum kjGroupCsvEnum;

    private String orderBys;

    private List<Object> allPkIds;

    public CsvExportTask(String entityName, KjGroupCsvEnum kjGroupCsvEnum, String orderBys, List<Object> allPkIds) {
        this.entityName = entityName;
        this.kjGroupCsvEnum = kjGroupCsvEnum;
        this.orderBys = orderBys;
        this.allPkIds = allPkIds;
    }

    @Override
    public List<List<Object>> getValue() {
        // Lists.partition returns consecutive views of allPkIds, so the key list must not change
        // while the batches are in use.
        return Lists.partition(allPkIds,batchSize);
    }

    @Override
    public List<Object> executor(List<Object> batchList) {
        // Returns a list holding one string with every CSV line of the batch, or an empty list
        // when the batch is null or empty.
        List<Object> rowList = new ArrayList<>();
        if(ObjectUtils.isNotEmpty(batchList)){
            Map<String, String> dateFormatMap = kjGroupCsvEnum.getDateFormatMap();
            QFilter idQ = new QFilter("id", "in",batchList);
            long queryTime = System.currentTimeMillis();
            DynamicObjectCollection collection = QueryServiceHelper.query(entityName, kjGroupCsvEnum.getFields(), new QFilter[]{idQ},orderBys);
            LOG.info("单批查询耗时：" + (System.currentTimeMillis() - queryTime) + "ms");
            // Columns come from the query result's own type, so each line has one cell per
            // returned property, in that order.
            DataEntityPropertyCollection properties = collection.getDynamicObjectType().getProperties();
            long convertTime = System.currentTimeMillis();
            StringBuilder content = new StringBuilder();
            collection.stream().forEach(row -> {
                String[] line = new String[properties.size()];
                for (int i = 0; i < properties.size(); i++) {
                    String field = properties.get(i).getName();
                    line[i] = row.getString(field);
                    // A cell is date-formatted only when a format map exists, the column's Java
                    // type is Timestamp or Date, and the map has a non-empty pattern for that
                    // field name; otherwise the cell keeps the text from row.getString.
                    boolean isDateFormat = ObjectUtils.isNotEmpty(dateFormatMap) && (StringUtil.equalsIgnoreCase(properties.get(i).getPropertyType().getName(), "java.sql.Timestamp")
                            || StringUtil.equalsIgnoreCase(properties.get(i).getPropertyType().getName(), "java.util.Date")) && ObjectUtils.isNotEmpty(dateFormatMap.get(field));
                    if (isDateFormat) {
                        // Null dates become an empty cell instead of being passed to the
                        // formatter.
                        line[i] = ObjectUtils.isEmpty(row.get(field)) ? "" : DateUtils.format(row.getDate(field), dateFormatMap.get(field));
                    }
                }
                ExportUtil.writeNext(line, true, content);
            });
            rowList.add(content.toString());
            content.setLength(0);
            LOG.info("单批转换耗时：" + (System.currentTimeMillis() - convertTime) + "ms");
        }
        return rowList;
    }
}
