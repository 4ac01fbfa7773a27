// Host stand-in: the button a user pressed in a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel, OK, None;

    public int getValue() {
        return ordinal();
    }
}
