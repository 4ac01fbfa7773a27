/*
 * Declares the string codes that identify declaration and financial-report templates, and fills
 * four lookup tables from them in one static initializer. MAP and NSRTYPEMAP both turn a code into
 * a display label fetched through ResManager.loadKDString, but they cover different sets of codes
 * and sometimes give the same code different text. FINANCE_MAP turns a financial-statement code
 * into an entity name, and TYPE_MAP turns a group key into the array of codes filed under it. All
 * four are LinkedHashMap, so iteration follows the order of the put calls. The static block runs
 * once, at class initialization, before any getter can return.
 */
package kd.taxc.tcvvt.common.constant;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * To add a template, declare its code here and put it, at the wanted position, into each map that
 * should know it; Map.get returns null for any code a map was never given.
 */
public class TemplateTypeConstant {
    /*************纳税申报表模板 开始*********************/
    public static final String ZZSYBNSR = "zzsybnsr";//一般纳税人
    /**
     * Labelled through TemplateTypeConstant_1 in MAP but TemplateTypeConstant_54 in NSRTYPEMAP,
     * and filed in the "zzs" group of TYPE_MAP.
     */
    public static final String DRAFT_ZZSYBNSR = "draft_zzsybnsr";//一般纳税人底稿
    /**
     * Labelled through TemplateTypeConstant_2 in MAP and TemplateTypeConstant_55 in NSRTYPEMAP;
     * member of the "zzs" group.
     */
    public static final String DRAFT_ZZSXGMNSR = "draft_zzsxgmnsr";//小规模纳税人底稿
    /**
     * Labelled through TemplateTypeConstant_49 in MAP and TemplateTypeConstant_56 in NSRTYPEMAP;
     * member of the "zzs" group.
     */
    public static final String DRAFT_ZZSYBNSR_YBHZ = "draft_zzsybnsr_ybhz";// 一般纳税人汇总底稿
    /**
     * Both label maps use the same resource key, TemplateTypeConstant_3, so the code shows the
     * same text in each.
     */
    public static final String ZZSYBNSR_ZJG = "zzsybnsr_zjg";//一般纳税人_一般纳税人总机构
    /**
     * MAP labels it through TemplateTypeConstant_4 and NSRTYPEMAP through TemplateTypeConstant_57,
     * so the text depends on which map a caller reads.
     */
    public static final String ZZSYBNSR_YBHZ = "zzsybnsr_ybhz";//一般纳税人_汇总纳税一般纳税人
    public static final String ZZSYBNSR_YBFZ = "zzsybnsr_ybfz";//一般纳税人_汇总纳税一般纳税人
    /**
     * Both label maps use TemplateTypeConstant_5.
     */
    public static final String ZZSYBNSR_FZJG = "zzsybnsr_fzjg";//一般纳税人_分支机构
    public static final String ZZSXGMNSR = "zzsxgmnsr";//小规模纳税人
    /**
     * Both label maps use TemplateTypeConstant_7; member of the "zzs" group.
     */
    public static final String ZZSXGMNSRJIDU = "zzsxgmnsrjidu";//小规模纳税人季度
    /**
     * Present in MAP and the "zzs" group but absent from NSRTYPEMAP, so getNsrtypemap().get with
     * this code returns null.
     */
    public static final String ZZSACCOUNT = "zzsaccount";//增值税纳税申报季度台账
    /**
     * Like the quarterly ledger code: in MAP and the "zzs" group, with no NSRTYPEMAP entry.
     */
    public static final String ZZSACCOUNTMONTH = "zzsaccountmonth";//增值税纳税申报月度台账
    /**
     * In MAP and the "zzs" group only; NSRTYPEMAP has no entry for it.
     */
    public static final String ZZSYJSKB = "zzsyjskb";//增值税预缴税款表
    /**
     * Only MAP knows this code; it is neither in NSRTYPEMAP nor in the "qysds" group.
     */
    public static final String QYSDS_HDZS_YB = "qysds_hdzs_yb";//核定征收月报
    /**
     * Labelled through TemplateTypeConstant_12 in MAP and TemplateTypeConstant_61 in NSRTYPEMAP;
     * member of the "qysds" group.
     */
    public static final String QYSDS_HDZS_JB = "qysds_hdzs_jb";//核定征收季报
    /**
     * Labelled through TemplateTypeConstant_13 in MAP and TemplateTypeConstant_62 in NSRTYPEMAP;
     * member of the "qysds" group.
     */
    public static final String QYSDS_HDZS_NB = "qysds_hdzs_nb";//核定征收年报
    /**
     * Appears only in MAP; the "qysds" group skips it.
     */
    public static final String QYSDSYB = "qysdsyb";//企业所得税月报
    /**
     * MAP labels it through TemplateTypeConstant_9, while NSRTYPEMAP gives it
     * TemplateTypeConstant_58 and hands TemplateTypeConstant_9 to DRAFT_QYSDSJB instead.
     */
    public static final String QYSDSJB = "qysdsjb";//企业所得税季报
    /**
     * Has an entry only in NSRTYPEMAP, where it reuses TemplateTypeConstant_9; no TYPE_MAP group
     * lists it.
     */
    public static final String DRAFT_QYSDSJB = "draft_qysdsjb";//季报底稿
    /**
     * MAP uses TemplateTypeConstant_10 and NSRTYPEMAP uses TemplateTypeConstant_59; DRAFT_QYSDSNB
     * reuses TemplateTypeConstant_10 in NSRTYPEMAP.
     */
    public static final String QYSDSNB = "qysdsnb";//企业所得税年报
    /**
     * Known only to NSRTYPEMAP, through TemplateTypeConstant_10.
     */
    public static final String DRAFT_QYSDSNB = "draft_qysdsnb";//年报底稿
    /**
     * Labelled through TemplateTypeConstant_14 in MAP and TemplateTypeConstant_60 in NSRTYPEMAP.
     */
    public static final String QYSDSNB_FZJG = "qysdsnb_fzjg";//企业所得税年报_分支机构
    /**
     * In MAP and the "qysds" group, with no NSRTYPEMAP entry.
     */
    public static final String QYSDSNB_DG = "qysdsnb_dg";//企业所得税年报底稿
    //附加税费
    public static final String FJSF = "fjsf";
    //消费税
    public static final String XFS = "xfs"; //烟类消费税
    /**
     * Shares resource key TemplateTypeConstant_31 with XFS in both label maps, so the two codes
     * always show identical text; the XFS group in TYPE_MAP lists XFS but not this code.
     */
    public static final String DRAFT_XFS = "draft_xfs"; //烟类消费税
    public static final String XFSJYPF = "xfsjypf"; //消费税卷烟批发
    /**
     * Shares TemplateTypeConstant_32 with XFSJYPF in both label maps and is not a member of any
     * TYPE_MAP group.
     */
    public static final String DRAFT_XFSJYPF = "draft_xfsjypf"; //消费税卷烟批发
    public static final String XFSJL = "xfsjl";
    public static final String XFSCPY = "xfscpy";
    public static final String XFSXQC = "xfsxqc";
    public static final String XFSDC = "xfsdc";
    public static final String XFSTL = "xfstl";
    public static final String XFSQT = "xfsqt"; //消费税其他
    //环保税
    public static final String TCEPT = "tcept";
    //车船税
    public static final String TCVVT = "tcvvt";
    //烟叶税
    public static final String YYS = "yys";
    //资源税
    public static final String TCRT = "tcrt";
    //印花税
    public static final String YHS = "yhs";
    /**
     * Has an entry only in NSRTYPEMAP, sharing TemplateTypeConstant_21 with YHS; the "yhs" group
     * lists YHS alone.
     */
    public static final String DRAFT_YHS = "draft_yhs";
    //房产税
    public static final String FCS = "fcs";
    //房产税从价计征
    public static final String FCS_PRICE = "fcsprice";
    //房产税从租计征
    public static final String FCS_HIRE = "fcshire";
    //城镇土地使用税
    public static final String CZTDSYS = "cztdsys";
    //房产税和城镇土地使用税
    public static final String FCSCZTDSYS = "fcscztdsys";
    /*************纳税申报表模板 结束*********************/
    //
    /***************财务报表模板 开始*******************/
    //财务报表
    private static final String CWBB = "cwbb";
    //企业所得税需要提交财务报表时的具体科目
    private static final String CWBS = "cwbs";
    //千户报表
    /*****包含具体的科目*****/
    public static final String QHJTBS = "qhjtbs";
    //重点稅源报送
    private static final String ZDSYBS = "zdsybs";
    /********报表中的都为具体的报表	开始******/
    //现金流量表
    public static final String XJLLB = "xjllb";
    //资产负债表
    public static final String ZCFZB = "zcfzb";
    //利润表
    public static final String LRB = "lrb";
    //所有者权益变动表
    public static final String SYZQYBDB = "syzqybdb";
    //合并现金流量表
    public static final String HBXJLLB = "hbxjllb";
    //合并资产负债表
    public static final String HBZCFZB = "hbzcfzb";
    //合并利润表
    public static final String HBLRB = "hblrb";
    //合并所有者权益变动表
    public static final String HBSYZQYBDB = "hbsyzqybdb";
    /***********千户报表	开始**************/
    //千户报表个别
    public static final String QHJTBS_GBCW = "gbcw";

