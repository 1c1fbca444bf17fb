// Stand-in for the framework: a phone block of a search box and its button.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIInput;

public class Block104 extends UIComponent {
    private final UIInput input;
    private final UIButton submit;

    public Block104(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block104");
        input = new UIInput(this).setInputType("search");
        submit = new UIButton(this).setText("搜索");
        submit.setCssProperty("type", "submit");
    }

    public UIInput getInput() {
        return input;
    }

    public UIButton getSubmit() {
        return submit;
    }
}
