// Tax base module stand-in: cell keys ("entity#row#field") of a declaration's data.
package kd.taxc.bdtaxr.common.db;

public class NewObjectUtils {
    /** The key of an entity's id cell. */
    public static String getIdByKey(String entityName) {
        return entityName + "#1#id";
    }
}
