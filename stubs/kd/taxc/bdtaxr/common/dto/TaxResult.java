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

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCode() {
        return success ? "200" : "500";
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
