// Stand-in for the framework: a yes/no column, or a checkbox in a form.
package cn.cerc.ui.fields;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class BooleanField extends AbstractField {
    private String trueText = "是";
    private String falseText = "否";

    public BooleanField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public BooleanField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public BooleanField setBooleanText(String trueText, String falseText) {
        this.trueText = trueText;
        this.falseText = falseText;
        return this;
    }

    @Override
    public String getText(DataRow record) {
        return record != null && record.getBoolean(field) ? trueText : falseText;
    }

    @Override
    public void outputInput(HtmlWriter html, DataRow record) {
        html.print("<label for=\"%s\">%s</label> ", HtmlWriter.escape(field), HtmlWriter.escape(name));
        html.print("<input type=\"checkbox\" id=\"%s\" name=\"%s\" value=\"1\"%s%s>", HtmlWriter.escape(field),
                HtmlWriter.escape(field), record != null && record.getBoolean(field) ? " checked" : "",
                readonly ? " disabled" : "");
    }

    /** An unchecked box posts nothing, which reads as false. */
    @Override
    public void readRequest(HttpServletRequest request, DataRow record) {
        if (field == null || readonly)
            return;
        record.setValue(field, request.getParameter(field) != null);
    }
}
