// Stand-in for the framework: a value handed to a call that fills it in.
package cn.cerc.db.core;

public class Variant {
    private final DataRow row = new DataRow();

    public Variant() {
    }

    public Variant(Object value) {
        setValue(value);
    }

    public Variant setValue(Object value) {
        row.setValue("v", value);
        return this;
    }

    public Object getValue() {
        return row.getValue("v");
    }

    public String getString() {
        return row.getString("v");
    }

    public int getInt() {
        return row.getInt("v");
    }

    public boolean getBoolean() {
        return row.getBoolean("v");
    }
}
