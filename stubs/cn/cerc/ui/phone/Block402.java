// Stand-in for the framework: a phone block of a document line: picture, title (HTML), a
// quantity with its plus and minus buttons, description and remark (HTML).
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UISpan;

public class Block402 extends UIComponent {
    private final UIImage product;
    private final UISpan title;
    private final UIButton diff;
    private final UIInput input;
    private final UIButton add;
    private final UISpan describe;
    private final UISpan remark;

    public Block402(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block402");
        product = new UIImage(this);
        title = new UISpan(this);
        title.setCssClass("title");
        diff = new UIButton(this).setText("-");
        input = new UIInput(this);
        add = new UIButton(this).setText("+");
        describe = new UISpan(this);
        describe.setCssClass("describe");
        remark = new UISpan(this);
        remark.setCssClass("remark");
    }

    public Block402 setRole(String role) {
        setCssProperty("role", role);
        return this;
    }

    public Block402 setDataName(String name) {
        setCssProperty("data-name", name);
        return this;
    }

    public Block402 setDataJson(String json) {
        setCssProperty("data-json", json);
        return this;
    }

    public Block402 setTitle(String text) {
        title.setText(text);
        return this;
    }

    public UIImage getProduct() {
        return product;
    }

    public UIInput getInput() {
        return input;
    }

    public UIButton getAdd() {
        return add;
    }

    public UIButton getDiff() {
        return diff;
    }

    public UISpan getDescribe() {
        return describe;
    }

    public UISpan getRemark() {
        return remark;
    }
}
