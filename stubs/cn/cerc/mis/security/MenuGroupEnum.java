// Stand-in for the framework: the menu groups forms are listed under.
package cn.cerc.mis.security;

public enum MenuGroupEnum {
    日常操作, 管理报表, 基本设置, 选购菜单, 其它工具
}
