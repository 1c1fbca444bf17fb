// Stand-in for the framework: a column of a report table: the field it prints, its title, its
// width (a share of the table's width) and how its text is aligned.
package cn.cerc.mis.excel.output;

import cn.cerc.db.core.DataRow;

public abstract class Column {
    private final String code;
    private final String name;
    private final int width;
    private String align = "left";

    public Column(String code, String name, int width) {
        this.code = code;
        this.name = name;
        this.width = width;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    public String getAlign() {
        return align;
    }

    public Column setAlign(String align) {
        this.align = align;
        return this;
    }

    /** The text of the column for the record. */
    public abstract String getValue(DataRow record);
}
