package site.obvoro.common.admin.entity;

/** What a user may do with a kind of price: not see it, see it, or see and change it. */
public enum TUserUPControl {
    upHide, upReadonly, upReadWrite
}
