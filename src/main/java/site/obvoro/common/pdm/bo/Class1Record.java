package site.obvoro.common.pdm.bo;

/** A part class of a choice list: its code, its name, and whether it is the one chosen. */
public class Class1Record {
    private final String code;
    private final String name;
    private String selected_name;

    public Class1Record(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /** The chosen one gives its name here; the others give null. */
    public String getSelected_name() {
        return selected_name;
    }

    public void setSelected(boolean selected) {
        this.selected_name = selected ? name : null;
    }
}
