package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;

/** A column of document numbers with their line, linked to the document's page (TFrmTran + the number's type code). */
public class TBLinkField extends AbstractField {
    private final String itField;

    public TBLinkField(UIComponent owner, String name, String tbNoField, String itField) {
        super(owner, name, tbNoField, 6);
        this.itField = itField;
    }

    public TBLinkField(UIComponent owner, String name, String tbNoField) {
        this(owner, name, tbNoField, null);
    }

    @Override
    public String getText(DataRow record) {
        String tbNo = record.getString(field);
        return tbNo.isEmpty() || itField == null || record.getString(itField).isEmpty() ? tbNo : tbNo + "-" + record.getString(itField);
    }

    @Override
    public void outputCell(HtmlWriter html, DataRow record) {
        String tbNo = record.getString(field);
        if (tbNo.isEmpty())
            return;
        UrlRecord url = new UrlRecord().setSite("TFrmTran%s.modify", Utils.copy(tbNo, 1, 2)).putParam("tbNo", tbNo);
        html.print("<a href=\"%s\">%s</a>", HtmlWriter.escape(url.getUrl()), HtmlWriter.escape(getText(record)));
    }
}
