// Host stand-in: the edit control of an org field, with its picker (F7).
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
