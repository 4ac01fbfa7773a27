/*
 * Restricts and checks batch import for the account-set form. The import dialog offers only seven
 * fields as replacement keys. Before rows are saved, any import that updates existing data is
 * rejected unless its chosen key fields include both zt_dm and nd_dm. A rejected import returns a
 * failed ApiResult with a localized message instead of passing the rows to the parent save.
 */
package kd.taxc.tcvvt.formplugin.accountset;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 账套维护 数据导入校验插件
 */
public class KeyFieldsCheckPlugin extends BatchImportPlugin {
    /**
     * 引入类型
     */
    private static final String BOS_IMPORT = "bos-import";

    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        // Keeps only the combo items whose value matches, ignoring case, one of org, nd_dm, zt_dm,
        // ztmc, taxorg, nsrsbh or jt_dm. The parent list's order is kept and every other field is
        // dropped.
        return super.getOverrideFieldsConfig().stream().filter(comboItem -> {
            return "org".equalsIgnoreCase(comboItem.getValue()) || "nd_dm".equalsIgnoreCase(comboItem.getValue()) || "zt_dm".equalsIgnoreCase(comboItem.getValue()) || "ztmc".equalsIgnoreCase(comboItem.getValue()) || "taxorg".equalsIgnoreCase(comboItem.getValue()) || "nsrsbh".equalsIgnoreCase(comboItem.getValue()) || "jt_dm".equalsIgnoreCase(comboItem.getValue());
        }).collect(Collectors.toList());
    }

    @Override
    protected ApiResult save(List<ImportBillData> datas, ImportLogger importlogs) {
        Map<String, Object> option = this.ctx.getOption();
        // Every import type other than "new" is checked. Both importtype and KeyFields are
        // expected to be present, because toString is called on them directly.
        if (!"new".equals(option.get("importtype").toString())) {
            String keyFields = option.get("KeyFields").toString();
            // This is a substring test on the KeyFields text. For example, "zt_dm,nd_dm,org"
            // passes, while "zt_dm" alone fails.
            boolean selectFields = keyFields.contains("zt_dm") && keyFields.contains("nd_dm");
            if (!selectFields) {
                return mockResult(ResManager.loadKDString("“更新已有数据”、“更新已有数据并添加新数据”时，“数据替换规则”的唯一值下拉选项中“账套代码”、“年度代码”为必选项。", "KeyFieldsCheckPlugin_0", "taxc-tcvvt", new Object[0]));
            }
        }
        return super.save(datas, importlogs);
    }

    /**
     * Builds a failed ApiResult with only the message and success=false set. The import stops with
     * that explanation.
     */
    private ApiResult mockResult(String resultData) {
        ApiResult result = new ApiResult();
        result.setMessage(resultData);
        result.setSuccess(false);
        return result;
    }
}
