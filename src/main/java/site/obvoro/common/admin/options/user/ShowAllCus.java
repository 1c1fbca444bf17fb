package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** The user sees the documents of every user, not only the ones of his own. */
public class ShowAllCus {

    public static boolean isOn(IHandle handle) {
        return Options.isOn(Options.user(handle, ShowAllCus.class.getSimpleName()));
    }
}
