// Tax base module stand-in: saves the rows of several entities.
package kd.taxc.bdtaxr.common.db;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DBSaveUtils {
    public static void saveTable(Map<String, DynamicObjectCollection> tables) {
        for (DynamicObjectCollection rows : tables.values()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }
}
