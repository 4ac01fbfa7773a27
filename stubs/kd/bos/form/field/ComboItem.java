// Host stand-in: one option of a combo field or filter.
package kd.bos.form.field;

import java.io.Serializable;

public class ComboItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String caption;
    private String value;

    public ComboItem() {
    }

    public ComboItem(String caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        this.caption = String.valueOf(caption);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
