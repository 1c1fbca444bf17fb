// Stand-in for the framework: a button that posts its form with its name (else its id) and value.
package cn.cerc.ui.fields;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class ButtonField extends UIComponent {
    private String caption;
    private final String name;
    private String value;
    private String type = "submit";
    private String onclick;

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

    /** The button's type: submit (the default) or button (posts nothing). */
    public ButtonField setType(String type) {
        this.type = type;
        return this;
    }

    /** Script that runs when the button is clicked. */
    public ButtonField setOnclick(String onclick) {
        this.onclick = onclick;
        return this;
    }

    /** The class of the button on a phone. */
    public ButtonField setCSSClass_phone(String cssClass) {
        setCssClass(cssClass);
        return this;
    }

    /** The value the button posts. */
    public String getData() {
        return value;
    }

    /** The caption of the button. */
    public String getName() {
        return caption;
    }

    /** The request was posted by this button: its name came with its value. */
    public boolean isPosted(javax.servlet.http.HttpServletRequest request) {
        String text = request.getParameter(name != null ? name : getId());
        return text != null && text.equals(value);
    }

    /** The caption of the button. */
    public ButtonField setName(String caption) {
        this.caption = caption;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<button type=\"%s\" name=\"%s\" value=\"%s\"", HtmlWriter.escape(type),
                HtmlWriter.escape(name != null ? name : getId()), HtmlWriter.escape(value));
        if (onclick != null)
            html.print(" onclick=\"%s\"", HtmlWriter.escape(onclick));
        html.print(">%s</button>", HtmlWriter.escape(caption));
    }
}
