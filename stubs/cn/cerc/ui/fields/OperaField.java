// Stand-in for the framework: a column of links built for each record.
package cn.cerc.ui.fields;

import java.util.function.BiConsumer;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

public class OperaField extends AbstractField {
    public OperaField(UIComponent owner) {
        this(owner, "操作", 3);
    }

    public OperaField(UIComponent owner, String name, int width) {
        super(owner, name, null, width);
        this.value = "内容";
    }

    @Override
    public OperaField setShortName(String shortName) {
        super.setShortName(shortName);
        return this;
    }

    @Override
    public OperaField createUrl(BiConsumer<DataRow, UrlRecord> buildUrl) {
        super.createUrl(buildUrl);
        return this;
    }

    @Override
    public void outputCell(HtmlWriter html, DataRow record) {
        if (buildUrl == null) {
            super.outputCell(html, record);
            return;
        }
        UrlRecord url = new UrlRecord();
        if (buildUrl != null)
            buildUrl.accept(record, url);
        String text = url.getName() != null ? url.getName() : value;
        if ((url.getSite() == null || url.getSite().isEmpty()) && url.getParams().isEmpty())
            html.print(HtmlWriter.escape(text));
        else if (url.getHintMsg() != null)
            html.print("<a href=\"%s\" onclick=\"return confirm('%s')\">%s</a>", HtmlWriter.escape(url.getUrl()),
                    HtmlWriter.escape(url.getHintMsg().replace("'", "\\'")), HtmlWriter.escape(text));
        else
            html.print("<a href=\"%s\">%s</a>", HtmlWriter.escape(url.getUrl()), HtmlWriter.escape(text));
    }
}
