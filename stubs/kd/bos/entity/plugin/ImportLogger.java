// Host stand-in: the import's log of refused rows.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    private final List<String> errors = new ArrayList<>();

    public ImportLogger log(Integer rowIndex, String message) {
        errors.add(message);
        return this;
    }

    /** Counts the row just logged as failed; the log holds its message. */
    public ImportLogger fail() {
        return this;
    }

    public List<String> getErrors() {
        return errors;
    }
}
