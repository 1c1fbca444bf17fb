package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** The head of a page: its title. */
public class UIHeader extends UIComponent {
    private String pageTitle;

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

    @Override
    public void output(HtmlWriter html) {
        html.println("<header><a href=\"/\">菜单</a> <h1>%s</h1></header>", HtmlWriter.escape(pageTitle));
    }
}
