package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** Whether the purchase plan is kept per order line (on) or per order (off, the default). */
public class EnableMakelistbByIt {

    public static boolean isOn(IHandle handle) {
        return Options.isOn(Options.corp(handle, EnableMakelistbByIt.class.getSimpleName()));
    }
}
