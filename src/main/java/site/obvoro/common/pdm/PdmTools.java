package site.obvoro.common.pdm;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** Helpers of the product-data module. */
public class PdmTools {

    /** The company limits its users to the customer categories granted to them (UserAccredit). */
    public static boolean enableUserAccredit(IHandle handle) {
        return Options.isOn(Options.corp(handle, "EnableUserAccredit"));
    }
}
