package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** The company counts the available stock (AvaiStock_) instead of the stock on hand. */
public class AvailableStockOption {

    public static boolean isOn(IHandle handle) {
        return Options.isOn(Options.corp(handle, AvailableStockOption.class.getSimpleName()));
    }
}
