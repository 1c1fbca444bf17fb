// Stand-in for the framework: a span of text written as given (HTML), with an optional role.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UISpan extends UIComponent {
    private String text = "";
    private String url;

    public UISpan() {
        setRootLabel("span");
    }

    public UISpan(UIComponent owner) {
        super(owner);
        setRootLabel("span");
    }

    public UISpan setText(String text) {
        this.text = text;
        return this;
    }

    public UISpan setText(String format, Object... args) {
        this.text = String.format(format, args);
        return this;
    }

    public String getText() {
        return text;
    }

    /** The text links to the address. */
    public UISpan setUrl(String url) {
        this.url = url;
        return this;
    }

    public UISpan setCssStyle(String style) {
        setCssProperty("style", style);
        return this;
    }

    public UISpan setRole(String role) {
        setCssProperty("role", role);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        if (url != null)
            html.print("<a href=\"%s\">%s</a>", HtmlWriter.escape(url), text);
        else
            html.print(text);
        endOutput(html);
    }
}
