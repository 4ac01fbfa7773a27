// Host stand-in: a bill that a list opened has closed.
package kd.bos.list.events;

import java.util.EventObject;

public class BillClosedCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public BillClosedCallBackEvent(Object source) {
        super(source);
    }
}
