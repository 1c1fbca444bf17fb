package site.obvoro.common.core.other;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.obvoro.common.core.TBType;

/** The store of a document kind (the bean Tran + kind + Store), working as the handle's user. */
public class TBFactory {

    public static TBStore getBean(IHandle handle, TBType tb) {
        Object bean = Application.getBean("Tran" + tb.name() + "Store");
        if (!(bean instanceof TBStore store))
            throw new IllegalArgumentException(String.format("单据类型 %s 没有单据存储", tb.name()));
        store.setSession(handle.getSession());
        return store;
    }
}
