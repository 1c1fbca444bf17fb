package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** The user may export data other than prices. */
public class AllowExportOther {

    public static boolean isOn(IHandle handle) {
        return Options.isOn(Options.user(handle, AllowExportOther.class.getSimpleName()));
    }
}
