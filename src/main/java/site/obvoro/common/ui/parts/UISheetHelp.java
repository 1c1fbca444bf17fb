package site.obvoro.common.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** A section of the tool bar with lines of help. */
public class UISheetHelp extends UIComponent {
    private final List<String> lines = new ArrayList<>();
    private String caption = "操作提示";

    public UISheetHelp(UIComponent owner) {
        super(owner);
    }

    public UISheetHelp setCaption(String caption) {
        this.caption = caption;
        return this;
    }

    /** A line of the page's own text, markup included; the values put into its format are shown as text. */
    public UISheetHelp addLine(String format, Object... args) {
        lines.add(args.length == 0 ? format : String.format(format, java.util.Arrays.stream(args)
                .map(arg -> arg instanceof String text ? HtmlWriter.escape(text) : arg).toArray()));
        return this;
    }

    public List<String> getLines() {
        return lines;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<section class=\"help\"><h3>%s</h3>", HtmlWriter.escape(caption));
        for (String line : lines)
            html.print("<p>%s</p>", line);
        html.println("</section>");
    }
}
