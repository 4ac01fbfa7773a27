// Host stand-in: the rows of an import before any of them is imported; a plug-in may fill in
// values or give messages.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class InitImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    private final List<Map<String, Object>> sourceDataList;
    private final List<String> cancelMessages = new ArrayList<>();

    public InitImportDataEventArgs(Object source, List<Map<String, Object>> sourceDataList) {
        super(source);
        this.sourceDataList = sourceDataList;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    public void addCancelMessage(Integer rowIndex, Integer colIndex, Integer errorType, String message) {
        cancelMessages.add(message);
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }
}
