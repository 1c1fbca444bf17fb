package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** The company runs promotion packs: part pages show the packs in force for the part. */
public class EanbleSalesPromotion {

    public static boolean isOn(IHandle handle) {
        return Options.isOn(Options.corp(handle, EanbleSalesPromotion.class.getSimpleName()));
    }
}
