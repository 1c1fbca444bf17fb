// Stand-in for the framework: a DataSet read from MariaDB by SQL, whose posted and deleted
// records are written back to the table named after "from".
package cn.cerc.db.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataRowState;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;

public class MysqlQuery extends SqlQuery {
    private static final Pattern FROM = Pattern.compile("\\bfrom\\s+`?(\\w+)`?", Pattern.CASE_INSENSITIVE);
    private final IHandle handle;
    private final SqlText sqlText = new SqlText();
    private boolean active;

    public MysqlQuery(IHandle handle) {
        this.handle = handle;
    }

    public IHandle getHandle() {
        return handle;
    }

    public SqlText sql() {
        return sqlText;
    }

    public SqlText sqlText() {
        return sqlText;
    }

    public MysqlQuery add(String sql) {
        sqlText.add(sql);
        SqlText.paramsOf(sql).forEach(sqlText::addParam);
        return this;
    }

    public MysqlQuery add(String format, Object... args) {
        sqlText.add(format, args);
        return this;
    }

    public SqlWhere addWhere() {
        return new SqlWhere(sqlText);
    }

    /** A where clause whose eq(field) takes its value from the row. */
    public SqlWhere addWhere(DataRow dataRow) {
        return new SqlWhere(sqlText, dataRow);
    }

    public MysqlQuery setMaximum(int maximum) {
        sqlText.setMaximum(maximum);
        return this;
    }

    public boolean active() {
        return active;
    }

    public String table() {
        Matcher m = FROM.matcher(sqlText.toString());
        return m.find() ? m.group(1) : null;
    }

    protected Connection connection() {
        return handle.getSession().getConnection();
    }

    public MysqlQuery open() {
        setReadonly(false);
        return load();
    }

    /** Reads the records of another statement in place of these. */
    public MysqlQuery attach(String sql) {
        sqlText.clear();
        sqlText.add(sql);
        return open();
    }

    public MysqlQuery openReadonly() {
        setReadonly(true);
        return load();
    }

    private MysqlQuery load() {
        super.clear();
        String sql = sqlText.toString();
        if (sqlText.maximum() >= 0 && !sql.toLowerCase().contains(" limit "))
            sql = sql + " limit " + (sqlText.offset() > 0 ? sqlText.offset() + "," : "") + sqlText.maximum();
        try (PreparedStatement ps = prepare(connection(), sql, sqlText.params()); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            int count = meta.getColumnCount();
            for (int i = 1; i <= count; i++)
                fields().add(meta.getColumnLabel(i));
            while (rs.next()) {
                append();
                DataRow row = current();
                for (int i = 1; i <= count; i++)
                    row.setValue(meta.getColumnLabel(i), readValue(rs.getObject(i)));
                row.setState(DataRowState.None);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + " : " + sql, e);
        }
        active = true;
        first();
        return this;
    }

    static Object readValue(Object value) {
        if (value instanceof Timestamp)
            return value.toString().replaceFirst("\\.0$", "");
        if (value instanceof java.sql.Date || value instanceof java.sql.Time)
            return value.toString();
        if (value instanceof java.time.LocalDateTime)
            return Timestamp.valueOf((java.time.LocalDateTime) value).toString().replaceFirst("\\.0$", "");
        if (value instanceof java.time.LocalDate)
            return value.toString();
        if (value instanceof java.math.BigDecimal)
            return ((java.math.BigDecimal) value).doubleValue();
        if (value instanceof java.math.BigInteger)
            return ((java.math.BigInteger) value).longValue();
        if (value instanceof byte[])
            return new String((byte[]) value, java.nio.charset.StandardCharsets.UTF_8);
        return value;
    }

    static PreparedStatement prepare(Connection conn, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        for (int i = 0; i < params.size(); i++)
            ps.setObject(i + 1, writeValue(params.get(i)));
        return ps;
    }

