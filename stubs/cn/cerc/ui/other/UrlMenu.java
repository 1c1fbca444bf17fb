// Stand-in for the framework: a link of a menu.
package cn.cerc.ui.other;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UrlMenu extends UIComponent {
    private String name = "";
    private String url = "";

    public UrlMenu(UIComponent owner) {
        super(owner);
    }

    public UrlMenu setName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public UrlMenu setUrl(String url) {
        this.url = url;
        return this;
    }

    public UrlMenu setCssStyle(String style) {
        setCssProperty("style", style);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<a href=\"%s\"", HtmlWriter.escape(url));
        Object style = getCssProperty("style");
        if (style != null)
            html.print(" style=\"%s\"", HtmlWriter.escape(style));
        html.print(">%s</a> ", HtmlWriter.escape(name));
    }
}
