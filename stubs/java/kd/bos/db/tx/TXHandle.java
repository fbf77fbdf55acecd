/*
 * Stand-in for the host's kd.bos.db.tx.TXHandle: a transaction scope handle. Plain here:
 * statements commit as they run, so markRollback and close have nothing to undo.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    TXHandle() {
    }

    public void markRollback() {
        // 无事务：语句已各自提交
    }

    @Override
    public void close() {
    }
}
