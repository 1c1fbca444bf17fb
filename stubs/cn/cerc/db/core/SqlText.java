// Stand-in for the framework: the text of a query, the values it takes as parameters, and its row limit.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.List;

public class SqlText {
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
        return text.toString();
    }

    public List<Object> params() {
        return params;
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
        return text();
    }
}
