package site.obvoro.common.scm.bo;

import site.obvoro.common.core.WorkingException;

/** The supplier code names no supplier of the company. */
public class SupNotFindException extends WorkingException {
    private static final long serialVersionUID = 1L;

    public SupNotFindException(String supCode) {
        super("厂商代码 %s 不存在！", supCode);
    }
}
