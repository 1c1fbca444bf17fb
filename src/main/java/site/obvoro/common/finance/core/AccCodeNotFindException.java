package site.obvoro.common.finance.core;

import site.obvoro.common.core.WorkingException;

/** The account code names no account of the company. */
public class AccCodeNotFindException extends WorkingException {
    private static final long serialVersionUID = 1L;

    public AccCodeNotFindException(String accCode) {
        super("会计科目 %s 不存在！", accCode);
    }
}
