// Stand-in for the framework: an input of a given type.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIInput extends UIComponent {
    private String name = "";
    private String value = "";
    private String inputType = "text";
    private boolean checked;

    public UIInput(UIComponent owner) {
        super(owner);
    }

    public UIInput setName(String name) {
        this.name = name;
        return this;
    }

    public UIInput setValue(String value) {
        this.value = value;
        return this;
    }

    public UIInput setInputType(String inputType) {
        this.inputType = inputType;
        return this;
    }

    /** A hidden input; posted under its id when it has no name. */
    public UIInput setHidden(boolean hidden) {
        this.inputType = hidden ? "hidden" : "text";
        return this;
    }

    public UIInput setPlaceholder(String placeholder) {
        setCssProperty("placeholder", placeholder);
        return this;
    }

    public UIInput setAutofocus(boolean autofocus) {
        if (autofocus)
            setCssProperty("autofocus", "autofocus");
        return this;
    }

    public UIInput setOninput(String script) {
        setCssProperty("oninput", script);
        return this;
    }

    public UIInput setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<input type=\"%s\" name=\"%s\" value=\"%s\"%s", HtmlWriter.escape(inputType),
                HtmlWriter.escape(name.isEmpty() && getId() != null ? getId() : name), HtmlWriter.escape(value), checked ? " checked" : "");
        if (getId() != null)
            html.print(" id=\"%s\"", HtmlWriter.escape(getId()));
        if (getCssClass() != null)
            html.print(" class=\"%s\"", HtmlWriter.escape(getCssClass()));
        for (String key : new String[] { "onclick", "placeholder", "autofocus", "oninput", "role", "disabled", "style", "readonly" })
            if (getCssProperty(key) != null)
                html.print(" %s=\"%s\"", key, HtmlWriter.escape(getCssProperty(key)));
        html.print(">");
    }
}
