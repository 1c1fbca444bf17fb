package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** Purchase quotes take price ranges: a part may have several lines, each for a batch from MinNum_ to MaxNum_. */
public class SupplyQuotationGrade {

    public static boolean isOn(IHandle handle) {
        return Options.isOn(Options.corp(handle, SupplyQuotationGrade.class.getSimpleName()));
    }
}
