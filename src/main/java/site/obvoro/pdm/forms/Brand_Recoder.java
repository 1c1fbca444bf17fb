package site.obvoro.pdm.forms;

/** A brand of a choice list: its code, its name, and whether it is the one chosen. */
public class Brand_Recoder {
    private final String code;
    private final String name;
    private String selected_name;

    public Brand_Recoder(String code, String name) {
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
