// Host stand-in: the type of a bill or base data entity.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }
}
