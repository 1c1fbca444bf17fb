package site.obvoro.common.utils;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UrlRecord;
import site.obvoro.common.ui.TBLinkField;

/** HTML pieces that chunk items of pages show. */
public class SsrTemplateUtils {

    /** The document number with its line ("CD001-2"), linked to the document's page. */
    public static String getTBlinkField(DataRow record, String tbNoField, String itField) {
        String tbNo = record.getString(tbNoField);
        if (tbNo.isEmpty())
            return "";
        String it = record.getString(itField);
        String text = it.isEmpty() ? tbNo : tbNo + "-" + it;
        UrlRecord url = new UrlRecord().setSite(TBLinkField.modifyPage(tbNo)).putParam("tbNo", tbNo);
        return String.format("<a href=\"%s\">%s</a>", HtmlWriter.escape(url.getUrl()), HtmlWriter.escape(text));
    }
}
