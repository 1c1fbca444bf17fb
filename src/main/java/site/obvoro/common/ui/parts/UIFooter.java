package site.obvoro.common.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** The buttons at the foot of a page, as links. */
public class UIFooter extends UIComponent {
    private final List<String[]> buttons = new ArrayList<>();
    private String checkAllTargetId;

    public UIFooter(UIComponent owner) {
        super(owner);
    }

    public UIFooter addButton(String caption, String url) {
        buttons.add(new String[] { caption, url });
        return this;
    }

    /** A box that ticks or clears every checkbox of that name. */
    public UIFooter setCheckAllTargetId(String checkAllTargetId) {
        this.checkAllTargetId = checkAllTargetId;
        return this;
    }

    /** The place of the parts written before the buttons (a quantity input, a note). */
    public UIComponent getOperation() {
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (buttons.isEmpty() && checkAllTargetId == null && getComponents().isEmpty())
            return;
        html.print("<footer>");
        if (checkAllTargetId != null)
            html.print("<label><input type=\"checkbox\" onclick=\"checkAll('%s', this.checked)\">全选</label> ",
                    HtmlWriter.escape(checkAllTargetId));
        for (UIComponent child : this)
            child.output(html);
        for (String[] button : buttons)
            html.print("<a class=\"button\" href=\"%s\">%s</a> ", HtmlWriter.escape(button[1]),
                    HtmlWriter.escape(button[0]));
        html.println("</footer>");
    }
}
