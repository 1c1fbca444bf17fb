// Stand-in for the framework: an HTML form that posts back to the page.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIForm extends UIComponent {
    private String action = "";
    private String method = "post";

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

    public UIForm setMethod(String method) {
        this.method = method;
        return this;
    }

    @Override
    protected void beginOutput(HtmlWriter html) {
        html.print("<form id=\"%s\" method=\"%s\" action=\"%s\">", HtmlWriter.escape(getOrCreateId()), method,
                HtmlWriter.escape(action));
    }
}
