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

    /** The page that edits the document: TFrmTran + its type code, but for the types kept by pages of other names. */
    public static String modifyPage(String tbNo) {
        String tb = Utils.copy(tbNo, 1, 2);
        return switch (tb) {
        case "CD" -> "TFrmPartSupply.modify";
        case "CB", "CO" -> "FrmTran" + tb + ".modify";
        default -> "TFrmTran" + tb + ".modify";
        };
    }

    @Override
    public void outputCell(HtmlWriter html, DataRow record) {
        String tbNo = record.getString(field);
        if (tbNo.isEmpty())
            return;
        UrlRecord url = new UrlRecord().setSite(modifyPage(tbNo)).putParam("tbNo", tbNo);
        html.print("<a href=\"%s\">%s</a>", HtmlWriter.escape(url.getUrl()), HtmlWriter.escape(getText(record)));
    }
}
