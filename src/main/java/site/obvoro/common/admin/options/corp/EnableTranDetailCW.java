package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** Each document line names its own warehouse (a part's default warehouse, CWCode_). */
public class EnableTranDetailCW {

    public static boolean isOn(IHandle handle) {
        return Options.isOn(Options.corp(handle, EnableTranDetailCW.class.getSimpleName()));
    }
}
