package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** The process (制程) that new BOM materials get when none is chosen; empty when unset. */
public class DefaultProcCode {

    public static String getSetup(IHandle handle) {
        return Options.corp(handle, DefaultProcCode.class.getSimpleName());
    }
}
