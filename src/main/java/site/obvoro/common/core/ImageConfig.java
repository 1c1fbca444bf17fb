package site.obvoro.common.core;

/** The addresses of the images the pages show. */
public class ImageConfig {

    /** The mark of a part that has a web shop page. */
    public static String TAOBAO() {
        return "images/taobao.svg";
    }

    public static String SEARCH_ICON() {
        return "images/search.svg";
    }

    public static String EXPAND_ICON() {
        return "images/expand.svg";
    }
}
