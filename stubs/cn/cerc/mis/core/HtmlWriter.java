// Stand-in for the framework: collects the HTML of a page (the older package name; cn.cerc.ui.core.HtmlWriter
// is the same writer).
package cn.cerc.mis.core;

public class HtmlWriter {
    private final StringBuilder builder = new StringBuilder();

    public static String escape(Object value) {
        if (value == null)
            return "";
        String text = value.toString();
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '&' -> sb.append("&amp;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    public HtmlWriter print(String value) {
        builder.append(value);
        return this;
    }

    public HtmlWriter print(String format, Object... args) {
        builder.append(args.length == 0 ? format : String.format(format, args));
        return this;
    }

    public HtmlWriter println(String value) {
        builder.append(value).append("\n");
        return this;
    }

    public HtmlWriter println(String format, Object... args) {
        return print(format, args).print("\n");
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
