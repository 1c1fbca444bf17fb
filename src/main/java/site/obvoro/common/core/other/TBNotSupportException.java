package site.obvoro.common.core.other;

import site.obvoro.common.core.WorkingException;

/** A document type that the call does not handle. */
public class TBNotSupportException extends WorkingException {
    private static final long serialVersionUID = 1L;

    public TBNotSupportException(String tb) {
        super("不支持的单据类型：%s", tb);
    }
}
