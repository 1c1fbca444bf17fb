package site.obvoro.common.core;

/** The names of the script functions that open the program's pickers. */
public class DialogConfig {

    public static String showProductDialog() {
        return "showProductDialog";
    }

    public static String showPartStockDialog() {
        return "showPartStockDialog";
    }

    public static String showBrandDialog() {
        return "showBrandDialog";
    }

    public static String showProductClassDialog() {
        return "showProductClassDialog";
    }

    /** The picker of a year and month (yyyyMM). */
    public static String showYMDialog() {
        return "showYMDialog";
    }

    public static String showDateDialog() {
        return "showDateDialog";
    }

    public static String showCusDialog() {
        return "showCusDialog";
    }

    public static String showSupDialog() {
        return "showSupDialog";
    }

    public static String showUserDialog() {
        return "showUserDialog";
    }
}
