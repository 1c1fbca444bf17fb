/*
 * Shows a supplier column that prefers the record's name field and falls back to the code field
 * the column is bound to.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** A supplier of the record: its name, else its code. */
public class SupField extends AbstractField {
    private final String nameField;

    public SupField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, codeField);
        this.nameField = nameField;
    }

    @Override
    public String getText(DataRow record) {
        // A null record gives an empty cell.
        if (record == null)
            return "";
        return record.hasValue(nameField) ? record.getString(nameField) : record.getString(field);
    }
}
