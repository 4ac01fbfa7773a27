// Host stand-in: a field kind of the metadata (see host.Meta).
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    /** The metadata here gives no precision or scale: the host's defaults. */
    public int getPrecision() {
        return 23;
    }

    public int getScale() {
        return 10;
    }
}
