package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** The web address that blank QR codes point to (a system setting of the company). */
public class BlankQRcodeSite {

    public static String getSite(IHandle handle) {
        return Options.corp(handle, BlankQRcodeSite.class.getSimpleName());
    }
}
