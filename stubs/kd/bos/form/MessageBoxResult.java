// Host stand-in: the button a user pressed in a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes(6), No(7), Cancel(2), OK(1), None(0);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
