// Stand-in for the framework: the toggle of a search form that shows its further fields.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class ExpendField extends AbstractField {

    public ExpendField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    @Override
    public void outputInput(HtmlWriter html, DataRow record) {
        html.print("<a href=\"javascript:void(0)\" class=\"expend\">%s</a>", HtmlWriter.escape(name));
    }

    @Override
    public void readRequest(javax.servlet.http.HttpServletRequest request, DataRow record) {
    }
}
