// Stand-in for the framework: the text of a query, the values it takes as parameters, and its row limit.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.List;

public class SqlText {
    // The last text given out with values: a query that takes this very text takes its values too.
    private static final ThreadLocal<Object[]> given = new ThreadLocal<>();
    private final StringBuilder text = new StringBuilder();
    private final List<Object> params = new ArrayList<>();
    private int maximum = -1;

    public SqlText() {
    }

    public SqlText(SqlServerType serverType) {
    }

    public SqlText add(String sql) {
        if (text.length() > 0)
            text.append(" ");
        text.append(sql);
        return this;
    }

    public SqlText add(String format, Object... args) {
        return add(args.length == 0 ? format : String.format(format, args));
    }

    public SqlText addParam(Object value) {
        params.add(value);
        return this;
    }

    public SqlWhere addWhere() {
        return new SqlWhere(this);
    }

    public String text() {
        String result = text.toString();
        if (!params.isEmpty())
            given.set(new Object[] { result, new ArrayList<>(params) });
        return result;
    }

    /** The values of the text that text() gave out last, when sql is that very text. */
    @SuppressWarnings("unchecked")
    public static List<Object> paramsOf(String sql) {
        Object[] item = given.get();
        if (item == null || item[0] != sql)
            return List.of();
        given.remove();
        return (List<Object>) item[1];
    }

    public List<Object> params() {
        return params;
    }

    private int offset;

    /** The records skipped before the first one read. */
    public SqlText setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    public int offset() {
        return offset;
    }

    public int maximum() {
        return maximum;
    }

    public SqlText setMaximum(int maximum) {
        this.maximum = maximum;
        return this;
    }

    public SqlText clear() {
        text.setLength(0);
        params.clear();
        return this;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
