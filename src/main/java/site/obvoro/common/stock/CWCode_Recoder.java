package site.obvoro.common.stock;

/** A warehouse of a choice list: its code, its name, and whether it is the one chosen. */
public class CWCode_Recoder {
    private final String code;
    private final String name;
    private boolean selected;

    public CWCode_Recoder(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
