package site.obvoro.common.core;

/** The addresses of the images the pages show. */
public class ImageConfig {

    /** The mark of a part that has a web shop page. */
    public static String TAOBAO() {
        return "images/taobao.svg";
    }

    /** The picture of a part that has none of its own. */
    public static String BLOCK301_LEFT() {
        return "images/block301_left.svg";
    }

    /** The mark of a part linked to the supplier's part. */
    public static String PART_LINK() {
        return "images/part_link.svg";
    }

    public static String SEARCH_ICON() {
        return "images/search.svg";
    }

    public static String EXPAND_ICON() {
        return "images/expand.svg";
    }

    /** The icons of the figures of a card group, by their number. */
    public static String CardGroup2() {
        return "images/card/group2.svg";
    }

    public static String CardGroup4() {
        return "images/card/group4.svg";
    }

    public static String CardGroup16() {
        return "images/card/group16.svg";
    }

    /** The company mark at the head of the sales quote print (report 204012): a resource of the program. */
    public static String Report_204012_Logo() {
        return ImageConfig.class.getResource("/static/images/report/report_204012_logo.png").toString();
    }
}
