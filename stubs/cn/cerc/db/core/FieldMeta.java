// Stand-in for the framework: a field of a DataSet, with the title it is shown under.
package cn.cerc.db.core;

public class FieldMeta {
    private final String code;
    private String name;

    public FieldMeta(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    public String name() {
        return name;
    }

    public FieldMeta setName(String name) {
        this.name = name;
        return this;
    }
}
