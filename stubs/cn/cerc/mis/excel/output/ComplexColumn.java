// Stand-in for the framework: a column that prints several fields of the record, joined by a space.
package cn.cerc.mis.excel.output;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;

public class ComplexColumn extends Column {
    private final String[] fields;

    public ComplexColumn(String[] fields, String name, int width) {
        super(fields[0], name, width);
        this.fields = fields;
    }

    @Override
    public String getValue(DataRow record) {
        List<String> items = new ArrayList<>();
        for (String field : fields)
            if (!record.getString(field).isEmpty())
                items.add(record.getString(field));
        return String.join(" ", items);
    }
}
