// Stand-in for the framework: a phone block that titles the blocks below it.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UILabel;

public class Block115 extends UIComponent {
    private final UILabel title;

    public Block115(UIComponent owner) {
        super(owner);
        setRootLabel("h3");
        setCssClass("block115");
        title = new UILabel(this);
    }

    public UILabel getTitle() {
        return title;
    }
}
