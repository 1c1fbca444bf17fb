package site.obvoro.common.pdm.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** A column of a part's name and spec (Desc_, Spec_), the part given by its code field. */
public class DescSpecField extends AbstractField {

    public DescSpecField(UIComponent owner, String name, String codeField) {
        super(owner, name, codeField, 8);
    }

    @Override
    public String getText(DataRow record) {
        if (record == null)
            return "";
        String spec = record.getString("Spec_");
        return spec.isEmpty() ? record.getString("Desc_") : record.getString("Desc_") + " " + spec;
    }

    @Override
    public void outputCell(HtmlWriter html, DataRow record) {
        html.print("<span class=\"code\">%s</span> %s", HtmlWriter.escape(record.getString(field)),
                HtmlWriter.escape(getText(record)));
    }
}
