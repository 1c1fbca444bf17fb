package site.obvoro.common.core;

/** The kinds of values kept in the memory buffer. */
public enum BufferType {
    getUserForm, getDeptName, getUserAccredit
}
