// Stand-in for the framework: a button that posts its form with its name (else its id) and value.
package cn.cerc.ui.fields;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class ButtonField extends UIComponent {
    private String caption;
    private final String name;
    private String value;

    public ButtonField(UIComponent owner, String caption, String name, String value) {
        super(owner);
        this.caption = caption;
        this.name = name;
        this.value = value;
    }

    public ButtonField(UIComponent owner, String caption, String name) {
        this(owner, caption, name, null);
    }

    /** The value the button posts. */
    public ButtonField setData(String value) {
        this.value = value;
        return this;
    }

    /** The caption of the button. */
    public ButtonField setName(String caption) {
        this.caption = caption;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<button type=\"submit\" name=\"%s\" value=\"%s\">%s</button>",
                HtmlWriter.escape(name != null ? name : getId()), HtmlWriter.escape(value), HtmlWriter.escape(caption));
    }
}
