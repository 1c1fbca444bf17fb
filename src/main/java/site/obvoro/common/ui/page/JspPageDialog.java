package site.obvoro.common.ui.page;

import cn.cerc.mis.core.IForm;
import site.obvoro.common.ui.UICustomPage;

/** A page of a dialog: the same parts as the program's page. */
public class JspPageDialog extends UICustomPage {

    public JspPageDialog(IForm form) {
        super(form);
    }
}
