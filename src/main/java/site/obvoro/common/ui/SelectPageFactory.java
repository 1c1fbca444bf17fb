package site.obvoro.common.ui;

import cn.cerc.mis.core.IForm;

/** Gives the part selection page of a document form. */
public class SelectPageFactory {

    /** The selection page "Form.method" of the form. */
    public static SelectPage get(IForm form, String pageId) {
        return new SelectPage(form, pageId);
    }
}
