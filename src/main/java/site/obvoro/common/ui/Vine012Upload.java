/*
 * Adds a file upload form to the program's page content.
 */
package site.obvoro.common.ui;

import cn.cerc.mis.core.IForm;
import cn.cerc.mis.other.MemoryBuffer;
import site.obvoro.common.ui.other.UploadView;

/** The program's page with an upload form. */
public class Vine012Upload extends UICustomPage {

    public Vine012Upload(IForm form) {
        super(form);
    }

    public UploadView createUploadView(MemoryBuffer buff) {
        // The form is built on the current request and gets the id upload.
        UploadView upload = new UploadView(getContent(), getForm().getRequest());
        upload.setId("upload");
        return upload;
    }
}
