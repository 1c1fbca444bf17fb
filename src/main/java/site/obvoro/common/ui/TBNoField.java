/*
 * Renders a document number followed by its status word in brackets, read from a second field of
 * the same record.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** A document number with its status: 草稿 (0), 生效 (1), 作废 (-1). */
public class TBNoField extends AbstractField {
    private final String statusField;

    public TBNoField(UIComponent owner, String name, String tbNoField, String statusField) {
        super(owner, name, tbNoField, 6);
        this.statusField = statusField;
    }

    @Override
    public String getText(DataRow record) {
        if (record == null)
            return "";
        // Any status other than 1 or -1 reads as 草稿; for example, number AB01 with status -1 gives
        // "AB01 (作废)".
        String status = switch (record.getInt(statusField)) {
        case 1 -> "生效";
        case -1 -> "作废";
        default -> "草稿";
        };
        return record.getString(field) + " (" + status + ")";
    }
}
