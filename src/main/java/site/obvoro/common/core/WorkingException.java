package site.obvoro.common.core;

import cn.cerc.db.core.ServiceException;

/** A business rule that stops a service; its message goes back to the caller. */
public class WorkingException extends ServiceException {
    private static final long serialVersionUID = 1L;

    public WorkingException(String message) {
        super(message);
    }

    public WorkingException(String format, Object... args) {
        super(String.format(format, args));
    }
}
