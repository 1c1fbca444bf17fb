package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import site.obvoro.common.admin.options.Options;

/** The user sees no documents older than the days the option holds. */
public class HideHistory {

    /** True when the option holds more than 0 days; the days go into the variant. */
    public static boolean isHideHistoryData(IHandle handle, Variant days) {
        int value = Utils.strToIntDef(Options.user(handle, HideHistory.class.getSimpleName()), 0);
        days.setValue(value);
        return value > 0;
    }
}
