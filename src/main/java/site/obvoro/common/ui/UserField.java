package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import site.obvoro.common.cache.UserList;

/** A user of the record: shows the name field, or the name of the user code when the record has none. */
public class UserField extends AbstractField {
    private final String nameField;

    public UserField(UIComponent owner, String name, String codeField, String nameField) {
        super(owner, name, codeField);
        this.nameField = nameField;
    }

    @Override
    public String getText(DataRow record) {
        if (record == null)
            return "";
        if (record.hasValue(nameField))
            return record.getString(nameField);
        return UserList.getName(record.getString(field));
    }
}
