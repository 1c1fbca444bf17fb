// Stand-in for the framework: a label whose text is written as given (HTML).
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UILabel extends UIComponent {
    private String text = "";

    public UILabel(UIComponent owner) {
        super(owner);
        setRootLabel("label");
    }

    public UILabel setFor(String id) {
        setCssProperty("for", id);
        return this;
    }

    public UILabel setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.print(text);
        endOutput(html);
    }
}
