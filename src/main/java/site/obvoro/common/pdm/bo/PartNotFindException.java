package site.obvoro.common.pdm.bo;

import site.obvoro.common.core.WorkingException;

/** The part code names no part of the company. */
public class PartNotFindException extends WorkingException {
    private static final long serialVersionUID = 1L;

    public PartNotFindException(String partCode) {
        super("商品编号 %s 不存在！", partCode);
    }
}
