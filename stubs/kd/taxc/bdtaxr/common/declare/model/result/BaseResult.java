// Tax base module stand-in: a declaration service's answer.
package kd.taxc.bdtaxr.common.declare.model.result;

public class BaseResult {
    private final int code;
    private final String message;

    public BaseResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
