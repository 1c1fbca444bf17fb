// Stand-in for the framework: a date column or input (yyyy-MM-dd).
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

public class DateField extends AbstractField {

    public DateField(UIComponent owner, String name, String field) {
        super(owner, name, field, 5);
    }

    public DateField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    /** The day of the record's value. */
    @Override
    public String getText(DataRow record) {
        String text = super.getText(record);
        return text.length() > 10 ? text.substring(0, 10) : text;
    }
}
