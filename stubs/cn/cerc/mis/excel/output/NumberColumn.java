// Stand-in for the framework: a column of numbers, aligned right, without trailing zeros.
package cn.cerc.mis.excel.output;

import java.math.BigDecimal;

import cn.cerc.db.core.DataRow;

public class NumberColumn extends Column {

    public NumberColumn(String code, String name, int width) {
        super(code, name, width);
        setAlign("right");
    }

    @Override
    public String getValue(DataRow record) {
        return BigDecimal.valueOf(record.getDouble(getCode())).stripTrailingZeros().toPlainString();
    }
}
