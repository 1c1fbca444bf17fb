package site.obvoro.common.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** The head of a page: its title. */
public class UIHeader extends UIComponent {
    private String pageTitle;
    private final List<String[]> leftMenus = new ArrayList<>();

    public UIHeader(UIComponent owner) {
        super(owner);
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public UIHeader setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
        return this;
    }

    /** A link back to a page that leads here (a form, or a script as given), shown before the title. */
    public UIHeader addLeftMenu(String url, String caption) {
        leftMenus.add(new String[] { url, caption });
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<header><a href=\"/\">菜单</a> ");
        for (String[] menu : leftMenus)
            html.print("&gt; <a href=\"%s%s\">%s</a> ", menu[0].startsWith("javascript:") ? "" : "/forms/",
                    HtmlWriter.escape(menu[0]), HtmlWriter.escape(menu[1]));
        html.print("<h1>%s</h1>", HtmlWriter.escape(pageTitle));
        for (UIComponent child : this)
            child.output(html);
        html.println("</header>");
    }
}
