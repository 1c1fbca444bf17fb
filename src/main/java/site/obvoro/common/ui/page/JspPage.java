package site.obvoro.common.ui.page;

import cn.cerc.mis.core.IForm;
import site.obvoro.common.ui.UICustomPage;

/** A page of the program: the same parts as its custom page. */
public class JspPage extends UICustomPage {

    public JspPage(IForm form) {
        super(form);
    }
}
