// Stand-in for the framework: a phone block of one line of text.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UISpan;

public class Block106 extends UIComponent {
    private final UISpan content;

    public Block106(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block106");
        content = new UISpan(this);
    }

    public UISpan getContent() {
        return content;
    }
}
