// Tax base module stand-in: a service's answer: success, data and message.
package kd.taxc.bdtaxr.common.dto;

import java.io.Serializable;

public class TaxResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private T data;
    private String message;

    public TaxResult() {
    }

    public TaxResult(T data) {
        this.data = data;
    }

    public static <T> TaxResult<T> ok(T data) {
        return new TaxResult<>(data);
    }

    /** The answer's code: TaxcErrorCode.TAXC_SUCCESS_CODE's when it succeeded. */
    public String getCode() {
        return success ? kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode.TAXC_SUCCESS_CODE.getCode() : "500";
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
