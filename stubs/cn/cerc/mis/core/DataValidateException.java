// Stand-in for the framework: input that a service refuses; its message goes back to the caller.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataException;

public class DataValidateException extends DataException {
    private static final long serialVersionUID = 1L;

    public DataValidateException(String message) {
        super(message);
    }

    /** Stops the call with the message when the value equals the one refused. */
    public static void stopRun(String message, Object refused, Object value) throws DataValidateException {
        if (java.util.Objects.equals(refused, value))
            throw new DataValidateException(message);
    }

    /** Stops the call with the message when the condition holds. */
    public static void stopRun(String message, boolean condition) throws DataValidateException {
        if (condition)
            throw new DataValidateException(message);
    }
}
