// Stand-in for the framework: the row number column of a grid.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

public class ItField extends AbstractField {

    public ItField(UIComponent owner) {
        super(owner, "序", "_it_", 2);
    }

    public ItField(UIComponent owner, String name, int width) {
        super(owner, name, "_it_", width);
    }

    @Override
    public String getText(DataRow record) {
        return record == null || record.dataSet() == null ? "" : String.valueOf(record.dataSet().recNo());
    }
}
