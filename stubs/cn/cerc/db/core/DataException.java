// Stand-in for the framework: a data error.
package cn.cerc.db.core;

public class DataException extends ServiceException {
    private static final long serialVersionUID = 1L;

    public DataException(String message) {
        super(message);
    }
}
