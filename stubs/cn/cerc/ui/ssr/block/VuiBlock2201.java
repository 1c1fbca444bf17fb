// Stand-in for the framework: a chunk line of its own slot layout (2201).
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;

public class VuiBlock2201 extends VuiBlock {

    public VuiBlock2201(UIComponent owner) {
        super(owner);
    }
}
