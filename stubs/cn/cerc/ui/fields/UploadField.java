// Stand-in for the framework: a file input of an upload form.
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UploadField extends AbstractField {
    private boolean multiple;

    public UploadField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public UploadField setMultiple(boolean multiple) {
        this.multiple = multiple;
        return this;
    }

    @Override
    public void outputInput(HtmlWriter html, DataRow record) {
        html.print("<label for=\"%s\">%s</label> <input type=\"file\" id=\"%1$s\" name=\"%1$s\"%s>",
                HtmlWriter.escape(field), HtmlWriter.escape(name), multiple ? " multiple" : "");
    }

    /** The files come in the multipart body, which the form reads itself. */
    @Override
    public void readRequest(javax.servlet.http.HttpServletRequest request, DataRow record) {
    }
}
