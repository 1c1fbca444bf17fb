// Stand-in for the framework: a div holding other parts.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIDiv extends UIComponent {

    public UIDiv(UIComponent owner) {
        super(owner);
        setRootLabel("div");
    }

    private String text;

    /** HTML written before the parts it holds. */
    public UIDiv setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        beginOutput(html);
        if (text != null)
            html.print(text);
        for (UIComponent child : this)
            child.output(html);
        endOutput(html);
    }
}
