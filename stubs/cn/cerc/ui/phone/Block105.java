// Stand-in for the framework: a phone block of a title line.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UISpan;

public class Block105 extends UIComponent {
    private final UISpan title;

    public Block105(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block105");
        title = new UISpan(this);
    }

    public UISpan getTitle() {
        return title;
    }
}
