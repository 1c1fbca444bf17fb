// Stand-in for the framework: the search box of a search form, with its button.
package cn.cerc.ui.ssr.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.ssr.core.SsrBlock;

public class FormSearchTextButton extends SsrBlock {
    private boolean autofocus;

    public FormSearchTextButton() {
        super("查询", "SearchText_");
    }

    @Override
    public FormSearchTextButton field(String field) {
        super.field(field);
        return this;
    }

    public FormSearchTextButton autofocus(boolean autofocus) {
        this.autofocus = autofocus;
        return this;
    }

    @Override
    public void outputForm(HtmlWriter out, DataRow row) {
        out.print("<input type=\"search\" name=\"%s\" value=\"%s\" placeholder=\"%s\"%s> ", HtmlWriter.escape(field),
                HtmlWriter.escape(row == null ? "" : row.getString(field)), HtmlWriter.escape("请输入搜索条件"),
                autofocus ? " autofocus" : "");
    }
}
