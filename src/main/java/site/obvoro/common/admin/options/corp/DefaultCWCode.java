package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** The company's default warehouse (仓别); "仓库" when none is set. */
public class DefaultCWCode {

    public static String getString(IHandle handle) {
        String value = Options.corp(handle, DefaultCWCode.class.getSimpleName());
        return value.isEmpty() ? "仓库" : value;
    }
}
