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

    public UIUrl setText(String text) {
        this.text = text;
        return this;
    }

    /** Nothing when no address was set. */
    @Override
    public void output(HtmlWriter html) {
        if (url.getSite() == null)
            return;
        html.print("<a href=\"%s\">%s</a>", HtmlWriter.escape(url.getUrl()), HtmlWriter.escape(text));
    }
}
