// Tax base module stand-in: the code of a service answer.
package kd.taxc.bdtaxr.common.errorcode;

public class TaxcErrorCode {
    public static final TaxcErrorCode TAXC_SUCCESS_CODE = new TaxcErrorCode("200");

    private final String code;

    public TaxcErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
