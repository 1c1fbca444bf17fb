// Stand-in for the framework: a phone block of a check box and its caption.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UILabel;

public class Block130 extends UIComponent {
    private final UIInput checkBox;
    private final UILabel label;

    public Block130(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block130");
        checkBox = new UIInput(this).setInputType("checkbox");
        label = new UILabel(this);
    }

    public UIInput getCheckBox() {
        return checkBox;
    }

    public UILabel getLabel() {
        return label;
    }
}
