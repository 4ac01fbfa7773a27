// Host stand-in: a transaction scope; a rollback asked for is shown, the in-memory store keeps no undo.
package kd.bos.db.tx;

import host.Host;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
        Host.emit("transaction", "rollback");
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
    }
}
