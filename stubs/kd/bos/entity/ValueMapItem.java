// Host stand-in: one option of a combo field: its value and name.
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String value;
    private final LocaleString name;

    public ValueMapItem(String value, String name) {
        this.value = value;
        this.name = new LocaleString(name);
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }
}
