// Stand-in for the framework: how a search field shows.
package cn.cerc.ui.core;

public enum ViewDisplay {
    强制显示, 选择显示, 默认隐藏
}
