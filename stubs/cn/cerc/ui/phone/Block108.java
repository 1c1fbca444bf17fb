// Stand-in for the framework: a phone block of a caption and an input.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UILabel;

public class Block108 extends UIComponent {
    private final UILabel label;
    private final UIInput input;

    public Block108(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block108");
        label = new UILabel(this);
        input = new UIInput(this);
    }

    public UILabel getLabel() {
        return label;
    }

    public UIInput getInput() {
        return input;
    }
}
