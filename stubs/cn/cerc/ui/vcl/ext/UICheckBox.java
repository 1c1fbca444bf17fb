// Stand-in for the framework: a checkbox.
package cn.cerc.ui.vcl.ext;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UICheckBox extends UIComponent {
    private String name = "";
    private String value = "";
    private boolean checked;

    public UICheckBox(UIComponent owner) {
        super(owner);
    }

    public UICheckBox setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public UICheckBox setName(String name) {
        this.name = name;
        return this;
    }

    public UICheckBox setRole(String role) {
        setCssProperty("role", role);
        return this;
    }

    public UICheckBox setValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<input type=\"checkbox\" name=\"%s\" value=\"%s\"%s", HtmlWriter.escape(name),
                HtmlWriter.escape(value), checked ? " checked" : "");
        Object role = getCssProperty("role");
        if (role != null)
            html.print(" role=\"%s\"", HtmlWriter.escape(role));
        html.print(">");
    }
}
