// Host stand-in: a field kind of the metadata (see host.Meta).
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public String getDisplayProp() {
        return "name";
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }
}
