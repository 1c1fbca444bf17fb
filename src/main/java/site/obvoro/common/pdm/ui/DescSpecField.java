package site.obvoro.common.pdm.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** A column of a part's name and spec (Desc_, Spec_), the part given by its code field. */
public class DescSpecField extends AbstractField {

    private final String codeField;
    private String descField = "Desc_";
    private String specField = "Spec_";

    public DescSpecField(UIComponent owner, String name, String codeField) {
        super(owner, name, codeField, 8);
        this.codeField = codeField;
    }

    /** The column is named field; the part's code is read from codeField. */
    public DescSpecField(UIComponent owner, String name, String field, String codeField) {
        super(owner, name, field, 8);
        this.codeField = codeField;
    }

    /** The field of the name, when it is not Desc_. */
    public DescSpecField setDescField(String descField) {
        this.descField = descField;
        return this;
    }

    /** The field of the spec, when it is not Spec_. */
    public DescSpecField setSpecField(String specField) {
        this.specField = specField;
        return this;
    }

    @Override
    public String getText(DataRow record) {
        if (record == null)
            return "";
        String spec = record.getString(specField);
        return spec.isEmpty() ? record.getString(descField) : record.getString(descField) + " " + spec;
    }

    @Override
    public void outputCell(HtmlWriter html, DataRow record) {
        html.print("<span class=\"code\">%s</span> %s", HtmlWriter.escape(record.getString(codeField)),
                HtmlWriter.escape(getText(record)));
    }
}
