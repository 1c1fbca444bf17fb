package site.obvoro.common.trade.purchase;

import java.util.List;

import site.obvoro.common.ui.page.JspPageDialog;

/** A document form that takes the parts picked on its selection page. */
public interface ShoppingForm {

    void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items);
}
