// Stand-in for the framework: a number column added to an import template, by field code and title.
package cn.cerc.mis.excel.input;

import cn.cerc.mis.excel.output.ExcelTemplate;

public class ImportNumberColumn extends ExcelTemplate.Column {

    public ImportNumberColumn() {
        this.number = true;
    }

    public ImportNumberColumn setCode(String code) {
        this.field = code;
        return this;
    }

    public ImportNumberColumn setName(String name) {
        this.title = name;
        return this;
    }
}
