// Stand-in for the framework: a database transaction on the session's connection; what is not
// committed when it closes is rolled back.
package cn.cerc.db.mysql;

import java.sql.Connection;
import java.sql.SQLException;

import cn.cerc.db.core.IHandle;

public class Transaction implements AutoCloseable {
    private final Connection conn;
    private final boolean owner;
    private boolean committed;

    public Transaction(IHandle handle) {
        this.conn = handle.getSession().getConnection();
        try {
            this.owner = conn.getAutoCommit();
            if (owner)
                conn.setAutoCommit(false);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public boolean commit() {
        if (owner) {
            try {
                conn.commit();
            } catch (SQLException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        committed = true;
        return true;
    }

    @Override
    public void close() {
        if (!owner)
            return;
        try {
            if (!committed)
                conn.rollback();
            conn.setAutoCommit(true);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
