package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** The user may export sale (out) prices. */
public class AllowExportOutUP {

    public static boolean isOn(IHandle handle) {
        return Options.isOn(Options.user(handle, AllowExportOutUP.class.getSimpleName()));
    }
}
