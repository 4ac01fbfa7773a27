// Host stand-in: a property of an entity type, as the host's metadata describes it.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    Class<?> getPropertyType();

    /** The type that holds the property. */
    Object getParent();

    /** The metadata here holds no captions. */
    default kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return null;
    }
}
