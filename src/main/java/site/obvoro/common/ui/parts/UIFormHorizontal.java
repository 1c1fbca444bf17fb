package site.obvoro.common.ui.parts;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.IFieldOwner;
import cn.cerc.ui.vcl.UIForm;

/** An edit form: one input a field, posted back by the page's save button. */
public class UIFormHorizontal extends UIForm implements IFieldOwner {
    private final HttpServletRequest request;
    private DataRow record = new DataRow();

    public UIFormHorizontal(UIComponent owner, HttpServletRequest request) {
        super(owner);
        this.request = request;
    }

    public UIFormHorizontal setRecord(DataRow record) {
        this.record = record;
        return this;
    }

    @Override
    public DataRow current() {
        return record;
    }

    /** Reads the posted fields into the record when the form was posted; gives the value of its button, else null. */
    public String readAll() {
        String submit = request.getParameter("opera");
        if (submit == null || submit.isEmpty())
            return null;
        for (UIComponent child : this)
            if (child instanceof AbstractField field)
                field.readRequest(request, record);
        return submit;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        for (UIComponent child : this) {
            if (child instanceof AbstractField field) {
                html.print("<div class=\"field\">");
                field.outputInput(html, record);
                html.println("</div>");
            } else
                child.output(html);
        }
        endOutput(html);
    }
}
