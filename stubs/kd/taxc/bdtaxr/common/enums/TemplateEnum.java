// Tax base module stand-in: declaration types and their draft (working paper) pages.
package kd.taxc.bdtaxr.common.enums;

public enum TemplateEnum {
    QHJTYDBS("qhjtydbs", "draft_qhjtydbs", "tcvvt_qhjtydbs_draft", "tcvvt_qhjtydbs_draft_list"),
    QHJTBS("qhjtbs", "draft_qhjtbs", "tcvvt_qhjtbs_draft", "tcvvt_qhjtbs_draft_list");

    private final String declareType;
    private final String draftType;
    private final String draftPage;
    private final String draftQueryPage;

    TemplateEnum(String declareType, String draftType, String draftPage, String draftQueryPage) {
        this.declareType = declareType;
        this.draftType = draftType;
        this.draftPage = draftPage;
        this.draftQueryPage = draftQueryPage;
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

    public static TemplateEnum getEnumByDeclareType(String declareType) {
        for (TemplateEnum e : values()) {
            if (e.declareType.equals(declareType)) {
                return e;
            }
        }
        return null;
    }
}
