// Stand-in for the framework: a phone block of a product: picture, title (HTML), description,
// remark (HTML) and a button.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;

public class Block401 extends UIComponent {
    private final UIImage product;
    private final UISpan title;
    private final UISpan describe;
    private final UISpan remark;
    private final UIButton button;

    public Block401(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block401");
        product = new UIImage(this);
        title = new UISpan(this);
        title.setCssClass("title");
        describe = new UISpan(this);
        describe.setCssClass("describe");
        remark = new UISpan(this);
        remark.setCssClass("remark");
        button = new UIButton(this);
    }

    public UIImage getProduct() {
        return product;
    }

    public Block401 setTitle(String format, Object... args) {
        title.setText(args.length == 0 ? format : String.format(format, args));
        return this;
    }

    public UISpan getDescribe() {
        return describe;
    }

    public UISpan getRemark() {
        return remark;
    }

    public UIButton getButton() {
        return button;
    }
}
