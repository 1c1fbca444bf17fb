// Stand-in for the framework: a button with a caption and a value.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIButton extends UIComponent {
    private String text = "";
    private String value = "";

    public UIButton(UIComponent owner) {
        super(owner);
    }

    public UIButton setText(String text) {
        this.text = text;
        return this;
    }

    public UIButton setName(String name) {
        setCssProperty("name", name);
        return this;
    }

    public UIButton setRole(String role) {
        setCssProperty("role", role);
        return this;
    }

    public UIButton setOnclick(String script) {
        setCssProperty("onclick", script);
        return this;
    }

    public UIButton setValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<button type=\"%s\" value=\"%s\"", "submit".equals(getCssProperty("type")) ? "submit" : "button",
                HtmlWriter.escape(value));
        for (String key : new String[] { "name", "role", "onclick" })
            if (getCssProperty(key) != null)
                html.print(" %s=\"%s\"", key, HtmlWriter.escape(getCssProperty(key)));
        html.print(">%s</button>", HtmlWriter.escape(text));
    }
}
