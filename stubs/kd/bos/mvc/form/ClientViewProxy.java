// Host stand-in: what a form sends straight to the client is recorded.
package kd.bos.mvc.form;

import host.Host;
import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    public void setEntryFieldValue(Object control, String fieldKey, int row, Object value) {
        Host.emit("client", fieldKey, "row", row, "value", value);
    }
}
