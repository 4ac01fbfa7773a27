// Host stand-in: what a form sends straight to the client.
package kd.bos.form;

public interface IClientViewProxy {
    void setEntryFieldValue(Object control, String fieldKey, int row, Object value);
}
