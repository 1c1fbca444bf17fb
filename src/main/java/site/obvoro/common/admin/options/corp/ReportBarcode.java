package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** The advertisement line the company prints on its barcode labels. */
public class ReportBarcode {

    public static String getAd(IHandle handle) {
        return Options.corp(handle, ReportBarcode.class.getSimpleName());
    }
}
