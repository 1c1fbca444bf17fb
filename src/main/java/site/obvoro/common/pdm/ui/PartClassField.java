/*
 * Turns a part's class path into the text of a grid column by joining whichever of the three fixed
 * class fields hold a value. The constructors only pass their arguments on to the base field.
 */
package site.obvoro.common.pdm.ui;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** A column of a part's class: Class1_, Class2_ and Class3_ joined by "->". */
public class PartClassField extends AbstractField {

    public PartClassField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public PartClassField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    @Override
    public String getText(DataRow record) {
        if (record == null)
            return "";
        List<String> items = new ArrayList<>();
        // The field given to the constructor is not read here, because the three class fields are
        // fixed. With Class1_ "A", no value in Class2_ and Class3_ "C", the text is "A->C".
        for (String field : new String[] { "Class1_", "Class2_", "Class3_" })
            if (record.hasValue(field))
                items.add(record.getString(field));
        // When none of the three is set, the list is empty and the text is the empty string.
        return String.join("->", items);
    }
}
