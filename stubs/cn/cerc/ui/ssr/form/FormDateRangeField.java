// Stand-in for the framework: a from-to pair of date inputs of a search form.
package cn.cerc.ui.ssr.form;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.ssr.core.SsrBlock;

public class FormDateRangeField extends SsrBlock {
    private final String fieldTo;
    private String placeholder;
    private String pattern;
    private boolean required;

    public FormDateRangeField(String title, String fieldFrom, String fieldTo) {
        super(title, fieldFrom);
        this.fieldTo = fieldTo;
    }

    public FormDateRangeField placeholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public FormDateRangeField patten(String pattern) {
        this.pattern = pattern;
        return this;
    }

    public FormDateRangeField required(boolean required) {
        this.required = required;
        return this;
    }

    @Override
    public List<String> fields() {
        return List.of(field, fieldTo);
    }

    @Override
    public void outputForm(HtmlWriter out, DataRow row) {
        out.print("<label for=\"%s\">%s</label> ", HtmlWriter.escape(field), HtmlWriter.escape(title));
        for (String item : fields()) {
            out.print("<input type=\"text\" id=\"%s\" name=\"%s\" value=\"%s\"", HtmlWriter.escape(item),
                    HtmlWriter.escape(item), HtmlWriter.escape(row == null ? "" : row.getString(item)));
            if (placeholder != null)
                out.print(" placeholder=\"%s\"", HtmlWriter.escape(placeholder));
            if (pattern != null)
                out.print(" pattern=\"%s\"", HtmlWriter.escape(pattern));
            if (required)
                out.print(" required");
            out.print(">");
        }
    }

    @Override
    public void readRequest(HttpServletRequest request, DataRow row) {
        for (String item : fields()) {
            String value = request.getParameter(item);
            if (value != null)
                row.setValue(item, value);
        }
    }
}
