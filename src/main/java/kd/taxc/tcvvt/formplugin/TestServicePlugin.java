/*
 * Bill form plugin that writes one declaration record for the form's organization and period when
 * the generate button is clicked. click maps the template number on the form to a template id and
 * type, and reads the amount, period and org. generateSbb then deletes matching records and lists
 * the template's cell keys. It groups them by table and by column tail, sorts each group by row,
 * and stores a JSON-like map giving each cell an increasing number from the amount. A private
 * method reclassifies financial-report listing rows as annual or non-annual by the months of their
 * period.
 */
package kd.taxc.tcvvt.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.Button;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.TemplateFormulaServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

public class TestServicePlugin extends AbstractBillPlugIn {

    @Override
    public void initialize() {
        super.initialize();

        System.out.println();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Only this key is handled in click; other clicked controls fall through with no action.
        this.addClickListeners("generate");
        System.out.println();
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast sits outside the try, so a non-Button source throws ClassCastException
        // unwrapped.
        Button source = (Button) evt.getSource();
        String key = source.getKey();
        try {
            if (key.equalsIgnoreCase("generate")) {
                String templateNum = (String) this.getModel().getValue("templatenum");
                // The ids are fixed, and a number matching none of the three leaves id 0 and an
                // empty type, which still flow into generateSbb. FR0005 uses its own id but the
                // FR0002 type, so generating it deletes FR0002 records for the same period and
                // org, and the reverse.
                Long templateId = 0L;
                String templateType = "";
                if ("FR0002".equalsIgnoreCase(templateNum)) {
                    templateId = 1246472639740903424L;
                    templateType = "FR0002";
                }

                if ("FR0005".equalsIgnoreCase(templateNum)) {
                    templateId = 1493333248951347200L;
                    templateType = "FR0002";
                }

                if ("FR0003".equalsIgnoreCase(templateNum)) {
                    templateId = 1253419179579540480L;
                    templateType = "FR0003";
                }

                BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
                Date skssqq = (Date) this.getModel().getValue("skssqq");
                Date skssqz = (Date) this.getModel().getValue("skssqz");
                // An empty org field gives null here and the call throws NullPointerException,
                // wrapped below like any other failure.
                Long orgId = ((DynamicObject) this.getModel().getValue("org")).getLong("id");

                //生成填报数据
                this.generateSbb(templateId, templateType, amount, skssqq, skssqz, orgId);
            }
        } catch (Exception e) {
            // Any failure inside the try, including from generateSbb, reaches the form as a
            // KDException carrying the original message.
            throw new KDException(e, new ErrorCode("", e.getMessage()));
        }
    }


    /**
     * 按所属期间把财务报表分类改为年度或非年度
     *
     */
    private void beforeExecuteSqlWithResult() {

        //取出报表本数据
        QFilter categoryFilter = new QFilter("sbbcategory", "=", "cwbb");
        // Loads only the id field first, then reloads those rows as full objects of the listing
        // type for editing and saving.
        DynamicObject[] idRows = BusinessDataServiceHelper.load("bdtaxr_taxable_listing", "id", new QFilter[]{categoryFilter});
        List<Long> ids = new ArrayList<>();
        Arrays.stream(idRows).forEach(o -> ids.add(o.getLong("id")));

        // 加载报表本聚合列表
        DynamicObject[] collection = BusinessDataServiceHelper.load(ids.toArray(),
                MetadataServiceHelper.getDataEntityType("bdtaxr_taxable_listing"));
        // With no rows the loop is skipped, yet save below still runs on the empty array.
        if(!ObjectUtils.isEmpty(collection)){
            for (DynamicObject row : collection) {
                Date skssqq = row.getDate("skssqq");
                Date skssqz = row.getDate("skssqz");
                int startMonth, endMonth;
                Calendar instance = Calendar.getInstance();
                // Calendar months are zero-based, so adding 1 gives 1 for January and 12 for
                // December; one Calendar is reused for both dates.
                instance.setTime(skssqq);
                // 1 1月
                startMonth = instance.get(Calendar.MONTH) + 1;
                instance.setTime(skssqz);
                endMonth = instance.get(Calendar.MONTH) + 1;
                // Only months are compared, not years or days: January to December counts as
                // annual, January to March gives cwbbfnd, and January of one year to December of a
                // later year still counts as annual.
                if (startMonth == 1 && endMonth == 12) {
                    // 年度
                    row.set("sbbcategory", "cwbbnd");
                } else {
                    // 非年度
                    row.set("sbbcategory", "cwbbfnd");
                }
            }
        }
        // 保存
        SaveServiceHelper.save(collection);
    }


