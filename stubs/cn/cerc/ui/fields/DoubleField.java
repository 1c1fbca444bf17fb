// Stand-in for the framework: a number column or input.
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

public class DoubleField extends AbstractField {

    public DoubleField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public DoubleField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
        setAlign("right");
    }
}
