package site.obvoro.common.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** The buttons at the foot of a page, as links. */
public class UIFooter extends UIComponent {
    private final List<String[]> buttons = new ArrayList<>();

    public UIFooter(UIComponent owner) {
        super(owner);
    }

    public UIFooter addButton(String caption, String url) {
        buttons.add(new String[] { caption, url });
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (buttons.isEmpty())
            return;
        html.print("<footer>");
        for (String[] button : buttons)
            html.print("<a class=\"button\" href=\"%s\">%s</a> ", HtmlWriter.escape(button[1]),
                    HtmlWriter.escape(button[0]));
        html.println("</footer>");
    }
}
