/*
 * Stand-in for the host's kd.bos.db.tx.TXHandle: a transaction scope handle. A transaction scope holds an H2
 * connection of its own (auto-commit off) that this thread's raw SQL and mirrored ORM writes go through, and a
 * journal of the entity store. Closing it commits; if it was marked for rollback, the database rolls back and
 * the store gets back the objects the scope changed. A scope without a transaction (notSupported) suspends the
 * enclosing one: its statements commit as they run and markRollback has nothing to undo.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.EntityStore;

public class TXHandle implements AutoCloseable {

    /** This thread's open scopes, the innermost first. */
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private final Connection connection;
    private final EntityStore.Journal journal;
    private boolean rollback;

    TXHandle(boolean transactional) {
        connection = transactional ? DB.beginTransaction() : null;
        journal = transactional ? new EntityStore.Journal() : null;
        OPEN.get().push(this);
    }

    /** The connection of this thread's innermost scope; null outside a transaction. */
    public static Connection currentConnection() {
        TXHandle scope = OPEN.get().peek();
        return scope == null ? null : scope.connection;
    }

    /** The store journal of this thread's innermost scope; null outside a transaction. */
    public static EntityStore.Journal currentJournal() {
        TXHandle scope = OPEN.get().peek();
        return scope == null ? null : scope.journal;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (!OPEN.get().remove(this) || connection == null) {
            return;
        }
        try (Connection con = connection) {
            if (rollback) {
                con.rollback();
                EntityStore.get().undo(journal);
            } else {
                con.commit();
            }
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("db.tx", "transaction end failed: " + e.getMessage()));
        }
    }
}
