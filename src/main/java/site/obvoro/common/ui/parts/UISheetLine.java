/*
 * Writes a tool-bar section of class total, headed by its escaped caption (合计 unless set), then
 * each child's own output in the order added, with no wrapper around the children.
 */
package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** A section of the tool bar with figures (totals) on a line. */
public class UISheetLine extends UIComponent {
    private String caption = "合计";

    public UISheetLine(UIComponent owner) {
        super(owner);
    }

    public UISheetLine setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<section class=\"total\"><h3>%s</h3>", HtmlWriter.escape(caption));
        for (UIComponent child : this)
            child.output(html);
        html.println("</section>");
    }
}
