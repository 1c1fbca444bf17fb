// Stand-in for the framework: a phone block of images (the photos, one under another).
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;

public class Block602 extends Block601 {

    public Block602(UIComponent owner) {
        super(owner);
        setCssClass("block602");
    }
}
