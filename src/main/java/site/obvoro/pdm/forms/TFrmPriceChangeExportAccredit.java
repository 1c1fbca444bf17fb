/*
 * Export of price-change data passes only when all three options, AllowExportInUP,
 * AllowExportOutUP and AllowExportOther, are on for the handle; any one being off blocks it.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.IHandle;

import site.obvoro.common.admin.options.user.AllowExportInUP;
import site.obvoro.common.admin.options.user.AllowExportOther;
import site.obvoro.common.admin.options.user.AllowExportOutUP;
import site.obvoro.common.core.ExportAccreditManager;

public class TFrmPriceChangeExportAccredit extends ExportAccreditManager {

    @Override
    public boolean isPass(IHandle handle) {
        return  AllowExportInUP.isOn(handle)
                && AllowExportOutUP.isOn(handle)
                && AllowExportOther.isOn(handle);
    }
}
