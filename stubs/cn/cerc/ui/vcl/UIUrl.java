// Stand-in for the framework: a link.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

public class UIUrl extends UIComponent {
    private final UrlRecord url = new UrlRecord();
    private String text;

    public UIUrl() {
        this(null);
    }

    public UIUrl(UIComponent owner) {
        super(owner);
    }

    public UIUrl setSite(String site) {
        url.setSite(site);
        return this;
    }

    public UIUrl setSite(String format, Object... args) {
        url.setSite(format, args);
        return this;
    }

    public UIUrl putParam(String key, String value) {
        url.putParam(key, value);
        return this;
    }

    /** The address as it stands. */
    public UIUrl setHref(String href) {
        url.setSite(href);
        return this;
    }

    public UIUrl setTarget(String target) {
        setCssProperty("target", target);
        return this;
    }

    public UIUrl setOnclick(String script) {
        setCssProperty("onclick", script);
        return this;
    }

    public UIUrl setText(String text) {
        this.text = text;
        return this;
    }

    /** Nothing when no address was set; the text, else the parts inside. */
    @Override
    public void output(HtmlWriter html) {
        if (url.getSite() == null)
            return;
        html.print("<a href=\"%s\"", HtmlWriter.escape(url.getUrl()));
        if (getCssClass() != null)
            html.print(" class=\"%s\"", HtmlWriter.escape(getCssClass()));
        for (String key : new String[] { "target", "onclick" })
            if (getCssProperty(key) != null)
                html.print(" %s=\"%s\"", key, HtmlWriter.escape(getCssProperty(key)));
        html.print(">");
        if (text != null)
            html.print(HtmlWriter.escape(text));
        else
            for (UIComponent child : getComponents())
                child.output(html);
        html.print("</a>");
    }
}
