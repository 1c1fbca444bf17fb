// Stand-in for the framework: a service call that failed.
package cn.cerc.mis.client;

public class ServiceExecuteException extends cn.cerc.db.core.ServiceException {
    private static final long serialVersionUID = 1L;

    public ServiceExecuteException(String message) {
        super(message);
    }
}
