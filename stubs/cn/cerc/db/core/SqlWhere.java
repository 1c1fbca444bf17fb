// Stand-in for the framework: builds a where clause whose values go as parameters.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlWhere {
    public enum LinkOptionEnum {
        All, Left, Right
    }

    private final SqlText sqlText;
    private final List<Object[]> items = new ArrayList<>(); // {link, text or SqlWhere, params}
    private String link = "and";
    private DataRow dataRow;
    private SqlWhere parent;

    public SqlWhere(SqlText sqlText) {
        this.sqlText = sqlText;
    }

    /** A where clause whose eq(field) takes the value of the field from the row. */
    public SqlWhere(SqlText sqlText, DataRow dataRow) {
        this.sqlText = sqlText;
        this.dataRow = dataRow;
    }

    public SqlWhere() {
        this(new SqlText());
    }

    /** "select * from" the entity's table, where its key fields (the company first) equal the values. */
    public static SqlWhere create(IHandle handle, Class<?> clazz, Object... values) {
        cn.cerc.mis.ado.EntityHelper<?> helper = cn.cerc.mis.ado.EntityHelper.of(clazz);
        SqlWhere where = new SqlWhere(new SqlText().add("select * from " + helper.table()));
        String[] keys = helper.keys();
        int i = 0;
        if (helper.corpNo() && keys.length > 0)
            where.eq(keys[i++], handle.getCorpNo());
        for (Object value : values)
            where.eq(keys[i++], value);
        return where;
    }

    public SqlText sqlText() {
        return sqlText;
    }

    private SqlWhere item(String text, Object... params) {
        items.add(new Object[] { link, text, params });
        return this;
    }

    public SqlWhere eq(String field, Object value) {
        return value == null ? item(field + " is null") : item(field + "=?", value);
    }

    /** The field equals the row's value of it (named without the table alias); no condition when the row has none. */
    /** The record the conditions named by field alone take their values from. */
    public SqlWhere setDataRow(DataRow dataRow) {
        this.dataRow = dataRow;
        return this;
    }

    public SqlWhere eq(String field) {
        String name = field.substring(field.lastIndexOf('.') + 1);
        if (dataRow == null || !dataRow.hasValue(name))
            return this;
        return eq(field, dataRow.getValue(name));
    }

    /** The field differs from the row's value of it; no condition when the row has none. */
    public SqlWhere neq(String field) {
        String name = field.substring(field.lastIndexOf('.') + 1);
        if (dataRow == null || !dataRow.hasValue(name))
            return this;
        return neq(field, dataRow.getValue(name));
    }

    /** The field holds the row's value of it (a * in it stands for any text); no condition when the row has none. */
    public SqlWhere like(String field) {
        String name = field.substring(field.lastIndexOf('.') + 1);
        if (dataRow == null || !dataRow.hasValue(name))
            return this;
        String value = dataRow.getString(name);
        if (value.contains("*"))
            return item(field + " like ?", value.replace('*', '%'));
        return like(field, value, LinkOptionEnum.All);
    }

    public SqlWhere neq(String field, Object value) {
        return value == null ? item(field + " is not null") : item(field + "<>?", value);
    }

    public SqlWhere gt(String field, Object value) {
        return item(field + ">?", value);
    }

    public SqlWhere gte(String field, Object value) {
        return item(field + ">=?", value);
    }

    public SqlWhere lt(String field, Object value) {
        return item(field + "<?", value);
    }

    public SqlWhere lte(String field, Object value) {
        return item(field + "<=?", value);
    }

    public SqlWhere between(String field, Object from, Object to) {
        return item(field + " between ? and ?", from, to);
    }

    public SqlWhere like(String field, String value, LinkOptionEnum option) {
        String pattern = switch (option) {
        case All -> "%" + value + "%";
        case Left -> "%" + value;
        case Right -> value + "%";
        };
        return item(field + " like ?", pattern);
    }

    public SqlWhere like(String field, String value) {
        return like(field, value, LinkOptionEnum.All);
    }

    /** The field is null (true) or not null (false). */
    public SqlWhere isNull(String field, boolean value) {
        return item(field + (value ? " is null" : " is not null"));
    }

    /** A condition given as text. */
    public SqlWhere raw(String condition) {
        return item(condition);
    }

    public SqlWhere in(String field, Collection<?> values) {
        if (values.isEmpty())
            return item("1=0");
        return item(field + " in (" + String.join(",", java.util.Collections.nCopies(values.size(), "?")) + ")",
                values.toArray());
    }

    /** The following conditions join by or. */
    public SqlWhere or() {
        link = "or";
        return this;
    }

    /** The following conditions join by and. */
    public SqlWhere and() {
        link = "and";
        return this;
    }

    /** A group of conditions, joined to this one by and. */
    public SqlWhere AND() {
        SqlWhere child = new SqlWhere(sqlText, dataRow);
        child.parent = this;
        items.add(new Object[] { "and", child, null });
        return child;
    }

    /** A group of conditions, joined to this one by or. */
    public SqlWhere OR() {
        SqlWhere child = new SqlWhere(sqlText, dataRow);
        child.parent = this;
        items.add(new Object[] { "or", child, null });
        return child;
    }

    public int size() {
        return items.size();
    }

    private String text(List<Object> params) {
        StringBuilder sb = new StringBuilder();
        String joined = null; // the link that joins the conditions gathered so far
        for (Object[] item : items) {
            String part;
            if (item[1] instanceof SqlWhere child) {
                if (child.size() == 0)
                    continue;
                part = "(" + child.text(params) + ")";
            } else {
                part = (String) item[1];
                for (Object param : (Object[]) item[2])
                    params.add(param);
            }
            if (sb.length() > 0) {
                // the conditions gathered before a group joined by another link stand together
                if (item[1] instanceof SqlWhere && joined != null && !joined.equals(item[0]))
                    sb.insert(0, "(").append(")");
                sb.append(" ").append(item[0]).append(" ");
                joined = (String) item[0];
            }
            sb.append(part);
        }
        return sb.toString();
    }

    /** Adds the clause, with its values, to the query's text. */
    public SqlText build() {
        if (parent != null)
            return parent.build();
        List<Object> params = new ArrayList<>();
        String text = text(params);
        if (!text.isEmpty()) {
            sqlText.add("where " + text);
            params.forEach(sqlText::addParam);
        }
        return sqlText;
    }

    @Override
    public String toString() {
        List<Object> params = new ArrayList<>();
        return text(params);
    }
}
