// Stand-in for the framework: the mark of a plugin that a form's hooks call.
package cn.cerc.ui.plugins;

import java.util.List;

public interface PluginsImpl {

    /** The companies the plugin serves; an empty list serves every company. */
    default List<String> getSupportCorpList() {
        return List.of();
    }
}
