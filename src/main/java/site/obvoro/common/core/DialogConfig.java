package site.obvoro.common.core;

/** The names of the script functions that open the program's pickers. */
public class DialogConfig {

    public static String showProductDialog() {
        return "showProductDialog";
    }

    public static String showBrandDialog() {
        return "showBrandDialog";
    }
}
