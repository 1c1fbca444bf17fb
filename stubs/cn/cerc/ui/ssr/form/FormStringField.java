// Stand-in for the framework: a text or list item of a search form.
package cn.cerc.ui.ssr.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;

import cn.cerc.ui.ssr.core.SsrBlock;

public class FormStringField extends SsrBlock {

    public FormStringField(String title, String field) {
        super(title, field);
    }

    public FormStringField toMap(java.util.Map<String, String> items) {
        items.forEach(this::toMap);
        return this;
    }

    @Override
    public FormStringField toMap(String key, String value) {
        super.toMap(key, value);
        return this;
    }

    private boolean expand;
    private String dialog;
    private String placeholder;
    private String pattern;
    private boolean readonly;
    private boolean autofocus;
    private String type = "text";

    /** Shown wide, on a line of its own. */
    public FormStringField expand(boolean expand) {
        this.expand = expand;
        return this;
    }

    /** The script function (with its arguments) the input opens a picker with. */
    public FormStringField dialog(String... dialog) {
        this.dialog = String.join(",", dialog);
        return this;
    }

    public FormStringField placeholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public FormStringField patten(String pattern) {
        this.pattern = pattern;
        return this;
    }

    /** The input type, e.g. "number". */
    public FormStringField type(String type) {
        this.type = type;
        return this;
    }

    public FormStringField autofocus(boolean autofocus) {
        this.autofocus = autofocus;
        return this;
    }

    public FormStringField readonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public boolean autofocus() {
        return autofocus;
    }

    @Override
    public void outputForm(HtmlWriter out, DataRow row) {
        if (!map.isEmpty()) {
            super.outputForm(out, row);
            return;
        }
        String value = row == null ? "" : row.getString(field);
        out.print("<label for=\"%s\">%s</label> ", HtmlWriter.escape(field), HtmlWriter.escape(title));
        out.print("<input type=\"%s\" id=\"%s\" name=\"%s\" value=\"%s\"", type, HtmlWriter.escape(field),
                HtmlWriter.escape(field), HtmlWriter.escape(value));
        if (placeholder != null)
            out.print(" placeholder=\"%s\"", HtmlWriter.escape(placeholder));
        if (pattern != null)
            out.print(" pattern=\"%s\"", HtmlWriter.escape(pattern));
        if (dialog != null)
            out.print(" data-dialog=\"%s\"", HtmlWriter.escape(dialog));
        if (readonly)
            out.print(" readonly");
        if (autofocus)
            out.print(" autofocus");
        if (expand)
            out.print(" class=\"expand\"");
        out.print(">");
    }
}
