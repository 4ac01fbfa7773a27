// Host stand-in: the errors all validators of an operation found.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public int getErrorCount() {
        int n = 0;
        for (ValidateResult r : validateErrors) {
            n += r.getAllErrorInfo().size();
        }
        return n;
    }
}
