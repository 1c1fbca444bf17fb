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

    public BuildQuery byField(String field, Object value) {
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

    public BuildQuery setOrderText(String orderText) {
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

    public MysqlQuery openReadonly() {
        open();
        dataSet.setReadonly(true);
        return dataSet;
    }

    public MysqlQuery dataSet() {
        return dataSet;
    }
}
