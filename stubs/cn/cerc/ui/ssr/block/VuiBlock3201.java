// Stand-in for the framework: a chunk line of its own slot layout (3201).
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;

public class VuiBlock3201 extends VuiBlock {

    public VuiBlock3201(UIComponent owner) {
        super(owner);
    }
}
