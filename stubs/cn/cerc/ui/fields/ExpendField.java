// Stand-in for the framework: the toggle that shows further fields: of a search form, or the
// folded lines of a grid's record.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class ExpendField extends AbstractField {

    public ExpendField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public ExpendField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    @Override
    public void outputCell(HtmlWriter html, DataRow record) {
        html.print("<a href=\"javascript:void(0)\" class=\"expend\" onclick=\"toggleExpend(this)\">%s</a>",
                HtmlWriter.escape(name));
    }

    @Override
    public void outputInput(HtmlWriter html, DataRow record) {
        html.print("<a href=\"javascript:void(0)\" class=\"expend\">%s</a>", HtmlWriter.escape(name));
    }

    @Override
    public void readRequest(javax.servlet.http.HttpServletRequest request, DataRow record) {
    }
}