    //千户报表合并
    public static final String QHJTBS_HBCW = "hbcw";

    //千户报表名册信息表
    public static final String QHJTBS_MCXXB = "mcxxb";
    /*******重点税源企业	开始*************/
    public static final String ZDSYBS_QYXXB = "zdsybsqyxxb";
    /******报表中的科目信息	开始*********/
    //一般企业_未执行
    public static final String FR0001 = "FR0001";
    //一般企业_已执行
    public static final String FR0002 = "FR0002";
    //小企业会计准则
    public static final String FR0003 = "FR0003";
    //企业会计制度
    public static final String FR0004 = "FR0004";
    //一般企业_已执行（山西省）（北京市）（贵州省）（广西壮族自治区）（湖北省）（河南省）（陕西省）
    public static final String FR0005 = "FR0005";
    //金融企业会计准则
    public static final String FR0011 = "FR0011";
    public static final String FR0006 = "FR0006";
    public static final String FR0007 = "FR0007";
    public static final String FR0008 = "FR0008";
    public static final String FR0009 = "FR0009";
    public static final String FR0010 = "FR0010";
    /***************财务报表科目模板 结束*******************/

    /***************资源税新增_start*******************/
    //财产行为税
    public static final String CCXWS = "ccxws";
    //水资源税
    public static final String TCWAT = "tcwat";
    //水资源税A
    public static final String TCWAT_DECLARE_A = "szys_a";
    //水资源税B
    public static final String TCWAT_DECLARE_B = "szys_b";
    /***************资源税新增_end*******************/

