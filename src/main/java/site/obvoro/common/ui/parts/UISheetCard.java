package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.other.UrlMenu;

/** A card of a page: a caption with a link beside it, then its lines. */
public class UISheetCard extends UIComponent {
    private String caption = "";
    private final UrlMenu url = new UrlMenu(null);

    public UISheetCard(UIComponent owner) {
        super(owner);
    }

    public UISheetCard setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    /** The link beside the caption; none is shown while it has no name. */
    public UrlMenu getUrl() {
        return url;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<section class=\"card\"><h3>%s", HtmlWriter.escape(caption));
        if (!url.getName().isEmpty())
            url.output(html);
        html.print("</h3>");
        for (UIComponent child : this) {
            html.print("<p>");
            child.output(html);
            html.print("</p>");
        }
        html.println("</section>");
    }
}
