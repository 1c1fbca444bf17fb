// Stand-in for the framework: the use state of a record.
package cn.cerc.mis.ado;

public enum UsedEnum {
    未使用, 使用中, 已停用
}
