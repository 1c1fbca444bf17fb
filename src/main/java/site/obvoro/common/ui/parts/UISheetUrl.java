/*
 * Collects links as UrlRecord objects and writes them as a titled tool-bar section, one paragraph
 * a link, in the order added; the caption is 相关操作 unless set.
 */
package site.obvoro.common.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/** A section of the tool bar with links. */
public class UISheetUrl extends UIComponent {
    private final List<UrlRecord> urls = new ArrayList<>();
    private String caption = "相关操作";

    public UISheetUrl(UIComponent owner) {
        super(owner);
    }

    public UISheetUrl setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    public List<UrlRecord> getUrls() {
        return urls;
    }

    /**
     * Adds an empty record and returns it for the caller to fill; output reads it only when the
     * page is written.
     */
    public UrlRecord addUrl() {
        UrlRecord url = new UrlRecord();
        urls.add(url);
        return url;
    }

    public UrlRecord addUrl(UrlRecord url) {
        urls.add(url);
        return url;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<section class=\"links\"><h3>%s</h3>", HtmlWriter.escape(caption));
        // A link with a hint message asks for confirmation on click and is followed only when the
        // user agrees.
        for (UrlRecord url : urls)
            html.print("<p><a href=\"%s\"%s>%s</a></p>", HtmlWriter.escape(url.getUrl()),
                    url.getHintMsg() == null ? ""
                            : String.format(" onclick=\"return confirm('%s')\"", HtmlWriter.escape(url.getHintMsg())),
                    HtmlWriter.escape(url.getName()));
        html.println("</section>");
    }
}
