// Stand-in for the framework: a column of text.
package cn.cerc.mis.excel.output;

import cn.cerc.db.core.DataRow;

public class StringColumn extends Column {

    public StringColumn(String code, String name, int width) {
        super(code, name, width);
    }

    @Override
    public String getValue(DataRow record) {
        return record.getString(getCode());
    }
}
