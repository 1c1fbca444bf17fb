// Stand-in for the framework: the mark of a plugin that a form's hooks call.
package cn.cerc.ui.plugins;

public interface PluginsImpl {
}
