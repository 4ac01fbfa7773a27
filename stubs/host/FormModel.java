// Host stand-in: the data model of an open form. setValue converts the value to the field's kind,
// shows the change and fires propertyChanged on the form's plug-ins, as the host does.
package host;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

/**
 * Holds one head row and, per entry, a current-row index that is 0 until it is set or a row is
 * added. A key resolves to the head when the main type declares it, else to the first entry whose
 * row type does, and the one-argument getValue and setValue use that entry's current row.
 * propertyChanged fires only when the plain JSON forms of the old and new values differ, and an
 * out-of-range row does nothing.
 */
public class FormModel implements IDataModel {
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public FormModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public Object getValue(String key) {
        DynamicProperty entryField = entryField(key);
        return entryField == null ? dataEntity.get(key) : getValue(key, getEntryCurrentRowIndex(entryOf(key)));
    }

    public Object getValue(String key, int row) {
        DynamicObject r = rowOf(key, row);
        return r == null ? null : r.get(key);
    }

    public void setValue(String key, Object value) {
        setValue(key, value, entryField(key) == null ? -1 : getEntryCurrentRowIndex(entryOf(key)));
    }

    public void setValue(String key, Object value, int row) {
        DynamicObject target = rowOf(key, row);
        if (target == null) {
            return;
        }
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        dataChanged = true;
        if (Objects.equals(Host.plain(old), Host.plain(now))) {
            return;
        }
        Host.emit("value", key, "to", now instanceof DynamicObject ? ((DynamicObject)now).getPkValue() : now,
            "form", view.getFormId());
        DynamicProperty p = entryField(key) != null ? entryField(key) : type.getProperty(key);
        if (p == null) {
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(row, target, old, now)});
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.propertyChanged(args);
        }
    }

    /** A reference (or a multi-reference, given one id or a list of ids) set by id. */
    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    private DynamicObject rowOf(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    private DynamicProperty entryField(String key) {
        String entry = entryOf(key);
        return entry == null ? null : type.getProperty(entry).getEntryType().getProperty(key);
    }

    /** The entry that holds a field, or null for a field of the bill's head. */
    private String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
            DynamicProperty d = (DynamicProperty)p;
            if (d.isEntry() && d.getEntryType().getProperty(key) != null) {
                return d.getName();
            }
        }
        return null;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * includeEntry is ignored and the same row comes back either way, whereas the host's model
     * uses the flag to decide whether entry rows are loaded.
     */
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    public int createNewEntryRow(String entryKey, DynamicObject row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(row);
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }
}
