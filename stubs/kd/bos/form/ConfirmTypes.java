// Host stand-in: the kind of a confirm.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait, Other
}
