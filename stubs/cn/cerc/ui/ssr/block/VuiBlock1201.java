// Stand-in for the framework: a chunk line of its own slot layout (1201).
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;

public class VuiBlock1201 extends VuiBlock {

    public VuiBlock1201(UIComponent owner) {
        super(owner);
    }
}
