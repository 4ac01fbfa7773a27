/*
 * Resolves which draft and declaration pages to open for a declaration type. QHJTBS supplies all
 * six values, while DEFAULT uses the five-argument constructor and is what both static lookups
 * return when nothing matches.
 */
package kd.taxc.tcvvt.common.enums;

public enum TemplateEnum {

    // qhjtbs 申报模板
    QHJTBS("qhjtbs", "", "tcvat_query_ybnsr", "qhjtbs", "tcvvt_qhmonthly", "tcvvt_qhmonthly"),
    // 默认模板
    DEFAULT("", "", "", "bdtaxr_declare_edit", "bdtaxr_declare_show"),;

    private String draftType;
    private String draftPage;
    private String draftQueryPage;
    private String declareType;
    private String declarePage;
    private String declareShowPage;

    /**
     * Leaves draftQueryPage null, so getDraftQueryPage returns null for DEFAULT.
     */
    private TemplateEnum(String draftType, String draftPage, String declareType, String declarePage, String declareShowPage) {
        this.draftType = draftType;
        this.draftPage = draftPage;
        this.declareType = declareType;
        this.declarePage = declarePage;
        this.declareShowPage = declareShowPage;
    }

    private TemplateEnum(String draftType, String draftPage, String draftQueryPage, String declareType, String declarePage, String declareShowPage) {
        this.draftType = draftType;
        this.draftPage = draftPage;
        this.draftQueryPage = draftQueryPage;
        this.declareType = declareType;
        this.declarePage = declarePage;
        this.declareShowPage = declareShowPage;
    }

    public String getDraftType() {
        return draftType;
    }

    public String getDraftPage() {
        return draftPage;
    }

    public String getDraftQueryPage() {
        return draftQueryPage;
    }

    public String getDeclareType() {
        return declareType;
    }

    public String getDeclarePage() {
        return declarePage;
    }

    public String getDeclareShowPage() {
        return declareShowPage;
    }

    /**
     * 根据 draftType 获取类型的枚举
     */
    public static TemplateEnum getEnumByDraftType(String draftType) {
        // Compares the argument with each constant's draftType in declaration order. Because
        // equals is called on the argument, a null draftType throws NullPointerException instead
        // of falling back to DEFAULT.
        for (TemplateEnum value : TemplateEnum.values()) {
            if (draftType.equals(value.getDraftType())) {
                return value;
            }
        }
        return TemplateEnum.DEFAULT;
    }

    /**
     * 根据 declareType 获取类型的枚举
     */
    public static TemplateEnum getEnumByDeclareType(String declareType) {
        // Works like getEnumByDraftType but on declareType. For example, qhjtbs resolves to
        // QHJTBS, and any unmatched non-null value resolves to DEFAULT, whose declarePage is
        // bdtaxr_declare_edit.
        for (TemplateEnum value : TemplateEnum.values()) {
            if (declareType.equals(value.getDeclareType())) {
                return value;
            }
        }
        return TemplateEnum.DEFAULT;
    }
}
