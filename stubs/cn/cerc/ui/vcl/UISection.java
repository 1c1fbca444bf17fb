// Stand-in for the framework: a section holding other parts.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UISection extends UIComponent {

    public UISection(UIComponent owner) {
        super(owner);
        setRootLabel("section");
    }
}
