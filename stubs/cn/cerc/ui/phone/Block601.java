// Stand-in for the framework: a phone block of images (the main images, in a row).
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIImage;

public class Block601 extends UIComponent {

    public Block601(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block601");
    }

    public Block601 addImage(String src) {
        new UIImage(this).setSrc(src);
        return this;
    }
}
