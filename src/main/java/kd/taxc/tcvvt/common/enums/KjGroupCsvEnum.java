/*
 * Describes four exports. Each one pairs a file-name prefix with an entity, a field-selection
 * string that renames columns with aliases, a map from field to date pattern, and a localized
 * label. Callers pick a constant directly or resolve one from an entity name through
 * getEnumByEntityName, then read its parts through the getters.
 */
package kd.taxc.tcvvt.common.enums;

import java.util.HashMap;
import java.util.Map;

public enum KjGroupCsvEnum {

    kj_ztjk("kj_ztjk_",
            "tcvvt_clique_accountset",
            "ZT_DM,ZTMC,NSRSBH,ND_DM,JT_DM.number JT_DM",
            new HashMap<String, String>() {{
                put("createtime", "yyyy-MM");
            }},
            new MultiLangEnumBridge("账套表", "KjGroupCsvEnum_0", "taxc-tcvvt")
    ),
    kj_kmjk("kj_kmjk_",
            "tcvvt_clique_account",
            "ND_DM,number KM_DM,name KMMC,KMLX,KMFX,parent.number FJKM_DM",
            new HashMap<String, String>() {},
            new MultiLangEnumBridge("科目表", "KjGroupCsvEnum_2", "taxc-tcvvt")
    ),
    /**
     * The KJQJ case expression drops the leading zero from periods '01' to '09', so '03' comes out
     * as '3', while other values such as '12' pass through unchanged.
     */
    kj_yejk("kj_yejk_",
            "tcvvt_clique_qcye",
            "nd_dm ND_DM,case when kjqj='01' then '1' when  kjqj='02' then '2' when  kjqj='03' then '3'" +
                    "when  kjqj='04' then '4' when  kjqj='05' then '5' when  kjqj='06' then '6' when  kjqj='07' then '7' when  kjqj='08' then '8' " +
                    "when  kjqj='09' then '9' else kjqj end KJQJ,kmdm.number KM_DM,qcjfye QCJFYE,qcdfye QCDFYE",
            new HashMap<String, String>() {},
            new MultiLangEnumBridge("期初余额表", "KjGroupCsvEnum_3", "taxc-tcvvt")
    ),
    /**
     * Uses the same period normalization as kj_yejk and formats PZ_RQ as yyyyMMdd, so a voucher
     * date becomes eight digits with no separators.
     */
    kj_pzjk("kj_pzjk_",
            "tcvvt_voucher",
            "ND_DM,case when kjqj='01' then '1' when  kjqj='02' then '2' when  kjqj='03' then '3' when  kjqj='04' then '4' when " +
                    " kjqj='05' then '5' when  kjqj='06' then '6' when  kjqj='07' then '7' when  kjqj='08' then '8' when  kjqj='09' then '9' else kjqj end KJQJ,PZZ,PZH,FLH,PZ_RQ," +
                    "FLZY,kmdm.number KM_DM,JFJE,DFJE,WBBZ,WBJFJE," +
                    "WBDFJE,SHR,ZDR,JZR,CN,FJS",
            new HashMap<String, String>() {
                {
                    put("PZ_RQ", "yyyyMMdd");
                }
            },
            new MultiLangEnumBridge("凭证表", "KjGroupCsvEnum_4", "taxc-tcvvt")
    ),
    ;

    private String fileName;

    private String entityName;

    private String fields;

    /**
     * Keys are field names and values are date patterns; the empty maps of kj_kmjk and kj_yejk
     * declare no patterns.
     */
    private Map<String, String> dateFormatMap;

    private MultiLangEnumBridge multiLangEnumBridge;

    KjGroupCsvEnum(String fileName, String entityName, String fields, Map<String, String> dateFormatMap, MultiLangEnumBridge multiLangEnumBridge) {
        this.fileName = fileName;
        this.entityName = entityName;
        this.fields = fields;
        this.dateFormatMap = dateFormatMap;
        this.multiLangEnumBridge = multiLangEnumBridge;
    }

    public String getFileName() {
        return fileName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getFields() {
        return fields;
    }

    public Map<String, String> getDateFormatMap() {
        return dateFormatMap;
    }

    /**
     * Scans the constants in declaration order and returns the first whose entity name equals the
     * argument, or null when none does, which includes a null argument.
     */
    public static KjGroupCsvEnum getEnumByEntityName(String entityName) {
        for (KjGroupCsvEnum value : KjGroupCsvEnum.values()) {
            if (value.getEntityName().equals(entityName)) {
                return value;
            }
        }
        return null;
    }
}