    static Object writeValue(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean)
            return value;
        if (value instanceof Enum<?>)
            return ((Enum<?>) value).ordinal();
        return value.toString();
    }

    private boolean batchSave;
    private boolean storage = true;
    private final List<DataRow> deleted = new ArrayList<>();
    private java.util.function.Consumer<DataSet> onAppend;
    private java.util.function.Consumer<DataSet> onBeforePost;

    /** Posts and deletes are kept, and written to the table together by save(). */
    public MysqlQuery setBatchSave(boolean batchSave) {
        this.batchSave = batchSave;
        return this;
    }

    /** Fills each record appended. */
    public MysqlQuery onAppend(java.util.function.Consumer<DataSet> onAppend) {
        this.onAppend = onAppend;
        return this;
    }

    /** Runs on the current record before each post. */
    public MysqlQuery onBeforePost(java.util.function.Consumer<DataSet> onBeforePost) {
        this.onBeforePost = onBeforePost;
        return this;
    }

    @Override
    public DataSet append() {
        super.append();
        if (onAppend != null)
            onAppend.accept(this);
        return this;
    }

    /** Writes what was posted and deleted since the last save (batch save). */
    public void save() {
        boolean batch = batchSave;
        batchSave = false;
        try {
            for (DataRow row : deleted) {
                List<Object> params = new ArrayList<>();
                execute(connection(), "delete from " + table() + " where " + keyWhere(row, params), params);
            }
            deleted.clear();
            int recNo = recNo();
            for (int i = 1; i <= size(); i++) {
                setRecNo(i);
                if (current().state() != DataRowState.None)
                    write(current());
            }
            setRecNo(recNo);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            batchSave = batch;
        }
    }

    /** Its records are a finished result: posts and deletes stay in memory. */
    @Override
    public MysqlQuery disableStorage() {
        storage = false;
        super.disableStorage();
        return this;
    }

    /** Writes the current record to the table: an insert for an appended one, else an update. */
    @Override
    public void post() {
        DataRow row = current();
        if (row == null)
            return;
        if (readonly())
            throw new IllegalStateException("the query is read only");
        if (onBeforePost != null && row.state() != DataRowState.None)
            onBeforePost.accept(this);
        if (batchSave)
            return;
        if (!storage)
            super.post();
        else
            write(row);
    }

    private void write(DataRow row) {
        try {
            if (row.state() == DataRowState.Insert)
                insert(row);
            else if (row.state() == DataRowState.Update)
                update(row);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        row.setState(DataRowState.None);
    }

    @Override
    public void delete() {
        DataRow row = current();
        if (row == null)
            return;
        if (storage && batchSave && row.state() != DataRowState.Insert)
            deleted.add(row);
        else if (storage && row.state() != DataRowState.Insert) {
            try {
                List<Object> params = new ArrayList<>();
                String where = keyWhere(row, params);
                execute(connection(), "delete from " + table() + " where " + where, params);
            } catch (SQLException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        super.delete();
    }

    @Override
    public MysqlQuery clear() {
        super.clear();
        sqlText.clear();
        active = false;
        return this;
    }

    private void insert(DataRow row) throws SQLException {
        Connection conn = connection();
        Set<String> columns = MysqlServer.columns(conn, table());
        List<String> names = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> entry : row.items().entrySet()) {
            if (!columns.contains(entry.getKey().toLowerCase()))
                continue;
            if (entry.getValue() == null) // the column's default stands
                continue;
            names.add(entry.getKey());
            params.add(entry.getValue());
        }
        String sql = String.format("insert into %s (%s) values (%s)", table(), String.join(",", names),
                String.join(",", java.util.Collections.nCopies(names.size(), "?")));
        try (PreparedStatement ps = prepare(conn, sql, params)) {
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next() && columns.contains("uid_"))
                    row.setValue("UID_", keys.getLong(1));
            }
        }
    }

    private void update(DataRow row) throws SQLException {
        Connection conn = connection();
        Set<String> columns = MysqlServer.columns(conn, table());
        List<String> sets = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (String field : row.delta().keySet()) {
            if (!columns.contains(field.toLowerCase()) || field.equalsIgnoreCase("UID_")) // the key finds the row
                continue;
            sets.add(field + "=?");
            params.add(row.getValue(field));
        }
        if (sets.isEmpty())
            return;
        String where = keyWhere(row, params);
        execute(conn, "update " + table() + " set " + String.join(",", sets) + " where " + where, params);
    }

    /** Finds the record in the table by UID_, else by the primary key, else by all its old values. */
    private String keyWhere(DataRow row, List<Object> params) throws SQLException {
        Connection conn = connection();
        List<String> keys = new ArrayList<>();
        if (row.has("UID_"))
            keys.add("UID_");
        else {
            for (String key : MysqlServer.primaryKeys(conn, table()))
                for (String field : row.items().keySet())
                    if (field.equalsIgnoreCase(key))
                        keys.add(field);
        }
        if (keys.isEmpty()) {
            Set<String> columns = MysqlServer.columns(conn, table());
            for (String field : row.items().keySet())
                if (columns.contains(field.toLowerCase()))
                    keys.add(field);
        }
        List<String> parts = new ArrayList<>();
        for (String key : keys) {
            Object old = row.getOldValue(key);
            if (old == null)
                parts.add(key + " is null");
            else {
                parts.add(key + "=?");
                params.add(old);
            }
        }
        return String.join(" and ", parts);
    }

    static int execute(Connection conn, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement ps = prepare(conn, sql, params)) {
            return ps.executeUpdate();
        }
    }
}
