// Stand-in for the framework: an input of a form.
package cn.cerc.ui.vcl.ext;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UITextBox extends UIComponent {
    private String type = "text";
    private String name;

    public UITextBox(UIComponent owner) {
        super(owner);
    }

    public UITextBox setType(String type) {
        this.type = type;
        return this;
    }

    public UITextBox setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<input type=\"%s\" id=\"%s\" name=\"%s\">", HtmlWriter.escape(type), HtmlWriter.escape(getId()),
                HtmlWriter.escape(name));
    }
}
