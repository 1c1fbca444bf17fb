package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** The parts are kept in step with an outside ERP. */
public class EnableSyncERP {

    public static boolean isOn(IHandle handle) {
        return Options.isOn(Options.corp(handle, EnableSyncERP.class.getSimpleName()));
    }
}
