// Stand-in for the framework: a named figure shown in bold.
package cn.cerc.ui.other;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class StrongItem extends UIComponent {
    private String name = "";
    private Object value;

    public StrongItem(UIComponent owner) {
        super(owner);
    }

    public StrongItem setName(String name) {
        this.name = name;
        return this;
    }

    public StrongItem setValue(Object value) {
        this.value = value;
        return this;
    }

    @Override
    public StrongItem setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<span>%s: <strong", HtmlWriter.escape(name));
        if (getId() != null)
            html.print(" id=\"%s\"", HtmlWriter.escape(getId()));
        html.print(">%s</strong></span>", value instanceof Number number
                ? Utils.formatFloat("0.####", number.doubleValue())
                : HtmlWriter.escape(DataRow.of("v", value).getString("v")));
    }
}
