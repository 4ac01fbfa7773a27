// Host stand-in: a card entry, an entry shown as cards; it tells its listeners of selected rows.
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEventListener;

public class CardEntry extends EntryGrid {
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }
}
