/*
 * Writes a list of image sources, in the order added, into one swiper block, with optional
 * previous and next buttons.
 */
package site.obvoro.common.ui.other;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Images shown one at a time, with buttons to go back and forth. */
public class UISwiper extends UIComponent {
    private final List<String> images = new ArrayList<>();
    private boolean buttons;

    public UISwiper(UIComponent owner) {
        super(owner);
    }

    public UISwiper addImage(String src) {
        images.add(src);
        return this;
    }

    public UISwiper showButton() {
        // Once set, the buttons cannot be turned off again.
        this.buttons = true;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"swiper\">");
        for (String src : images)
            html.print("<img src=\"%s\">", HtmlWriter.escape(src));
        if (buttons)
            html.print("<button type=\"button\" class=\"prev\">&lt;</button><button type=\"button\" class=\"next\">&gt;</button>");
        html.println("</div>");
    }
}
