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
}