    /**
     * Replaces rather than appends: existing bdtaxr_taxbureau_sbb rows matching the type, both
     * period bounds and the org are deleted before one new row is built and saved.
     */
    public void generateSbb(Long templateId, String templateType, BigDecimal amount, Date skssqq, Date skssqz, Long orgId) {

        QFilter typeFilter = new QFilter("type", "=", templateType);
        QFilter startFilter = new QFilter("skssqq", "=", skssqq);
        QFilter endFilter = new QFilter("skssqz", "=", skssqz);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        DeleteServiceHelper.delete("bdtaxr_taxbureau_sbb",
                new QFilter[]{typeFilter, startFilter, endFilter, orgFilter});

        //然后再插入模板填报记录
        Map<String, String> templateKeys = TemplateFormulaServiceHelper.getTemplateKeys(templateId);

        //首先按表单归组
        HashMap<String, List<String>> tableKeysMap = new HashMap<>();
        // Groups full keys by the text before the first "#"; a key without "#" groups under
        // itself.
        for (Map.Entry<String, String> entry : templateKeys.entrySet()) {
            // Keys split on "#" as table, row, column. The tail grouping needs all three parts,
            // or the index throws.
            String[] split = entry.getKey().split("#");
            String tablename = split[0];
            if (tableKeysMap.containsKey(tablename)) {
                List<String> formulakey = tableKeysMap.get(tablename);
                formulakey.add(entry.getKey());
                tableKeysMap.put(tablename, formulakey);
            } else {
                List<String> formulakey = new ArrayList<>();
                formulakey.add(entry.getKey());
                tableKeysMap.put(tablename, formulakey);
            }
        }

        //然后按尾列归组
        //tcdjf_djjczhtzcqkb#8#07
        Map<String, List<Map<String, List<String>>>> tableTailMap = new HashMap<>();
        // Regroups as table, then tail, then keys: the example key above lands under table
        // tcdjf_djjczhtzcqkb and tail 07.
        for (Map.Entry<String, List<String>> entry : tableKeysMap.entrySet()) {
            for (String s : entry.getValue()) {
                String[] split = s.split("#");
                String tablename = split[0];
                String tail = split[2];
                // Each table's list only ever holds the single map created below, so the loop
                // below touches exactly one map.
                if (tableTailMap.containsKey(tablename)) {
                    List<Map<String, List<String>>> list = tableTailMap.get(tablename);
                    for (Map<String, List<String>> stringListMap : list) {
                        if (stringListMap.containsKey(tail)) {
                            stringListMap.get(tail).add(s);
                        } else {
                            List<String> tailKeys = new ArrayList<>();
                            tailKeys.add(s);
                            stringListMap.put(tail, tailKeys);
                        }
                    }
                } else {
                    List<Map<String, List<String>>> list = new ArrayList<>();
                    Map<String, List<String>> map = new HashMap<>();
                    List<String> tailKeys = new ArrayList<>();
                    tailKeys.add(s);
                    map.put(tail, tailKeys);
                    list.add(map);
                    tableTailMap.put(tablename, list);
                }
            }
        }
        //然后按行号升序排序
        for (Map.Entry<String, List<Map<String, List<String>>>> stringListEntry : tableTailMap.entrySet()) {
            for (Map<String, List<String>> stringListMap : stringListEntry.getValue()) {
                for (Map.Entry<String, List<String>> listEntry : stringListMap.entrySet()) {
                    List<String> value = listEntry.getValue();
                    // Sorts by the middle part as an integer, so row 10 follows row 8 rather than
                    // text order; a non-numeric row throws NumberFormatException, which click
                    // wraps when called from there.
                    value.sort((a, b) -> {
                        String[] outsplit = a.split("#");
                        String[] innerstr = b.split("#");
                        int i = Integer.parseInt(outsplit[1]);
                        int j = Integer.parseInt(innerstr[1]);
                        return i < j ? -1 : 1;
                    });
                }
            }
        }

        // Each cell gets amount plus its position in output order: with amount 100, the first cell
        // is "101" and the second "102". Output order follows HashMap iteration, so which cell
        // gets which number is not fixed. A null amount throws below.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        BigDecimal bigDecimal = amount;
        for (Map.Entry<String, List<Map<String, List<String>>>> stringListEntry : tableTailMap.entrySet()) {
            for (Map<String, List<String>> stringListMap : stringListEntry.getValue()) {
                for (Map.Entry<String, List<String>> listEntry : stringListMap.entrySet()) {
                    for (String s : listEntry.getValue()) {
                        stringBuilder.append("\"");
                        stringBuilder.append(s);
                        stringBuilder.append("\"");
                        stringBuilder.append(":");
                        stringBuilder.append("\"");
                        bigDecimal = bigDecimal.add(new BigDecimal("1"));
                        stringBuilder.append(bigDecimal.toString());
                        stringBuilder.append("\"");
                        stringBuilder.append(",");
                    }
                }
            }
        }
        // Every cell entry ends with a comma, so this final template-id entry closes the object
        // without a trailing comma; with no template keys it is the only entry.
        stringBuilder.append("\"");
        stringBuilder.append("tcvat_nsrxx#1#id");
        stringBuilder.append("\"");
        stringBuilder.append(":");
        stringBuilder.append("\"");
        stringBuilder.append(templateId.toString());
        stringBuilder.append("\"");
        stringBuilder.append("}");

        String declareData = stringBuilder.toString();

        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bdtaxr_taxbureau_sbb");
        // The key is assigned before saving so the new object carries its id into save.
        ORM.create().setPrimaryKey(dynamicObject);
        dynamicObject.set("billstatus", "C");
        dynamicObject.set("type", templateType);
        dynamicObject.set("skssqq", skssqq);
        dynamicObject.set("skssqz", skssqz);
        dynamicObject.set("org", orgId);
        dynamicObject.set("declaredata_tag", declareData);
        dynamicObject.set("declaredatatype", "0");

        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        // The notification follows the save, so it shows only if save returned without throwing.
        this.getView().showSuccessNotification("success");
    }
}
