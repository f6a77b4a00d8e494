// Stand-in for the platform's transaction handle: commits on close unless marked for rollback.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final TX.Tx tx;
    /** False when this handle joined a transaction that an outer handle owns. */
    private final boolean owner;

    TXHandle(TX.Tx tx, boolean owner) {
        this.tx = tx;
        this.owner = owner;
    }

    public void markRollback() {
        tx.rollbackOnly = true;
    }

    @Override
    public void close() {
        if (owner) {
            TX.end(tx);
        }
    }
}
