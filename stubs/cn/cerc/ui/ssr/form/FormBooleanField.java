// Stand-in for the framework: a checkbox item of a search form.
package cn.cerc.ui.ssr.form;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.ssr.core.SsrBlock;

public class FormBooleanField extends SsrBlock {

    public FormBooleanField(String title, String field) {
        super(title, field);
    }

    @Override
    public void outputForm(HtmlWriter out, DataRow row) {
        out.print("<label for=\"%s\">%s</label> ", HtmlWriter.escape(field), HtmlWriter.escape(title));
        out.print("<input type=\"checkbox\" id=\"%s\" name=\"%s\" value=\"true\"%s>", HtmlWriter.escape(field),
                HtmlWriter.escape(field), row != null && row.getBoolean(field) ? " checked" : "");
    }

    /** An unchecked box posts nothing, which reads as empty. */
    @Override
    public void readRequest(HttpServletRequest request, DataRow row) {
        String value = request.getParameter(field);
        row.setValue(field, value == null ? "" : value);
    }
}
