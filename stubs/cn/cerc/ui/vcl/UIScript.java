// Stand-in for the framework: a script written in the page.
package cn.cerc.ui.vcl;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIScript extends UIComponent {
    private final List<String> lines = new ArrayList<>();

    public UIScript(UIComponent owner) {
        super(owner);
    }

    public UIScript add(String line) {
        lines.add(line);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<script>");
        lines.forEach(html::println);
        html.println("</script>");
    }
}
