package site.obvoro.common.trade.purchase;

import java.util.List;

import cn.cerc.mis.core.IPage;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.ui.page.JspPageDialog;

/** A document form that takes the parts picked on its selection page. */
public interface ShoppingForm {

    /** The page that picks the parts for the document; none unless the form has one. */
    default IPage selectProduct() throws TBNotSupportException {
        return null;
    }

    void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items);
}
