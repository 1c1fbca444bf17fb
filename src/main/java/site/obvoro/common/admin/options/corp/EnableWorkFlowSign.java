package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** Documents are signed off through the workflow (流程签核). */
public class EnableWorkFlowSign {

    public static boolean isOn(IHandle handle) {
        return Options.isOn(Options.corp(handle, EnableWorkFlowSign.class.getSimpleName()));
    }
}
