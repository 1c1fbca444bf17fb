// Stand-in for the framework: an HTML form that posts back to the page.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIForm extends UIComponent {
    private String action = "";
    private String method = "post";
    private String enctype;

    public UIForm(UIComponent owner) {
        super(owner);
        setRootLabel("form");
    }

    public UIForm setAction(String action) {
        this.action = action;
        return this;
    }

    public String getAction() {
        return action;
    }

    /** A hidden input that posts the value with the form. */
    public UIForm addHidden(String name, String value) {
        new UIComponent(this) {
            @Override
            public void output(HtmlWriter html) {
                html.print("<input type=\"hidden\" name=\"%s\" value=\"%s\">", HtmlWriter.escape(name),
                        HtmlWriter.escape(value));
            }
        };
        return this;
    }

    /** How the form posts, e.g. "multipart/form-data" to send files. */
    public UIForm setEnctype(String enctype) {
        this.enctype = enctype;
        return this;
    }

    public UIForm setRole(String role) {
        setCssProperty("role", role);
        return this;
    }

    public UIForm setMethod(String method) {
        this.method = method;
        return this;
    }

    @Override
    protected void beginOutput(HtmlWriter html) {
        html.print("<form id=\"%s\" method=\"%s\" action=\"%s\"", HtmlWriter.escape(getOrCreateId()), method,
                HtmlWriter.escape(action));
        if (enctype != null)
            html.print(" enctype=\"%s\"", HtmlWriter.escape(enctype));
        if (getCssClass() != null)
            html.print(" class=\"%s\"", HtmlWriter.escape(getCssClass()));
        if (getCssProperty("role") != null)
            html.print(" role=\"%s\"", HtmlWriter.escape(getCssProperty("role")));
        html.print(">");
    }

    /** The fields made on the form itself are written as its inputs (of no record). */
    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        beginOutput(html);
        for (UIComponent child : this) {
            if (child instanceof cn.cerc.ui.fields.AbstractField field)
                field.outputInput(html, null);
            else
                child.output(html);
        }
        endOutput(html);
    }
}
