// Stand-in for the framework: a column of an import template, known by its field code.
package cn.cerc.mis.excel.input;

public abstract class ImportColumn {

    public abstract String getCode();
}
