package site.obvoro.common.crm.bo;

import site.obvoro.common.core.WorkingException;

/** The customer code names no customer of the company. */
public class CusNotFindException extends WorkingException {
    private static final long serialVersionUID = 1L;

    public CusNotFindException(String cusCode) {
        super("客户代码 %s 不存在！", cusCode);
    }
}
