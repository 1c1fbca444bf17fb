package site.obvoro.common.admin.bo;

import site.obvoro.common.core.WorkingException;

/** The company code names no company of the program. */
public class CorpNotFindException extends WorkingException {
    private static final long serialVersionUID = 1L;

    public CorpNotFindException(String corpNo) {
        super("帐套 %s 不存在！", corpNo);
    }
}
