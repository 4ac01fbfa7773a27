// Host stand-in: a field kind of the metadata (see host.Meta).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(Boolean mustInput) {
        this.mustInput = Boolean.TRUE.equals(mustInput);
    }
}
