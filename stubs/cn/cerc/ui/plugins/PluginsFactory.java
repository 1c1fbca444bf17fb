// Stand-in for the framework: the plugins of a form's hook, the beans of the program that
// implement the hook's interface and serve the company of the owner.
package cn.cerc.ui.plugins;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

public class PluginsFactory {

    public static <T extends PluginsImpl> List<T> getPluginsList(Object owner, Class<T> clazz) {
        String corpNo = owner instanceof IHandle ? ((IHandle) owner).getCorpNo() : null;
        List<T> items = new ArrayList<>();
        for (T item : Application.getContext().getBeansOfType(clazz).values())
            if (item.getSupportCorpList().isEmpty() || item.getSupportCorpList().contains(corpNo))
                items.add(item);
        return items;
    }

    /** The one plugin of the hook, when one stands. */
    public static <T extends PluginsImpl> java.util.Optional<T> getPluginsOne(Object owner, Class<T> clazz) {
        List<T> items = getPluginsList(owner, clazz);
        return items.isEmpty() ? java.util.Optional.empty() : java.util.Optional.of(items.get(0));
    }
}
