// Stand-in for the framework: a column whose whole-number value picks one of its captions.
package cn.cerc.ui.fields;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

public class RadioField extends AbstractField {
    private final List<String> items = new ArrayList<>();

    public RadioField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public RadioField add(String... captions) {
        items.addAll(List.of(captions));
        return this;
    }

    /** The names of the values in order. */
    public RadioField add(Enum<?>... values) {
        for (Enum<?> value : values)
            items.add(value.name());
        return this;
    }

    @Override
    public String getText(DataRow record) {
        int index = record == null ? -1 : record.getInt(field);
        return index >= 0 && index < items.size() ? items.get(index) : "";
    }
}
