package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** Sales quotes (CC) also price the box unit of a part (BoxExUP_). */
public class EnableMultiUnitQuotePriceCC {

    public static boolean isOn(IHandle handle) {
        return Options.isOn(Options.corp(handle, EnableMultiUnitQuotePriceCC.class.getSimpleName()));
    }
}
