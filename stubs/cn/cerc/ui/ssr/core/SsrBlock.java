// Stand-in for the framework: one item of a search form or of a chunk line: a title and a field,
// shown as an input in a form and as text in a chunk.
package cn.cerc.ui.ssr.core;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;

public class SsrBlock {
    protected String title;
    protected String field;
    protected String html;
    protected int display;
    protected boolean autofocus;
    protected final Map<String, String> map = new LinkedHashMap<>();
    protected final Map<String, String> options = new LinkedHashMap<>();

    public SsrBlock() {
    }

    public SsrBlock(String html) {
        this.html = html;
    }

    public SsrBlock(String title, String field) {
        this.title = title;
        this.field = field;
    }

    public String html() {
        return html;
    }

    public String title() {
        return title;
    }

    public String field() {
        return field;
    }

    public SsrBlock field(String field) {
        this.field = field;
        return this;
    }

    public SsrBlock display(int display) {
        this.display = display;
        return this;
    }

    public int display() {
        return display;
    }

    /** A setting of the item, which its template may show. */
    public SsrBlock option(String key, String value) {
        options.put(key, value);
        return this;
    }

    public String option(String key) {
        return options.getOrDefault(key, "");
    }

    public Map<String, String> options() {
        return options;
    }

    public SsrBlock toMap(Map<String, String> items) {
        map.putAll(items);
        return this;
    }

    /** A choice whose value is its text. */
    public SsrBlock toList(String item) {
        map.put(item, item);
        return this;
    }

    private cn.cerc.db.core.DataSet dataSet;

    /** Records the item shows (the options of a model, say). */
    public SsrBlock dataSet(cn.cerc.db.core.DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    public cn.cerc.db.core.DataSet dataSet() {
        return dataSet;
    }

    /** The fields the item reads and keeps. */
    public java.util.List<String> fields() {
        return field == null ? java.util.List.of() : java.util.List.of(field);
    }

    public SsrBlock autofocus(boolean autofocus) {
        this.autofocus = autofocus;
        return this;
    }

    public SsrBlock toMap(String key, String value) {
        map.put(key, value);
        return this;
    }

    /** Labels the values 0, 1, 2 ... in order. */
    public SsrBlock toList(java.util.List<String> items) {
        return toList(items.toArray(new String[0]));
    }

    public SsrBlock toList(String... items) {
        for (int i = 0; i < items.length; i++)
            map.put(String.valueOf(i), items[i]);
        return this;
    }

    /** Shows the item on a line of its own. */
    public SsrBlock row() {
        return this;
    }

    public SsrBlock hideTitle() {
        this.title = null;
        return this;
    }

    /** The title shows or not. */
    public SsrBlock hideTitle(boolean hide) {
        return hide ? hideTitle() : this;
    }

    /** Keeps the item shown on the form, whatever the user's layout. */
    public SsrBlock fixed(Object owner) {
        this.display = 0;
        return this;
    }

    public Map<String, String> map() {
        return map;
    }

    /** The text shown for the record. */
    public String text(DataRow row) {
        String value = row == null || field == null ? "" : row.getString(field);
        return map.getOrDefault(value, value);
    }

    /** Writes the item as an input of a form. */
    public void outputForm(HtmlWriter out, DataRow row) {
        if (html != null && field == null) {
            out.print(html);
            return;
        }
        String value = row == null || field == null ? "" : row.getString(field);
        out.print("<label for=\"%s\">%s</label> ", HtmlWriter.escape(field), HtmlWriter.escape(title));
        if (!map.isEmpty()) {
            out.print("<select id=\"%s\" name=\"%s\">", HtmlWriter.escape(field), HtmlWriter.escape(field));
            if (!map.containsKey(""))
                out.print("<option value=\"\"></option>");
            for (var entry : map.entrySet())
                out.print("<option value=\"%s\"%s>%s</option>", HtmlWriter.escape(entry.getKey()),
                        entry.getKey().equals(value) ? " selected" : "", HtmlWriter.escape(entry.getValue()));
            out.print("</select>");
        } else
            out.print("<input type=\"text\" id=\"%s\" name=\"%s\" value=\"%s\"%s>", HtmlWriter.escape(field),
                    HtmlWriter.escape(field), HtmlWriter.escape(value), autofocus ? " autofocus" : "");
    }

    private String urlTarget;
    private java.util.function.Supplier<String> url;

    /** Shows the text as a link opened in the target; the supplier gives its address for the record being written. */
    public SsrBlock url(java.util.function.Supplier<String> url) {
        return url("_self", url);
    }

    public SsrBlock url(String target, java.util.function.Supplier<String> url) {
        this.urlTarget = target;
        this.url = url;
        return this;
    }

    /** Writes the item as text in a chunk line. */
    public void outputCell(HtmlWriter out, DataRow row) {
        out.print("<span>");
        if (title != null)
            out.print("%s: ", HtmlWriter.escape(title));
        if (url != null)
            out.print("<a href=\"%s\" target=\"%s\">%s</a></span>", HtmlWriter.escape(url.get()),
                    HtmlWriter.escape(urlTarget), HtmlWriter.escape(text(row)));
        else
            out.print("%s</span>", HtmlWriter.escape(text(row)));
    }

    /** Reads the posted value into the record. */
    public void readRequest(HttpServletRequest request, DataRow row) {
        if (field == null)
            return;
        String value = request.getParameter(field);
        if (value != null)
            row.setValue(field, value);
    }
}
