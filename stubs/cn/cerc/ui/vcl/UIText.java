// Stand-in for the framework: a piece of HTML written as given.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIText extends UIComponent {
    private String text = "";

    public UIText() {
    }

    public UIText(UIComponent owner) {
        super(owner);
    }

    public UIText setText(String text) {
        this.text = text;
        return this;
    }

    public String getText() {
        return text;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print(text);
    }
}
