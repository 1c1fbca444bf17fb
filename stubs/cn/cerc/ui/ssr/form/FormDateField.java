// Stand-in for the framework: a date input of a search form.
package cn.cerc.ui.ssr.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.ssr.core.SsrBlock;

public class FormDateField extends SsrBlock {
    private String pattern;

    public FormDateField(String title, String field) {
        super(title, field);
    }

    public FormDateField pattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    @Override
    public void outputForm(HtmlWriter out, DataRow row) {
        out.print("<label for=\"%s\">%s</label> ", HtmlWriter.escape(field), HtmlWriter.escape(title));
        out.print("<input type=\"text\" id=\"%s\" name=\"%s\" value=\"%s\"", HtmlWriter.escape(field),
                HtmlWriter.escape(field), HtmlWriter.escape(row == null ? "" : row.getString(field)));
        if (pattern != null)
            out.print(" pattern=\"%s\"", HtmlWriter.escape(pattern));
        out.print(">");
    }
}
