package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.Options;

/** The user's control of the purchase (in) prices, a TUserUPControl ordinal; unset is read and write. */
public class ShowInUP {

    public static int val(IHandle handle) {
        return Utils.strToIntDef(Options.user(handle, ShowInUP.class.getSimpleName()), TUserUPControl.upReadWrite.ordinal());
    }
}
