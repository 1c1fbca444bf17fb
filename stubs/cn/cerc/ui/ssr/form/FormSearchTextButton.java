// Stand-in for the framework: the search box of a search form, with its button.
package cn.cerc.ui.ssr.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.ssr.core.SsrBlock;

public class FormSearchTextButton extends SsrBlock {

    public FormSearchTextButton() {
        super("查询", "SearchText_");
    }

    @Override
    public FormSearchTextButton field(String field) {
        super.field(field);
        return this;
    }

    private String maxRecord;

    /** The field of the number of records to load, shown beside the search box. */
    public FormSearchTextButton maxRecord(String maxRecord) {
        this.maxRecord = maxRecord;
        return this;
    }

    @Override
    public java.util.List<String> fields() {
        return maxRecord == null ? super.fields() : java.util.List.of(field, maxRecord);
    }

    @Override
    public void readRequest(javax.servlet.http.HttpServletRequest request, DataRow row) {
        for (String item : fields()) {
            String value = request.getParameter(item);
            if (value != null)
                row.setValue(item, value);
        }
    }

    @Override
    public FormSearchTextButton autofocus(boolean autofocus) {
        super.autofocus(autofocus);
        return this;
    }

    @Override
    public void outputForm(HtmlWriter out, DataRow row) {
        out.print("<input type=\"search\" name=\"%s\" value=\"%s\" placeholder=\"%s\"%s> ", HtmlWriter.escape(field),
                HtmlWriter.escape(row == null ? "" : row.getString(field)), HtmlWriter.escape("请输入搜索条件"),
                autofocus ? " autofocus" : "");
        if (maxRecord != null)
            out.print("<input type=\"number\" name=\"%s\" value=\"%s\"> ", HtmlWriter.escape(maxRecord),
                    HtmlWriter.escape(row == null ? "" : row.getString(maxRecord)));
    }
}
