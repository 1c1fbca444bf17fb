// Stand-in for the framework: a text column added to an import template, by field code and title.
package cn.cerc.mis.excel.input;

import cn.cerc.mis.excel.output.ExcelTemplate;

public class ImportStringColumn extends ExcelTemplate.Column {

    public ImportStringColumn setCode(String code) {
        this.field = code;
        return this;
    }

    public ImportStringColumn setName(String name) {
        this.title = name;
        return this;
    }
}
