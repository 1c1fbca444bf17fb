package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** The safety stock is kept by warehouse, not on the part. */
public class SafetyStockSynPartStock {

    public static boolean isOn(IHandle handle) {
        return Options.isOn(Options.corp(handle, SafetyStockSynPartStock.class.getSimpleName()));
    }
}
