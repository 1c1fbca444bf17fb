// Stand-in for the framework: a phone block of notes, one a line.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UILabel;

public class Block901 extends UIComponent {

    public Block901(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block901");
    }

    public Block901 addLine(String text) {
        new UILabel(this).setText(text);
        return this;
    }
}
