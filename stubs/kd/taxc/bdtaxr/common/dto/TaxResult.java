// Tax base module stand-in: a service's answer: success, data and message.
package kd.taxc.bdtaxr.common.dto;

import java.io.Serializable;

public class TaxResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private T data;
    private String message;
    private String code = "200";

    public TaxResult() {
    }

    public TaxResult(T data) {
        this.data = data;
    }

    public static <T> TaxResult<T> ok(T data) {
        return new TaxResult<>(data);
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

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
