// Stand-in for the framework: SQL statements gathered and run together on the session's connection.
package cn.cerc.db.dao;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;

public class BatchScript {
    private final IHandle handle;
    private final List<String> items = new ArrayList<>();
    private StringBuilder current = new StringBuilder();

    public BatchScript(IHandle handle) {
        this.handle = handle;
    }

    public BatchScript add(String sql) {
        current.append(sql).append(" ");
        return this;
    }

    public BatchScript add(String format, Object... args) {
        return add(String.format(format, args));
    }

    /** Empties the batch, the statement being written included. */
    public BatchScript clean() {
        items.clear();
        current = new StringBuilder();
        return this;
    }

    /** Ends the statement being written. */
    public BatchScript addSemicolon() {
        if (!current.toString().isBlank())
            items.add(current.toString().trim());
        current = new StringBuilder();
        return this;
    }

    /** Runs the statements in their order; an empty batch does nothing. */
    public BatchScript exec() {
        addSemicolon();
        try (Statement st = handle.getSession().getConnection().createStatement()) {
            for (String sql : items)
                st.execute(sql);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        items.clear();
        return this;
    }
}
