// Tax base module stand-in: result codes of the tax base module's services.
package kd.taxc.bdtaxr.common.errorcode;

public enum TaxcErrorCode {
    TAXC_SUCCESS_CODE("200");

    private final String code;

    TaxcErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
