package site.obvoro.common.plugins;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** Settings of a company that change how documents work. */
public class CorpConfig {

    /** BOM prints show the product's picture (option BomPrintShowImage). */
    public static boolean bomPrintShowImage(IHandle handle) {
        return Options.isOn(Options.corp(handle, "BomPrintShowImage"));
    }

    /** Model parts and their subitems may be taken over from suppliers (option EnableSyncSupClassify). */
    public static boolean enableSyncSupClassify(IHandle handle) {
        return Options.isOn(Options.corp(handle, "EnableSyncSupClassify"));
    }

    /** Purchase prices are shown as the latest supply price with tax (option ChangeInUPToCDPrice). */
    public static boolean changeInUPToCDPrice(IHandle handle) {
        return Options.isOn(Options.corp(handle, "ChangeInUPToCDPrice"));
    }
}
