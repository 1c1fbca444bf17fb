package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** Part codes are typed in by hand instead of given by the program. */
public class AllowDiyPartCode {

    public static boolean isOn(IHandle handle) {
        return Options.isOn(Options.corp(handle, AllowDiyPartCode.class.getSimpleName()));
    }
}
