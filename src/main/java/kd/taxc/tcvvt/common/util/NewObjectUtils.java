/*
 * Builds new dynamic objects for report table rows from a key pair of entity name and row
 * sequence. It also builds the "name#row#field" keys under which row values, such as the id, are
 * looked up in a value map. newObject creates the object, sets the row sequence and calls
 * fillEwblname, which copies the matching combo item's caption into ewblname when the entity has
 * both fields.
 */
package kd.taxc.tcvvt.common.util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class NewObjectUtils {
	private final static int INDEX_ZERO = 0;
	private final static int INDEX_ONE = 1;

	/**
	 * 根据表名和行序号构造新的对象
	 *
	 * @param key
	 *            [表名, 行序号]
	 * @param maps
	 *            取值map，含对象id
	 * @return
	 */
	public static DynamicObject newObject(String mainKey, String mainId, String[] key, Map<String,String> maps) {
		// key must hold at least two elements, or an ArrayIndexOutOfBoundsException is thrown.
		String frist = key[INDEX_ZERO];
		String second = key[INDEX_ONE];
		// For example, key ["tabA", "3"] looks up the id under "tabA#3#id".
		String id = frist + "#" + second + "#" + "id";
		String idvalues = maps.get(id);
		DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject(frist);
		dyo.set("ewblxh", second);
        fillEwblname(dyo, second);
		// Only objects of an entity other than mainKey get linked to the main record through
		// sbbid.
		if(!frist.equals(mainKey)){
			dyo.set("sbbid", mainId);
		}
		// An existing id is reused when the map holds one; otherwise the new object keeps whatever
		// id it was created with.
		if (StringUtils.isNotEmpty(idvalues)) {
			dyo.set("id", idvalues);
		}
		return dyo;
	}

    // 实体含ewblname字段时，按行序号取ewblxh下拉项名称填充
    private static void fillEwblname(DynamicObject dyo, String second) {
        // One pass over the entity's properties records whether ewblname exists and which property
        // is ewblxh.
        boolean hasEwblname = false;
        ComboProp comboProp=null;
        DataEntityPropertyCollection data = dyo.getDataEntityType().getProperties();
        for (IDataEntityProperty property : data) {
            // The ewblname name is compared ignoring case, while ewblxh must match exactly.
            if("ewblname".equalsIgnoreCase(property.getName())){
                hasEwblname = true;
                continue;
            }
            if("ewblxh".equals(property.getName())){
                // The cast assumes ewblxh is a combo field; a property of another type would throw
                // ClassCastException.
                comboProp = (ComboProp)property ;
            }
        }

        if(hasEwblname && null != comboProp){
            List<ValueMapItem> list = comboProp.getComboItems();
            Iterator<ValueMapItem> iterator = list.iterator();
            while (iterator.hasNext()) {
                ValueMapItem item = iterator.next();
                // The first combo item whose value equals the row sequence, ignoring case, wins.
                if(second.equalsIgnoreCase(item.getValue())){
                    // The sequence prefix is removed from the caption, so value "3" with caption
                    // "3-Sales" stores "Sales"; replace removes every occurrence of "3-".
                    dyo.set("ewblname",item.getName().getLocaleValue().replace( second + "-", ""));
                    return;
                }
            }
        }
    }


    /**
	 * 根据key获取id字段的key
	 *
	 * @param key
	 * @return
	 */
	public static String getIdByKey(String key) {
		// Builds the id key of row 1, for example "tabA" gives "tabA#1#id".
		return key + "#" + "1" + "#" + "id";
	}

	/**
	 * 根据key获取type字段的key
	 *
	 * @param key
	 * @return
	 */
	public static String getType(String key) {
		// Same scheme for the type field, for example "tabA#1#type".
		return key + "#" + "1" + "#" + "type";
	}


}
