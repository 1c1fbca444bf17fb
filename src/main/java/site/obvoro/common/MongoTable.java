package site.obvoro.common;

/** The names of the program's Mongo collections. */
public class MongoTable {

    /** The figures kept per part of a company (corpNo_, partCode_), such as its promotion count (sales_). */
    public static String getPartInfo() {
        return "partinfo";
    }

    /** The files (templates, drawings) kept per part of a company (corpNo_, partCode_). */
    public static String getTemplate() {
        return "template";
    }

    /** The brand and class levels (brand_, class1_, class2_, class3_) the parts of a company (corpNo_) use, in order (it_). */
    public static String getPartClass() {
        return "partclass";
    }
}
