// Tax base module stand-in: the tax apps and their category codes.
package kd.taxc.bdtaxr.common.constant;

public enum TaxAppEnum {
    TCVVT("tcvvt", "qhjt");

    private final String appId;
    private final String categoryCode;

    TaxAppEnum(String appId, String categoryCode) {
        this.appId = appId;
        this.categoryCode = categoryCode;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public static TaxAppEnum getEnumInstanceByAppid(String appId) {
        for (TaxAppEnum e : values()) {
            if (e.appId.equals(appId)) {
                return e;
            }
        }
        return null;
    }
}
