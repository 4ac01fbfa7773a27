// Tax base module stand-in: org functions (a reference field's "orgFunc" in the metadata).
package kd.taxc.bdtaxr.common.constant;

public enum OrgFuncEnum {
    ACCOUNT("10"), TAX("13");

    private final String number;

    OrgFuncEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
