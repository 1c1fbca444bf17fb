// Stand-in for the framework: the outcome of a service method, its state and message.
package cn.cerc.mis.core;

public interface IStatus {

    int getState();

    String getMessage();

    default boolean isOk() {
        return getState() > 0;
    }
}
