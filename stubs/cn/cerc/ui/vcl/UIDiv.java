// Stand-in for the framework: a div holding other parts.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UIDiv extends UIComponent {

    public UIDiv(UIComponent owner) {
        super(owner);
        setRootLabel("div");
    }
}
