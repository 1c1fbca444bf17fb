package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** Quotes to customers take prices by quantity tiers (MinNum_ to MaxNum_ of a line). */
public class CusQuotationGrade {

    public static boolean isOn(IHandle handle) {
        return Options.isOn(Options.corp(handle, CusQuotationGrade.class.getSimpleName()));
    }
}
