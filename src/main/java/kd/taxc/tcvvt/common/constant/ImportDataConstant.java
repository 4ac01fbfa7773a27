/*
 * Fixed lookup data for imports: entity#flag#field keys for declaration and finance main records,
 * arrays of declaration and financial report types, and two maps. One map goes from import
 * category to declaration types, the other from declaration type to allowed periods. Both maps are
 * filled once in the static initializer when the class loads, so they are complete before any
 * getter returns them. The maps chain, since values of IMPORT_TYPE_MAP serve as keys of
 * PERIOD_TYPE_MAP, though not every value has an entry.
 */
package kd.taxc.tcvvt.common.constant;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 数据导入常量符号类
 *
 */
public class ImportDataConstant {
	/**
	 *
	 * 实体名#选择标识#字段名
	 */
	public static final String HLW_DECLARE_NSRMC = "tcvat_nsrxx#1#nsrmc";

	/**
	 * Each declaration key shares entity tcvat_nsrxx, the same as DeclareConstant.ENTITY_MAIN, and
	 * flag 1; the keys differ only in the field part.
	 */
	public static final String HLW_DECLARE_TAXAUTHORITY = "tcvat_nsrxx#1#taxauthority";

	public static final String HLW_DECLARE_NSRSBH = "tcvat_nsrxx#1#nsrsbh";

	public static final String HLW_DECLARE_SKSSQQ = "tcvat_nsrxx#1#skssqq";

	public static final String HLW_DECLARE_SKSSQZ = "tcvat_nsrxx#1#skssqz";

	public static final String HLW_DECLARE_ORG = "tcvat_nsrxx#1#org";


	/**
	 * Finance keys use entity tdm_finance_main with the same flag 1.
	 */
	public static final String HLW_FINANCE_ORG = "tdm_finance_main#1#org";

	public static final String HLW_FINANCE_PERIOD = "tdm_finance_main#1#peirod";

	public static final String HLW_FINANCE_SKSSQQ = "tdm_finance_main#1#skssqq";

	public static final String HLW_FINANCE_SKSSQZ = "tdm_finance_main#1#skssqz";

	/**
	 * Holds 19 codes. Only zzsybnsr_ybhz among them has no PERIOD_TYPE_MAP entry, so looking it up
	 * returns null.
	 */
	private static final String[] DECLARE_TYPES = {"zzsybnsr_ybhz","zzsybnsr","zzsxgmnsr","fjsf",
			"zzsybnsr_zjg","zzsybnsr_fzjg",
			"qysdsyb","qysdsjb","qysdsnb","qysdsnb_fzjg",
			"qysds_hdzs_yb", "qysds_hdzs_jb", "qysds_hdzs_nb", "yhs", "fcscztdsys","xfs", "xfsjypf", "szys_a", "szys_b"};

    private static final String[] FINANCIAL_TYPES = {"lrb", "zcfzb", "xjllb","syzqybdb", "hblrb", "hbzcfzb", "hbxjllb", "hbsyzqybdb"};


    /**
     * LinkedHashMap keeps insertion order, so iteration yields zzs, qysdsjb, qysdsnb, yhs,
     * fcscztdsys, fcs, xfs, fjsf, tcwat.
     */
    private static final Map<String, String[]> IMPORT_TYPE_MAP = new LinkedHashMap<String, String[]>();

    private static final Map<String, String[]> PERIOD_TYPE_MAP = new LinkedHashMap<String, String[]>();
    
