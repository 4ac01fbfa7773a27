// Host stand-in: a field kind of the metadata (see host.Meta).
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public String getDateFormat() {
        return "yyyy-MM-dd";
    }
}
