// Host stand-in: a field kind of the metadata (see host.Meta).
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    private final java.util.List<kd.bos.entity.ValueMapItem> comboItems = new java.util.ArrayList<>();

    /** The combo's options, from the metadata's "items" (value to name). */
    public java.util.List<kd.bos.entity.ValueMapItem> getComboItems() {
        return comboItems;
    }
}
