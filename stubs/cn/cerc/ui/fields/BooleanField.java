// Stand-in for the framework: a yes/no column, or a checkbox in a form.
package cn.cerc.ui.fields;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class BooleanField extends AbstractField {
    private String trueText = "是";
    private String falseText = "否";

    public BooleanField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public BooleanField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public BooleanField setBooleanText(String trueText, String falseText) {
        this.trueText = trueText;
        this.falseText = falseText;
        return this;
    }

    private java.util.function.Supplier<String> customValue;
    private boolean checkedAll;

    /** The head of the column ticks or clears all its boxes. */
    public BooleanField allowCheckedAll(boolean checkedAll) {
        this.checkedAll = checkedAll;
        return this;
    }

    /** In a grid, a checkbox a record whose value the supplier gives for the record being written. */
    public BooleanField setCustomValue(java.util.function.Supplier<String> customValue) {
        this.customValue = customValue;
        return this;
    }

    @Override
    public void outputTitle(HtmlWriter html) {
        if (checkedAll)
            html.print("<input type=\"checkbox\" onclick=\"checkAll('%s', this.checked)\"> ", HtmlWriter.escape(field));
        super.outputTitle(html);
    }

    @Override
    public void outputCell(HtmlWriter html, DataRow record) {
        if (customValue == null) {
            super.outputCell(html, record);
            return;
        }
        html.print("<input type=\"checkbox\" name=\"%s\" value=\"%s\">", HtmlWriter.escape(field),
                HtmlWriter.escape(customValue.get()));
    }

    @Override
    protected void outputEditor(HtmlWriter html, DataRow record) {
        html.print("<input type=\"checkbox\" name=\"%s\" value=\"1\" data-rec=\"%d\"%s>", HtmlWriter.escape(field),
                record.dataSet().records().indexOf(record) + 1, record.getBoolean(field) ? " checked" : "");
    }

    @Override
    public String getText(DataRow record) {
        return record != null && record.getBoolean(field) ? trueText : falseText;
    }

    @Override
    public void outputInput(HtmlWriter html, DataRow record) {
        html.print("<label for=\"%s\">%s</label> ", HtmlWriter.escape(field), HtmlWriter.escape(name));
        html.print("<input type=\"checkbox\" id=\"%s\" name=\"%s\" value=\"1\"%s%s>", HtmlWriter.escape(field),
                HtmlWriter.escape(field), record != null && record.getBoolean(field) ? " checked" : "",
                readonly ? " disabled" : "");
    }

    /** An unchecked box posts nothing, which reads as false. */
    @Override
    public void readRequest(HttpServletRequest request, DataRow record) {
        if (field == null || readonly)
            return;
        record.setValue(field, request.getParameter(field) != null);
    }
}
