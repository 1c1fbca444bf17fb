// Stand-in for the framework: a button with a caption and a value.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIButton extends UIComponent {
    private String text = "";
    private String value = "";

    public UIButton(UIComponent owner) {
        super(owner);
    }

    public UIButton setText(String text) {
        this.text = text;
        return this;
    }

    public UIButton setValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<button type=\"button\" value=\"%s\">%s</button>", HtmlWriter.escape(value), HtmlWriter.escape(text));
    }
}
