// Stand-in for the framework: a text of several lines, a textarea in a form.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class TextAreaField extends AbstractField {

    public TextAreaField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    @Override
    public void outputInput(HtmlWriter html, DataRow record) {
        html.print("<label for=\"%s\">%s</label> ", HtmlWriter.escape(field), HtmlWriter.escape(name));
        html.print("<textarea id=\"%s\" name=\"%s\"%s%s>%s</textarea>", HtmlWriter.escape(field),
                HtmlWriter.escape(field), readonly ? " readonly" : "",
                placeholder == null ? "" : " placeholder=\"" + HtmlWriter.escape(placeholder) + "\"",
                HtmlWriter.escape(getText(record)));
    }
}