    private static final Map<String, String> MAP = new LinkedHashMap<>();//申报表类型

    /**
     * Keys are exactly the eight statement codes of the "cwbb" group; values are entity names
     * stored as plain strings, not localized labels.
     */
    private static final Map<String, String> FINANCE_MAP = new LinkedHashMap<>();//财报类型

    /**
     * Label table that overlaps MAP without matching it: some codes exist in only one of the two,
     * and several shared codes use different resource keys.
     */
    private static final Map<String, String> NSRTYPEMAP = new LinkedHashMap<>();//目录类型

    /**
     * Values are arrays held by reference, so a caller that writes into a returned array changes
     * the group for every later reader.
     */
    private static final Map<String, String[]> TYPE_MAP = new LinkedHashMap<>();//目录下的报表

    static {
        // Arguments are the default text, the resource key and the project name; the returned
        // string is stored, so later lookups return it without calling ResManager again.
        MAP.put(ZZSYBNSR, ResManager.loadKDString("一般纳税人增值税及附加税费", "TemplateTypeConstant_0", "taxc-tcvvt", new Object[0]));
        MAP.put(DRAFT_ZZSYBNSR, ResManager.loadKDString("一般纳税人增值税底稿", "TemplateTypeConstant_1", "taxc-tcvvt", new Object[0]));
        MAP.put(DRAFT_ZZSXGMNSR, ResManager.loadKDString("小规模纳税人增值税底稿", "TemplateTypeConstant_2", "taxc-tcvvt", new Object[0]));
        MAP.put(ZZSYBNSR_ZJG, ResManager.loadKDString("一般纳税人总机构汇总申报", "TemplateTypeConstant_3", "taxc-tcvvt", new Object[0]));
        MAP.put(ZZSYBNSR_YBHZ, ResManager.loadKDString("一般纳税人总机构一般企业汇总申报", "TemplateTypeConstant_4", "taxc-tcvvt", new Object[0]));
        MAP.put(ZZSYBNSR_FZJG, ResManager.loadKDString("一般纳税人分支机构汇总申报", "TemplateTypeConstant_5", "taxc-tcvvt", new Object[0]));
        MAP.put(ZZSXGMNSR, ResManager.loadKDString("小规模增值税及附加税费", "TemplateTypeConstant_6", "taxc-tcvvt", new Object[0]));
        MAP.put(ZZSXGMNSRJIDU, ResManager.loadKDString("小规模增值税季度", "TemplateTypeConstant_7", "taxc-tcvvt", new Object[0]));
        MAP.put(QYSDSYB, ResManager.loadKDString("企业所得税月报", "TemplateTypeConstant_8", "taxc-tcvvt", new Object[0]));
        MAP.put(QYSDSJB, ResManager.loadKDString("企业所得税预缴", "TemplateTypeConstant_9", "taxc-tcvvt", new Object[0]));
        MAP.put(QYSDSNB, ResManager.loadKDString("企业所得税年报", "TemplateTypeConstant_10", "taxc-tcvvt", new Object[0]));
        MAP.put(QYSDS_HDZS_YB, ResManager.loadKDString("核定所得税月报", "TemplateTypeConstant_11", "taxc-tcvvt", new Object[0]));
        MAP.put(QYSDS_HDZS_JB, ResManager.loadKDString("核定所得税预缴", "TemplateTypeConstant_12", "taxc-tcvvt", new Object[0]));
        MAP.put(QYSDS_HDZS_NB, ResManager.loadKDString("核定所得税年报", "TemplateTypeConstant_13", "taxc-tcvvt", new Object[0]));
        MAP.put(QYSDSNB_FZJG, ResManager.loadKDString("分支机构企业所得税年报", "TemplateTypeConstant_14", "taxc-tcvvt", new Object[0]));
        MAP.put(QYSDSNB_DG, ResManager.loadKDString("企业所得税年报底稿", "TemplateTypeConstant_15", "taxc-tcvvt", new Object[0]));
        //附加税费
        MAP.put(FJSF, ResManager.loadKDString("附加税费", "TemplateTypeConstant_16", "taxc-tcvvt", new Object[0]));
        //车船税
        MAP.put(TCVVT, ResManager.loadKDString("车船税", "TemplateTypeConstant_17", "taxc-tcvvt", new Object[0]));
        //资源税
        MAP.put(TCRT, ResManager.loadKDString("资源税", "TemplateTypeConstant_18", "taxc-tcvvt", new Object[0]));
        //环保税
        MAP.put(TCEPT, ResManager.loadKDString("环保税", "TemplateTypeConstant_19", "taxc-tcvvt", new Object[0]));
        //烟叶税
        MAP.put(YYS, ResManager.loadKDString("烟叶税", "TemplateTypeConstant_20", "taxc-tcvvt", new Object[0]));
        //印花税
        MAP.put(YHS, ResManager.loadKDString("印花税", "TemplateTypeConstant_21", "taxc-tcvvt", new Object[0]));
        //房产税
        MAP.put(FCS, ResManager.loadKDString("房产税", "TemplateTypeConstant_22", "taxc-tcvvt", new Object[0]));
        //城镇土地使用税
        MAP.put(CZTDSYS, ResManager.loadKDString("城镇土地使用税", "TemplateTypeConstant_23", "taxc-tcvvt", new Object[0]));
        //房产和城镇土地使用税
        MAP.put(FCSCZTDSYS, ResManager.loadKDString("房产和城镇土地使用税", "TemplateTypeConstant_24", "taxc-tcvvt", new Object[0]));
        //现金流量表(企业所得税)
        MAP.put(XJLLB, ResManager.loadKDString("现金流量表", "TemplateTypeConstant_25", "taxc-tcvvt", new Object[0]));
        //资产负债表(企业所得税)
        MAP.put(ZCFZB, ResManager.loadKDString("资产负债表", "TemplateTypeConstant_26", "taxc-tcvvt", new Object[0]));
        //利润表(企业所得税)
        MAP.put(LRB, ResManager.loadKDString("利润表", "TemplateTypeConstant_27", "taxc-tcvvt", new Object[0]));
        //所有者权益变动表(企业所得税)
        MAP.put(SYZQYBDB, ResManager.loadKDString("所有者权益变动表", "TemplateTypeConstant_28", "taxc-tcvvt", new Object[0]));
        //增值税纳税申报季度台账
        MAP.put(ZZSACCOUNT, ResManager.loadKDString("增值税纳税申报季度台账", "TemplateTypeConstant_29", "taxc-tcvvt", new Object[0]));
        //增值税纳税申报月度台账
        MAP.put(ZZSACCOUNTMONTH, ResManager.loadKDString("增值税纳税申报月度台账", "TemplateTypeConstant_30", "taxc-tcvvt", new Object[0]));
        //烟类消费税
        MAP.put(XFS, ResManager.loadKDString("烟类消费税", "TemplateTypeConstant_31", "taxc-tcvvt", new Object[0]));
        // Reuses TemplateTypeConstant_31, the key just used for XFS, so both codes resolve to the
        // same text.
        MAP.put(DRAFT_XFS, ResManager.loadKDString("烟类消费税", "TemplateTypeConstant_31", "taxc-tcvvt", new Object[0]));
        //卷烟批发消费税
        MAP.put(XFSJYPF, ResManager.loadKDString("卷烟批发消费税", "TemplateTypeConstant_32", "taxc-tcvvt", new Object[0]));
        // Reuses TemplateTypeConstant_32 from XFSJYPF on the line above.
        MAP.put(DRAFT_XFSJYPF, ResManager.loadKDString("卷烟批发消费税", "TemplateTypeConstant_32", "taxc-tcvvt", new Object[0]));
        MAP.put(FR0001, ResManager.loadKDString("一般企业_未执行", "TemplateTypeConstant_33", "taxc-tcvvt", new Object[0]));
        MAP.put(FR0002, ResManager.loadKDString("一般企业_已执行", "TemplateTypeConstant_34", "taxc-tcvvt", new Object[0]));
        MAP.put(FR0003, ResManager.loadKDString("小企业会计准则", "TemplateTypeConstant_35", "taxc-tcvvt", new Object[0]));
        MAP.put(FR0004, ResManager.loadKDString("企业会计制度", "TemplateTypeConstant_36", "taxc-tcvvt", new Object[0]));
        MAP.put(FR0005, ResManager.loadKDString("一般企业_已执行（山西省）（北京市）（贵州省）（广西壮族自治区）（湖北省）（河南省）（陕西省）", "TemplateTypeConstant_37", "taxc-tcvvt", new Object[0]));
        // FR0011 has a MAP entry only; it is missing from NSRTYPEMAP and from the "cwbs" group.
        MAP.put(FR0011, ResManager.loadKDString("金融企业会计准则", "TemplateTypeConstant_38", "taxc-tcvvt", new Object[0]));
        MAP.put(HBXJLLB, ResManager.loadKDString("合并现金流量表", "TemplateTypeConstant_39", "taxc-tcvvt", new Object[0]));
        MAP.put(HBZCFZB, ResManager.loadKDString("合并资产负债表", "TemplateTypeConstant_40", "taxc-tcvvt", new Object[0]));
        MAP.put(HBLRB, ResManager.loadKDString("合并利润表", "TemplateTypeConstant_41", "taxc-tcvvt", new Object[0]));
        MAP.put(HBSYZQYBDB, ResManager.loadKDString("合并所有者权益变动表", "TemplateTypeConstant_42", "taxc-tcvvt", new Object[0]));
        MAP.put(QHJTBS_GBCW, ResManager.loadKDString("千户报表-个别财务报表", "TemplateTypeConstant_43", "taxc-tcvvt", new Object[0]));
        MAP.put(QHJTBS_HBCW, ResManager.loadKDString("千户报表-合并财务报表", "TemplateTypeConstant_44", "taxc-tcvvt", new Object[0]));
        MAP.put(QHJTBS_MCXXB, ResManager.loadKDString("千户集团名册信息表", "TemplateTypeConstant_45", "taxc-tcvvt", new Object[0]));
        // MAP gives the group code TemplateTypeConstant_46, while NSRTYPEMAP gives it
        // TemplateTypeConstant_65.
        MAP.put(QHJTBS, ResManager.loadKDString("千户集团报送", "TemplateTypeConstant_46", "taxc-tcvvt", new Object[0]));
        // Labelled through TemplateTypeConstant_47 here and TemplateTypeConstant_66 in NSRTYPEMAP.
        MAP.put(ZDSYBS_QYXXB, ResManager.loadKDString("重点税源企业基本信息表", "TemplateTypeConstant_47", "taxc-tcvvt", new Object[0]));
        MAP.put(ZZSYJSKB, ResManager.loadKDString("增值税预缴税款表", "TemplateTypeConstant_48", "taxc-tcvvt", new Object[0]));
        // Put after ZZSYJSKB, so it comes out late when MAP is iterated, although it is declared
        // beside the other drafts; iteration order follows the puts, not the declarations.
        MAP.put(DRAFT_ZZSYBNSR_YBHZ, ResManager.loadKDString("汇总一般企业增值税底稿", "TemplateTypeConstant_49", "taxc-tcvvt", new Object[0]));

        //---------资源税新增_start-----------
        //财产行为税
        MAP.put(CCXWS, ResManager.loadKDString("财产行为税", "TemplateTypeConstant_50", "taxc-tcvvt", new Object[0]));
        //水资源税
        MAP.put(TCWAT, ResManager.loadKDString("水资源税", "TemplateTypeConstant_51", "taxc-tcvvt", new Object[0]));
        // The A and B codes are the two members of the TCWAT group; TCWAT itself is a key and has
        // a label but is not one of its own members.
        MAP.put(TCWAT_DECLARE_A, ResManager.loadKDString("水资源税纳税申报表A", "TemplateTypeConstant_52", "taxc-tcvvt", new Object[0]));
        MAP.put(TCWAT_DECLARE_B, ResManager.loadKDString("水资源税纳税申报表B", "TemplateTypeConstant_53", "taxc-tcvvt", new Object[0]));
        //---------资源税新增_end-----------

        FINANCE_MAP.put(XJLLB, "tdm_finance_xjllb");
        // A lookup with any code outside these eight, for example FR0001, returns null.
        FINANCE_MAP.put(ZCFZB, "tdm_finance_zcfzb");
        FINANCE_MAP.put(LRB, "tdm_finance_lrb");
        FINANCE_MAP.put(SYZQYBDB, "tdm_fanance_qybdb");
        FINANCE_MAP.put(HBXJLLB, "tdm_finance_hbxjllb");
        FINANCE_MAP.put(HBZCFZB, "tdm_finance_hbzcfzb");
        FINANCE_MAP.put(HBLRB, "tdm_finance_hblrb");
        FINANCE_MAP.put(HBSYZQYBDB, "tdm_fanance_hbqybdb");
        //存储纳税人类型map
        NSRTYPEMAP.put(DRAFT_ZZSYBNSR, ResManager.loadKDString("一般纳税人增值税", "TemplateTypeConstant_54", "taxc-tcvvt", new Object[0]));
        // Put order here sets NSRTYPEMAP's iteration order, which begins with the draft codes
        // rather than the order used in MAP.
        NSRTYPEMAP.put(DRAFT_ZZSXGMNSR, ResManager.loadKDString("小规模纳税人增值税", "TemplateTypeConstant_55", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(DRAFT_ZZSYBNSR_YBHZ, ResManager.loadKDString("汇总一般企业增值税", "TemplateTypeConstant_56", "taxc-tcvvt", new Object[0]));
        // DRAFT_QYSDSJB reuses TemplateTypeConstant_9 with the same default text MAP gives
        // QYSDSJB.
        NSRTYPEMAP.put(DRAFT_QYSDSJB, ResManager.loadKDString("企业所得税预缴", "TemplateTypeConstant_9", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(DRAFT_QYSDSNB, ResManager.loadKDString("企业所得税年报", "TemplateTypeConstant_10", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(ZZSYBNSR, ResManager.loadKDString("一般纳税人增值税及附加税费", "TemplateTypeConstant_0", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(ZZSYBNSR_ZJG, ResManager.loadKDString("一般纳税人总机构汇总申报", "TemplateTypeConstant_3", "taxc-tcvvt", new Object[0]));
        // TemplateTypeConstant_57 carries different default text from MAP's TemplateTypeConstant_4
        // for the same code.
        NSRTYPEMAP.put(ZZSYBNSR_YBHZ, ResManager.loadKDString("一般企业汇总申报（一般纳税人总机构）", "TemplateTypeConstant_57", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(ZZSYBNSR_FZJG, ResManager.loadKDString("一般纳税人分支机构汇总申报", "TemplateTypeConstant_5", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(ZZSXGMNSR, ResManager.loadKDString("小规模增值税及附加税费", "TemplateTypeConstant_6", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(ZZSXGMNSRJIDU, ResManager.loadKDString("小规模增值税季度", "TemplateTypeConstant_7", "taxc-tcvvt", new Object[0]));
        // A key distinct from MAP's TemplateTypeConstant_9, with shorter default text, so this
        // code reads differently in the two maps.
        NSRTYPEMAP.put(QYSDSJB, ResManager.loadKDString("预缴申报", "TemplateTypeConstant_58", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(QYSDSNB, ResManager.loadKDString("汇算清缴", "TemplateTypeConstant_59", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(QYSDSNB_FZJG, ResManager.loadKDString("分支机构汇算清缴", "TemplateTypeConstant_60", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(QYSDS_HDZS_JB, ResManager.loadKDString("核定预缴申报", "TemplateTypeConstant_61", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(QYSDS_HDZS_NB, ResManager.loadKDString("核定汇算清缴", "TemplateTypeConstant_62", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(XFS, ResManager.loadKDString("烟类消费税", "TemplateTypeConstant_31", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(DRAFT_XFS, ResManager.loadKDString("烟类消费税", "TemplateTypeConstant_31", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(XFSJYPF, ResManager.loadKDString("卷烟批发消费税", "TemplateTypeConstant_32", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(DRAFT_XFSJYPF, ResManager.loadKDString("卷烟批发消费税", "TemplateTypeConstant_32", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(FJSF, ResManager.loadKDString("附加税费", "TemplateTypeConstant_16", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(TCVVT, ResManager.loadKDString("车船税", "TemplateTypeConstant_17", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(TCRT, ResManager.loadKDString("资源税", "TemplateTypeConstant_18", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(TCEPT, ResManager.loadKDString("环保税", "TemplateTypeConstant_19", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(YYS, ResManager.loadKDString("烟叶税", "TemplateTypeConstant_20", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(YHS, ResManager.loadKDString("印花税", "TemplateTypeConstant_21", "taxc-tcvvt", new Object[0]));
        // Both stamp-duty codes resolve through TemplateTypeConstant_21 to one label.
        NSRTYPEMAP.put(DRAFT_YHS, ResManager.loadKDString("印花税", "TemplateTypeConstant_21", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(FCS, ResManager.loadKDString("房产税", "TemplateTypeConstant_22", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(CZTDSYS, ResManager.loadKDString("城镇土地使用税", "TemplateTypeConstant_23", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(FCSCZTDSYS, ResManager.loadKDString("房产和城镇土地使用税", "TemplateTypeConstant_24", "taxc-tcvvt", new Object[0]));
        // FCS_PRICE and FCS_HIRE get labels only here; MAP.get and every TYPE_MAP group miss them.
        NSRTYPEMAP.put(FCS_PRICE, ResManager.loadKDString("从价计征房产税", "TemplateTypeConstant_63", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(FCS_HIRE, ResManager.loadKDString("从租计征房产税", "TemplateTypeConstant_64", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(XJLLB, ResManager.loadKDString("现金流量表", "TemplateTypeConstant_25", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(ZCFZB, ResManager.loadKDString("资产负债表", "TemplateTypeConstant_26", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(LRB, ResManager.loadKDString("利润表", "TemplateTypeConstant_27", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(SYZQYBDB, ResManager.loadKDString("所有者权益变动表", "TemplateTypeConstant_28", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(HBXJLLB, ResManager.loadKDString("合并现金流量表", "TemplateTypeConstant_39", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(HBZCFZB, ResManager.loadKDString("合并资产负债表", "TemplateTypeConstant_40", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(HBLRB, ResManager.loadKDString("合并利润表", "TemplateTypeConstant_41", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(HBSYZQYBDB, ResManager.loadKDString("合并所有者权益变动表", "TemplateTypeConstant_42", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(QHJTBS_GBCW, ResManager.loadKDString("千户报表-个别财务报表", "TemplateTypeConstant_43", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(QHJTBS_HBCW, ResManager.loadKDString("千户报表-合并财务报表", "TemplateTypeConstant_44", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(QHJTBS_MCXXB, ResManager.loadKDString("千户集团名册信息表", "TemplateTypeConstant_45", "taxc-tcvvt", new Object[0]));
        // TemplateTypeConstant_65 differs from MAP's TemplateTypeConstant_46 for this code.
        NSRTYPEMAP.put(QHJTBS, ResManager.loadKDString("千户集团", "TemplateTypeConstant_65", "taxc-tcvvt", new Object[0]));
        // TemplateTypeConstant_66 differs from MAP's TemplateTypeConstant_47.
        NSRTYPEMAP.put(ZDSYBS_QYXXB, ResManager.loadKDString("重点税源", "TemplateTypeConstant_66", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(CCXWS, ResManager.loadKDString("财产行为税", "TemplateTypeConstant_50", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(TCWAT, ResManager.loadKDString("水资源税", "TemplateTypeConstant_51", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(TCWAT_DECLARE_A, ResManager.loadKDString("水资源税纳税申报表A", "TemplateTypeConstant_52", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(TCWAT_DECLARE_B, ResManager.loadKDString("水资源税纳税申报表B", "TemplateTypeConstant_53", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(FR0001, ResManager.loadKDString("一般企业_未执行", "TemplateTypeConstant_33", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(FR0002, ResManager.loadKDString("一般企业_已执行", "TemplateTypeConstant_34", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(FR0003, ResManager.loadKDString("小企业会计准则", "TemplateTypeConstant_35", "taxc-tcvvt", new Object[0]));
        NSRTYPEMAP.put(FR0004, ResManager.loadKDString("企业会计制度", "TemplateTypeConstant_36", "taxc-tcvvt", new Object[0]));
        // NSRTYPEMAP ends at FR0005; FR0011 has no entry here.
        NSRTYPEMAP.put(FR0005, ResManager.loadKDString("一般企业_已执行（山西省）（北京市）（贵州省）（广西壮族自治区）（湖北省）（河南省）（陕西省）", "TemplateTypeConstant_37", "taxc-tcvvt", new Object[0]));

        // The "zzs" key is a literal with no constant, so callers must spell it exactly; the
        // twelve codes come out in this array order.
        TYPE_MAP.put("zzs", new String[]{ZZSYBNSR, DRAFT_ZZSYBNSR, DRAFT_ZZSXGMNSR, DRAFT_ZZSYBNSR_YBHZ, ZZSXGMNSR, ZZSXGMNSRJIDU, ZZSACCOUNT, ZZSACCOUNTMONTH, ZZSYJSKB, ZZSYBNSR_ZJG, ZZSYBNSR_YBHZ, ZZSYBNSR_FZJG});
        // Literal "qysds" key; its six codes leave out QYSDSYB and QYSDS_HDZS_YB.
        TYPE_MAP.put("qysds", new String[]{QYSDSJB, QYSDSNB, QYSDSNB_FZJG, QYSDSNB_DG, QYSDS_HDZS_JB, QYSDS_HDZS_NB});
        // The literal "yhs" equals the value of YHS, so getTypeMap().get(YHS) finds this group.
        TYPE_MAP.put("yhs", new String[]{YHS});
        TYPE_MAP.put(FJSF, new String[]{FJSF});
        // CZTDSYS and FCSCZTDSYS are listed here and again in their own groups below, so walking
        // every group visits them twice.
        TYPE_MAP.put(FCS, new String[]{FCS, CZTDSYS, FCSCZTDSYS});
        TYPE_MAP.put(FCSCZTDSYS, new String[]{FCSCZTDSYS});
        TYPE_MAP.put(CZTDSYS, new String[]{CZTDSYS});
        TYPE_MAP.put(XFS, new String[]{XFS, XFSJYPF});
        TYPE_MAP.put(TCEPT, new String[]{TCEPT});
        TYPE_MAP.put(TCRT, new String[]{TCRT});
        TYPE_MAP.put(YYS, new String[]{YYS});
        TYPE_MAP.put(TCVVT, new String[]{TCVVT});
        // CWBB is private, so outside code reaches this group only with the literal "cwbb" or by
        // iterating; the array holds the same eight codes as FINANCE_MAP's keys.
        TYPE_MAP.put(CWBB, new String[]{XJLLB, ZCFZB, LRB, SYZQYBDB, HBXJLLB, HBZCFZB, HBLRB, HBSYZQYBDB});
        // CWBS is private like CWBB; FR0011 is not among these five codes.
        TYPE_MAP.put(CWBS, new String[]{FR0001, FR0002, FR0003, FR0004, FR0005});
        // QHJTBS is both the key and the first member of its group.
        TYPE_MAP.put(QHJTBS, new String[]{QHJTBS, QHJTBS_GBCW, QHJTBS_HBCW, QHJTBS_MCXXB});
        // ZDSYBS is private, so the group is reachable only by the literal "zdsybs" or by
        // iteration.
        TYPE_MAP.put(ZDSYBS, new String[]{ZDSYBS_QYXXB});
        TYPE_MAP.put(CCXWS, new String[]{CCXWS});
        // The TCWAT key maps to the A and B declaration codes, not to itself.
        TYPE_MAP.put(TCWAT, new String[]{TCWAT_DECLARE_A, TCWAT_DECLARE_B});
    }

    /**
     * Returns the shared static map itself, not a copy, so a put or remove by any caller changes
     * what every other caller sees.
     */
    public static Map<String, String> getMap() {
        return MAP;
    }

    /**
     * Same shared-map rule as getMap: edits through this reference change the static table.
     */
    public static Map<String, String> getFinanceMap() {
        return FINANCE_MAP;
    }

    /**
     * Same shared-map rule as getMap; some codes, such as ZZSACCOUNT, return null here even though
     * MAP has them.
     */
    public static Map<String, String> getNsrtypemap() {
        return NSRTYPEMAP;
    }

    /**
     * The map and each array inside it are shared, so callers that need to alter a group should
     * copy it first.
     */
    public static Map<String, String[]> getTypeMap() {
        return TYPE_MAP;
    }
}
