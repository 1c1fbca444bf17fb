// Stand-in for the framework: a code input with the name it stands for beside it; a picker
// (dialog) fills the code, so a read-only code is still posted and read.
package cn.cerc.ui.fields;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class CodeNameField extends AbstractField {
    private String nameField;

    public CodeNameField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    /** The field of the record that holds the name of the code. */
    public String getNameField() {
        return nameField != null ? nameField : field + "_name";
    }

    public CodeNameField setNameField(String nameField) {
        this.nameField = nameField;
        return this;
    }

    @Override
    public void outputInput(HtmlWriter html, DataRow record) {
        super.outputInput(html, record);
        html.print(" <span id=\"%s\">%s</span>", HtmlWriter.escape(getNameField()),
                HtmlWriter.escape(record == null ? "" : record.getString(getNameField())));
    }

    @Override
    public void readRequest(HttpServletRequest request, DataRow record) {
        String text = request.getParameter(field);
        if (text != null)
            record.setValue(field, text);
    }
}
