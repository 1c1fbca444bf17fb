/*
 * Groups child parts inside a fieldset element whose legend shows the escaped title. The title
 * defaults to empty, so the legend is always written.
 */
package site.obvoro.common.ui;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** A group of parts under a title. */
public class UIFieldset extends UIComponent {
    private String title = "";

    public UIFieldset(UIComponent owner) {
        super(owner);
        setRootLabel("fieldset");
    }

    public UIFieldset setTitle(String title) {
        this.title = title;
        return this;
    }

    /** A part added as the next line. */
    public UIFieldset addLine(UIComponent line) {
        // Only the owner is set here; output then writes the fieldset's children in order after
        // the legend.
        line.setOwner(this);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.print("<legend>%s</legend>", HtmlWriter.escape(title));
        for (UIComponent child : this)
            child.output(html);
        endOutput(html);
    }
}
