// Tax base module stand-in: a service's answer: success, message and, on failure, the operation's
// result.
package kd.taxc.bdtaxr.common.vo;

public class ValidDataResultVo {
    private final Boolean success;
    private final String message;
    private final Object data;

    public ValidDataResultVo(Boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