    static {
        IMPORT_TYPE_MAP.put("zzs", new String[]{"zzsybnsr","zzsxgmnsr","fjsf","zzsybnsr_zjg","zzsybnsr_fzjg", "zzsybnsr_ybhz"});

        IMPORT_TYPE_MAP.put("qysdsjb", new String[]{"qysdsjb", "qysds_hdzs_jb"});
        IMPORT_TYPE_MAP.put("qysdsnb", new String[]{"qysdsnb","qysdsnb_fzjg", "qysds_hdzs_nb"});
        IMPORT_TYPE_MAP.put("yhs", new String[]{"yhs"});
        IMPORT_TYPE_MAP.put("fcscztdsys", new String[]{"fcscztdsys"});
        // fcs and fcscztdsys map to the same single type, so both category keys resolve to the
        // same result.
        IMPORT_TYPE_MAP.put("fcs", new String[]{"fcscztdsys"});
        // Of these nine types only xfs, xfsjypf and fjsf have period entries; looking up any of
        // the others returns null.
        IMPORT_TYPE_MAP.put("xfs", new String[]{"xfs","xfsjypf","xfscpy","xfsdc","xfstl","xfsxqc","xfsjl","xfsqt", "fjsf"});
        // fjsf is both a category here and a type inside the zzs and xfs arrays. As a category it
        // expands to tcept, tcvvt, yys and tcrt, each with its own period entry.
        IMPORT_TYPE_MAP.put("fjsf", new String[]{"tcept", "tcvvt", "yys", "tcrt"});
        IMPORT_TYPE_MAP.put("tcwat", new String[]{"szys_a", "szys_b"});


        PERIOD_TYPE_MAP.put("zzsybnsr", new String[]{"month","season"});
        PERIOD_TYPE_MAP.put("zzsybnsr_zjg", new String[]{"month"});
        PERIOD_TYPE_MAP.put("zzsybnsr_fzjg", new String[]{"month"});
        PERIOD_TYPE_MAP.put("zzsxgmnsr", new String[]{"month","season"});
        PERIOD_TYPE_MAP.put("fjsf", new String[]{"month","season"});

        PERIOD_TYPE_MAP.put("tcept", new String[]{"year"});
        PERIOD_TYPE_MAP.put("tcvvt", new String[]{"season"});
        PERIOD_TYPE_MAP.put("yys", new String[]{"month"});
        PERIOD_TYPE_MAP.put("tcrt", new String[]{"month"});

        PERIOD_TYPE_MAP.put("qysdsyb", new String[]{"month"});
        // Period arrays keep their written order, which varies: this one lists season first, while
        // zzsybnsr lists month first. For example, category qysdsnb expands to three types that
        // all resolve to {year}.
        PERIOD_TYPE_MAP.put("qysdsjb", new String[]{"season", "month"});
        PERIOD_TYPE_MAP.put("qysdsnb", new String[]{"year"});
        PERIOD_TYPE_MAP.put("qysdsnb_fzjg", new String[]{"year"});
        PERIOD_TYPE_MAP.put("yhs", new String[]{"year", "season", "month", "halfyear"});
        PERIOD_TYPE_MAP.put("xfs", new String[]{"month","season"});
        PERIOD_TYPE_MAP.put("xfsjypf", new String[]{"month","season"});
        PERIOD_TYPE_MAP.put("fcscztdsys", new String[]{"year", "season", "month", "halfyear"});
        PERIOD_TYPE_MAP.put("qysds_hdzs_yb", new String[]{"month"});
        PERIOD_TYPE_MAP.put("qysds_hdzs_jb", new String[]{"season"});
        PERIOD_TYPE_MAP.put("qysds_hdzs_nb", new String[]{"year"});
        PERIOD_TYPE_MAP.put("szys_a",new String[]{"season", "month"});
        PERIOD_TYPE_MAP.put("szys_b",new String[]{"season", "month"});
    }

    /**
     * Returns the array itself, not a copy, so a write by one caller is seen by every later
     * caller.
     */
    public static String[] getDeclareTypes(){return DECLARE_TYPES;}

    public static String[]  getFinancialTypes(){return FINANCIAL_TYPES;}

    /**
     * Returns the live map; callers must only read it, since a put would change the data for every
     * caller.
     */
    public static Map<String, String[]> getImportTypeMap(){ return IMPORT_TYPE_MAP;}

    public static Map<String, String[]> getPeriodTypeMap(){ return PERIOD_TYPE_MAP;}
}
