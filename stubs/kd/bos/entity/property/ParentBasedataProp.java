// Host stand-in: the parent field of a tree base data; long numbers join the levels with ".".
package kd.bos.entity.property;

public class ParentBasedataProp extends BasedataProp {
    private static final long serialVersionUID = 1L;

    public String getLongNumberDLM() {
        return ".";
    }
}
