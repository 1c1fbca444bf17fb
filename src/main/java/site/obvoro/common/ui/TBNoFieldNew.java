/*
 * Writes each cell as the document number, linked when buildUrl is set, then a span naming the
 * status. The span's class holds the raw status number, for example status-1 for -1.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import site.obvoro.common.TBStatusEnum;

/** A column of document numbers with the status of each document (TBStatusEnum in the status field). */
public class TBNoFieldNew extends AbstractField {
    private final String statusField;

    public TBNoFieldNew(UIComponent owner, String name, String tbNoField, String statusField) {
        super(owner, name, tbNoField, 6);
        this.statusField = statusField;
    }

    /** The name of the document's status. */
    public static String statusName(DataRow record, String statusField) {
        int status = record.getInt(statusField);
        // The status is used as the ordinal of TBStatusEnum, so values outside its range give an
        // empty name instead of an exception.
        return status >= 0 && status < TBStatusEnum.values().length ? TBStatusEnum.values()[status].name() : "";
    }

    @Override
    public void outputCell(HtmlWriter html, DataRow record) {
        String text = HtmlWriter.escape(record.getString(field));
        // The number is escaped before it is wrapped, and buildUrl fills the link's URL from the
        // record.
        if (buildUrl != null) {
            UrlRecord url = new UrlRecord();
            buildUrl.accept(record, url);
            text = String.format("<a href=\"%s\">%s</a>", HtmlWriter.escape(url.getUrl()), text);
        }
        html.print("%s <span class=\"status%d\">%s</span>", text, record.getInt(statusField),
                statusName(record, statusField));
    }
}
