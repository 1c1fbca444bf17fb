package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.Options;

/** How the user may see the 出厂价: the ordinal of TUserUPControl, read and write when unset. */
public class ShowBottomUP {

    public static int val(IHandle handle) {
        String value = Options.user(handle, ShowBottomUP.class.getSimpleName());
        return value.matches("\\d") ? Integer.parseInt(value) : TUserUPControl.upReadWrite.ordinal();
    }
}
