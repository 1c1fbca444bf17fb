// Stand-in for the framework: a box that groups parts of a form; the fields in it are written as
// inputs of the record of the form that holds the box.
package cn.cerc.ui.vcl.ext;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.IFieldOwner;

public class UIGroupBox extends UIComponent {

    public UIGroupBox(UIComponent owner) {
        super(owner);
        setRootLabel("fieldset");
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        DataRow record = null;
        for (UIComponent owner = getOwner(); owner != null && record == null; owner = owner.getOwner())
            if (owner instanceof IFieldOwner item)
                record = item.current();
        beginOutput(html);
        for (UIComponent child : this) {
            if (child instanceof AbstractField field) {
                html.print("<div class=\"field\">");
                field.outputInput(html, record);
                html.print("</div>");
            } else
                child.output(html);
        }
        endOutput(html);
    }
}
