package site.obvoro.common.crm.ui;

import cn.cerc.ui.core.UIComponent;
import site.obvoro.common.ui.SupField;

/** A customer of the record: its name, else its code (shown as a supplier is). */
public class CusField extends SupField {

    public CusField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, codeField, nameField);
    }
}
