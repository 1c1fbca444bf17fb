package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.CorpOptions;

/** The company's default warehouse (仓别); "仓库" when none is set. */
public class DefaultCWCode {

    public static String getString(IHandle handle) {
        return CorpOptions.getValue(handle, DefaultCWCode.class.getSimpleName(), "仓库");
    }
}
