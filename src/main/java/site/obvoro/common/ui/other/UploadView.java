package site.obvoro.common.ui.other;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.ui.core.UIComponent;
import site.obvoro.common.ui.parts.UIFormBase;

/** A form that posts files (multipart) to its action, with the values of its record. */
public class UploadView extends UIFormBase {
    private final HttpServletRequest request;

    public UploadView(UIComponent owner, HttpServletRequest request) {
        super(owner, request);
        this.request = request;
        setEnctype("multipart/form-data");
    }

    /** Takes the fields the request names into the record, those under the toggle included. */
    public String readAll() {
        for (cn.cerc.ui.fields.AbstractField field : fields())
            field.readRequest(request, current());
        return null;
    }
}
