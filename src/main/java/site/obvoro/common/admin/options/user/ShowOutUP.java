package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.Options;

/** The user's control of the sales (out) prices, a TUserUPControl ordinal; unset is read and write. */
public class ShowOutUP {

    public static int val(IHandle handle) {
        return Utils.strToIntDef(Options.user(handle, ShowOutUP.class.getSimpleName()), TUserUPControl.upReadWrite.ordinal());
    }
}
