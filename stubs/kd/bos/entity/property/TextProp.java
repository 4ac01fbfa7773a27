// Host stand-in: a field kind of the metadata (see host.Meta).
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    /** The metadata here gives no length: the host's default. */
    public int getMaxLenth() {
        return 255;
    }
}
