// Tax base module stand-in: the data types of a rule row that take a tax rate.
package kd.taxc.bdtaxr.common.enums;

public enum DataType {
    JSFLQS("jsflqs"), CYSLDSQS("cysldsqs"), SEHSHSJ("sehshsj");

    private final String code;

    DataType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
