// Stand-in for the framework: a query put together from its text, conditions (values as
// parameters), an order and a row limit, opened as a MysqlQuery.
package cn.cerc.db.mysql;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;

public class BuildQuery {
    private final MysqlQuery dataSet;
    private final List<String> text = new ArrayList<>();
    private final SqlWhere where = new SqlWhere();
    private String orderText;
    private int maximum = -1;

    public BuildQuery(IHandle handle) {
        this.dataSet = new MysqlQuery(handle);
    }

    public BuildQuery add(String sql) {
        text.add(sql);
        return this;
    }

    public BuildQuery add(String format, Object... args) {
        text.add(String.format(format, args));
        return this;
    }

    /** The field equals the value; a text value that starts or ends with * matches as a prefix, suffix or part. */
    public BuildQuery byField(String field, Object value) {
        if ("".equals(value)) // an empty text gives no condition
            return this;
        if (value instanceof String text && text.length() > 1 && (text.startsWith("*") || text.endsWith("*"))) {
            boolean left = text.startsWith("*"), right = text.endsWith("*");
            String part = text.substring(left ? 1 : 0, text.length() - (right ? 1 : 0));
            where.like(field, part, left && right ? SqlWhere.LinkOptionEnum.All
                    : left ? SqlWhere.LinkOptionEnum.Left : SqlWhere.LinkOptionEnum.Right);
        } else
            where.eq(field, value);
        return this;
    }

    public BuildQuery byBetween(String field, Object from, Object to) {
        where.between(field, from, to);
        return this;
    }

    /** A condition given as text. */
    public BuildQuery byParam(String condition) {
        where.raw("(" + condition + ")");
        return this;
    }

    /** Each word of the value (split on blanks) must stand in one of the fields. */
    public BuildQuery byLink(String[] fields, String value) {
        if (value == null || value.isBlank())
            return this;
        for (String word : value.trim().split("\\s+")) {
            SqlWhere group = where.AND();
            for (String field : fields)
                group.or().like(field, word, SqlWhere.LinkOptionEnum.All);
        }
        return this;
    }

    /** The field holds one of the values. */
    public BuildQuery byRange(String field, String[] values) {
        where.in(field, java.util.List.of(values));
        return this;
    }

    public BuildQuery byRange(String field, int... values) {
        where.in(field, java.util.Arrays.stream(values).boxed().toList());
        return this;
    }

    /** The group by or order by text; an order by set after a group by follows that group by. */
    public BuildQuery setOrderText(String orderText) {
        if (this.orderText != null && this.orderText.trim().toLowerCase().startsWith("group by")
                && orderText.trim().toLowerCase().startsWith("order by"))
            orderText = this.orderText.replaceFirst("(?i)\\s*order by.*$", "") + " " + orderText;
        this.orderText = orderText;
        return this;
    }

    public BuildQuery setMaximum(int maximum) {
        this.maximum = maximum;
        return this;
    }

    public MysqlQuery open() {
        dataSet.clear();
        dataSet.add(String.join(" ", text));
        if (where.size() > 0) {
            SqlText clause = where.build();
            dataSet.add(clause.toString());
            clause.params().forEach(dataSet.sqlText()::addParam);
            clause.clear();
        }
        if (orderText != null)
            dataSet.add(orderText);
        if (maximum > 0)
            dataSet.setMaximum(maximum);
        return dataSet.open();
    }

    /**
     * The whole statement as text, for use inside another statement: each value of the conditions
     * is written as a quoted literal.
     */
    public String getCommandText() {
        StringBuilder sb = new StringBuilder(String.join(" ", text));
        if (where.size() > 0) {
            SqlText clause = where.build();
            sb.append(" ").append(literals(clause.text(), clause.params()));
            clause.clear();
        }
        if (orderText != null)
            sb.append(" ").append(orderText);
        return sb.toString();
    }

    /** Puts the values in place of the ? marks that stand outside quotes. */
    private static String literals(String sql, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        int index = 0;
        for (char c : sql.toCharArray()) {
            if (c == '\'')
                quoted = !quoted;
            if (c == '?' && !quoted && index < params.size()) {
                Object value = params.get(index++);
                if (value == null)
                    sb.append("null");
                else if (value instanceof Number)
                    sb.append(value);
                else
                    sb.append("'").append(value.toString().replace("\\", "\\\\").replace("'", "''")).append("'");
            } else
                sb.append(c);
        }
        return sb.toString();
    }

    public MysqlQuery openReadonly() {
        open();
        dataSet.setReadonly(true);
        return dataSet;
    }

    public MysqlQuery dataSet() {
        return dataSet;
    }
}
