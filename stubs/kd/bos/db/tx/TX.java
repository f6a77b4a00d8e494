// Stand-in for the platform's transactions: one connection per transaction and thread; requiresNew suspends the outer one.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {
    private static final ThreadLocal<Deque<Tx>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    static class Tx {
        final Connection connection;
        boolean rollbackOnly;

        Tx(Connection connection) {
            this.connection = connection;
        }
    }

    /** Joins the current transaction, or begins one. */
    public static TXHandle required(String tag) {
        Tx top = STACK.get().peek();
        return top != null ? new TXHandle(top, false) : requiresNew(tag);
    }

    public static TXHandle requiresNew() {
        return requiresNew(null);
    }

    /** Begins a transaction of its own; the outer one waits until it ends. */
    public static TXHandle requiresNew(String tag) {
        Connection c = DB.newConnection();
        try {
            c.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        Tx tx = new Tx(c);
        STACK.get().push(tx);
        return new TXHandle(tx, true);
    }

    /** The connection of this thread's innermost transaction, or null outside one. */
    public static Connection current() {
        Tx top = STACK.get().peek();
        return top == null ? null : top.connection;
    }

    static void end(Tx tx) {
        STACK.get().remove(tx);
        try (Connection c = tx.connection) {
            if (tx.rollbackOnly) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
