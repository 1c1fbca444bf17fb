package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** Purchase quotes also give a price for the part's first package unit (BoxUnit_, BoxNum_, BoxExUP_). */
public class EnableMultiUnitQuotePrice {

    public static boolean isOn(IHandle handle) {
        return Options.isOn(Options.corp(handle, EnableMultiUnitQuotePrice.class.getSimpleName()));
    }
}
