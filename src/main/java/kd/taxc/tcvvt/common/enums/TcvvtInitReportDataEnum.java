/*
 * Maps a template number to the finance entities whose data seeds bureau entities, pairing each
 * source entity name with its target. It also keeps a list of table names marked as not needing a
 * save. FR0002 and FR0005 carry the same four pairs and FR0003 has three. All three templates list
 * tcvat_nsrxx as their only such table.
 */
package kd.taxc.tcvvt.common.enums;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum TcvvtInitReportDataEnum {


    /**
     * 模板 FR0002：财务报表到税局报表的数据初始化映射
     */
    FR0002("FR0002",
            new HashMap<String, String>() {{
                put("tcvvt_finance_zcfzbxzzybq", "tcvvt_bureau_zcfzbxzzybq");// 资产负债表
                put("tcvvt_finance_lrbyzzxsr", "tcvvt_bureau_lrbyzzxsr");// 利润表
                put("tcvvt_finance_xjllbzxkjzz", "tcvvt_bureau_xjllbzxkjzz");// 现金流量表
                put("tcvvt_finance_syzqybdbyzx", "tcvvt_bureau_syzqybdbyzx");// 所有者权益变动表
            }},
            Collections.singletonList("tcvat_nsrxx")),


    /**
     * 模板 FR0003：财务报表到税局报表的数据初始化映射
     */
    FR0003("FR0003",
            new HashMap<String, String>() {{
                put("tcvvt_finance_zcfzbxqykj", "tcvvt_bureau_zcfzbxqykj");// 资产负债表
                put("tcvvt_finance_lrbxqyyj", "tcvvt_bureau_lrbxqyyj");// 利润表
                put("tcvvt_finance_xjllbyjxqy", "tcvvt_bureau_xjllbyjxqy");// 现金流量表
            }},
            Collections.singletonList("tcvat_nsrxx")),


    /**
     * 模板 FR0005：财务报表到税局报表的数据初始化映射
     */
    FR0005("FR0005",
            new HashMap<String, String>() {{
                put("tcvvt_finance_zcfzbxzzybq", "tcvvt_bureau_zcfzbxzzybq");// 资产负债表
                put("tcvvt_finance_lrbyzzxsr", "tcvvt_bureau_lrbyzzxsr");// 利润表
                put("tcvvt_finance_xjllbzxkjzz", "tcvvt_bureau_xjllbzxkjzz");// 现金流量表
                put("tcvvt_finance_syzqybdbyzx", "tcvvt_bureau_syzqybdbyzx");// 所有者权益变动表
            }},
            Collections.singletonList("tcvat_nsrxx"));


    private String templateNum;

    /**
     * Keys are source entity names and values are target names. The map is a mutable HashMap
     * subclass shared through the getter, so any change a caller makes is seen by every later
     * caller.
     */
    private Map<String, String> sourceTableNamesToTargetTableNamesMap;

    /**
     * Built with Collections.singletonList, so the list is immutable and adding to it throws
     * UnsupportedOperationException.
     */
    private List<String> dontNeedSaveTableNames;

    public String getTemplateNum() {
        return templateNum;
    }

    public Map<String, String> getSourceTableNamesToTargetTableNamesMap() {
        return sourceTableNamesToTargetTableNamesMap;
    }

    public List<String> getDontNeedSaveTableNames() {
        return dontNeedSaveTableNames;
    }


    TcvvtInitReportDataEnum(String templateNum,
                            Map<String, String> sourceTableNamesToTargetTableNamesMap,
                            List<String> dontNeedSaveTableNames) {
        this.templateNum = templateNum;
        this.sourceTableNamesToTargetTableNamesMap = sourceTableNamesToTargetTableNamesMap;
        this.dontNeedSaveTableNames = dontNeedSaveTableNames;
    }
}
