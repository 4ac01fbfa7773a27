/*
 * Limits the key fields offered in a batch import of voucher data to a fixed set of six. For
 * update-style imports, it refuses to save unless all six are chosen as the unique keys for
 * matching rows. The same field list drives both the replacement-rule options shown and, as
 * literal names, the check in save.
 */
package kd.taxc.tcvvt.formplugin.qhjt;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

public class VoucherFieldsCheckPlugin extends BatchImportPlugin {

    /**
     * The order of this list is the order the key options appear in. The names are matched
     * case-insensitively against the combo item values supplied by the base class.
     */
    private static ArrayList<String> fields = Lists.newArrayList("org", "nd_dm", "kjqj", "pzz", "pzh", "flh");

    // 校验固定为6项

    @Override
    public List<ComboItem> getOverrideFieldsConfig() {

        List<ComboItem> comboItems = super.getOverrideFieldsConfig();

        // Each name maps to the first combo item with an equal value. Names with no matching item
        // become null and are dropped, so the result can hold fewer than six items but never items
        // outside this list.
        return fields.stream().map(m -> comboItems.stream()
                        .filter(comboItem -> m.equalsIgnoreCase(comboItem.getValue())).findFirst().orElse(null))
                .filter(Objects::nonNull).collect(Collectors.toList());
    }


    @Override
    protected ApiResult save(List<ImportBillData> datas, ImportLogger importlogs) {
        Map<String, Object> option = ctx.getOption();
        // 更新已有数据 时校验
        if (!"new".equals(option.get("importtype").toString())) {
            String keyFields = option.get("KeyFields").toString();
            // KeyFields is tested as one string with substring checks, so the six names only need
            // to appear somewhere in it, in any order.
            boolean selectFields = keyFields.contains("org") && keyFields.contains("nd_dm") && keyFields.contains(
                    "kjqj") && keyFields.contains("pzz") && keyFields.contains("pzh") && keyFields.contains("flh");
            if (!selectFields) {
                // Returning here skips super.save, so none of the rows in datas are written.
                return mockResult(ResManager.loadKDString(
                        "“更新已有数据”、“更新已有数据并添加新数据”时，“数据替换规则”的唯一值下拉选项中“核算组织”、“年度代码”、“会计期间”、“凭证字”、“凭证号”、“分录号”为必选项。",
                        "VoucherFieldsCheckPlugin_0",
                        "taxc-tcvvt", new Object[]{}));
            }
        }
        return super.save(datas, importlogs);
    }

    /**
     * Builds a failed result that carries only a message, in the shape the import framework
     * expects from save.
     */
    private ApiResult mockResult(String resultData) {
        ApiResult result = new ApiResult();
        result.setMessage(resultData);
        result.setSuccess(false);
        return result;
    }
}
