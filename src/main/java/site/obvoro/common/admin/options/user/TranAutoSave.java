package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import site.obvoro.common.admin.options.Options;

/** The seconds after which a document being edited saves itself; 0 (unset) saves only on demand. */
public class TranAutoSave {

    public static int getSecond(IHandle handle) {
        return Utils.strToIntDef(Options.user(handle, TranAutoSave.class.getSimpleName()), 0);
    }
}
