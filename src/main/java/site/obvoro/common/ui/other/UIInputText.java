/*
 * A text input whose id doubles as its form name, so the posted value arrives under the same key,
 * num by default.
 */
package site.obvoro.common.ui.other;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** The quantity input of a page's footer (id num), read by the page's script when it adds. */
public class UIInputText extends UIComponent {
    private String value = "";
    private String style;

    public UIInputText() {
        setId("num");
    }

    public UIInputText setValue(String value) {
        this.value = value;
        return this;
    }

    public UIInputText setStyle(String style) {
        this.style = style;
        return this;
    }

    @Override
    public UIInputText setOwner(UIComponent owner) {
        super.setOwner(owner);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        // The style attribute is left out while no style is set.
        html.print("<input type=\"text\" id=\"%s\" name=\"%s\" value=\"%s\"%s>", HtmlWriter.escape(getId()),
                HtmlWriter.escape(getId()), HtmlWriter.escape(value),
                style == null ? "" : " style=\"" + HtmlWriter.escape(style) + "\"");
    }
}
