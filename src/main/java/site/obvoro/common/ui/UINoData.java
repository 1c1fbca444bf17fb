package site.obvoro.common.ui;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** The notice of a list with nothing in it. */
public class UINoData extends UIComponent {

    public UINoData(UIComponent owner) {
        super(owner);
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class=\"noData\">没有找到符合条件的数据</div>");
    }
}
