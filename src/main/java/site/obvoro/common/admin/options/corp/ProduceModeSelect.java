package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** The company produces to order (订单生产), not to stock. */
public class ProduceModeSelect {

    public static boolean isTrue(IHandle handle) {
        return Options.isOn(Options.corp(handle, ProduceModeSelect.class.getSimpleName()));
    }
}
