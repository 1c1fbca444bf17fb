// Stand-in for the framework: runs a service ("Name.method") in-process on a DataSet and keeps
// what it gives back. Methods may take the handle, the head (DataRow), the DataSet in, or a
// typed head; they may give back a DataSet, a boolean, or nothing. A thrown error fails the call.
package cn.cerc.mis.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EntityHelper;

public class LocalService {
    private final IHandle handle;
    private String service;
    private DataSet dataIn = new DataSet();
    private DataSet dataOut = new DataSet();

    public LocalService(IHandle handle, String service) {
        this.handle = handle;
        this.service = service;
    }

    public LocalService(IHandle handle) {
        this(handle, null);
    }

    public LocalService setService(String service) {
        this.service = service;
        return this;
    }

    public LocalService setSign(cn.cerc.mis.client.ServiceSign sign) {
        this.service = sign.id();
        return this;
    }

    public String getExportKey() {
        return cn.cerc.mis.client.ServiceSign.saveExport(dataIn);
    }

    public String service() {
        return service;
    }

    public DataSet dataIn() {
        return dataIn;
    }

    public LocalService setDataIn(DataSet dataIn) {
        this.dataIn = dataIn;
        return this;
    }

    public DataSet dataOut() {
        return dataOut;
    }

    public String message() {
        return dataOut.message();
    }

    public boolean isOk() {
        return dataOut.isOk();
    }

    public boolean isFail() {
        return dataOut.isFail();
    }

    /** Sets the head fields from name and value pairs, then runs the service. */
    public boolean exec(Object... args) {
        for (int i = 0; i + 1 < args.length; i += 2)
            dataIn.head().setValue(args[i].toString(), args[i + 1]);
        dataOut = call(handle, service, dataIn);
        return dataOut.isOk();
    }

    public static DataSet call(IHandle handle, String service, DataSet dataIn) {
        int dot = service.lastIndexOf('.');
        String className = dot < 0 ? service : service.substring(0, dot);
        String methodName = dot < 0 ? "execute" : service.substring(dot + 1);
        Object bean = Application.getBean(className);
        if (bean == null)
            return new DataSet().setError().setMessage("服务不存在: " + service);
        Method method = null;
        // the service's own method wins over the interface's default one
        for (Method item : bean.getClass().getMethods())
            if (item.getName().equals(methodName) && !item.isDefault()
                    && (method == null || item.getParameterCount() > method.getParameterCount()))
                method = item;
        if (method == null)
            for (Method item : bean.getClass().getMethods())
                if (item.getName().equals(methodName))
                    method = item;
        if (method == null)
            return new DataSet().setError().setMessage("服务不存在: " + service);
        for (DataValidate item : method.getAnnotationsByType(DataValidate.class))
            for (String field : item.value())
                if (!dataIn.head().hasValue(field))
                    return new DataSet().setError().setMessage(String.format(!item.message().isEmpty() ? item.message()
                            : "%s 不允许为空", item.name().isEmpty() ? field : item.name()));
        if (bean instanceof IHandle item)
            item.setSession(handle.getSession());
        if (bean instanceof CustomService item) {
            item.setDataIn(dataIn);
            item.setDataOut(new DataSet());
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        DataSet dataOut = bean instanceof CustomService item ? item.dataOut() : new DataSet();
        boolean dataInGiven = false;
        for (int i = 0; i < types.length; i++) {
            if (types[i].isInstance(handle))
                args[i] = handle;
            else if (types[i].isInstance(bean)) // a static method that takes its service
                args[i] = bean;
            else if (types[i] == String.class) // a plain value: the head field of the parameter's name
                args[i] = dataIn.head().getString(method.getParameters()[i].getName());
            else if (types[i] == DataRow.class)
                args[i] = dataIn.head();
            else if (types[i] == DataSet.class) {
                // (DataSet dataIn, DataSet dataOut): the second one is filled as the result
                args[i] = dataInGiven ? dataOut : dataIn;
                dataInGiven = true;
            }
            else if (CustomEntity.class.isAssignableFrom(types[i]))
                args[i] = EntityHelper.of(types[i]).toEntity(dataIn.head());
        }
        try {
            Object result = method.invoke(bean, args);
            DataSet out = dataOut;
            if (result instanceof DataSet ds) {
                if (!ds.stateSet() && ds.message() == null)
                    ds.setOk();
                out = ds;
            } else if (result instanceof Boolean ok)
                out.setState(ok ? 1 : 0);
            else if (result instanceof String value)
                out.setOk().head().setValue("result", value);
            else if (result instanceof IStatus status)
                out.setState(status.getState()).setMessage(status.getMessage());
            else
                out.setOk();
            out.disableStorage().first(); // the answer is data for the caller: its edits write nothing back
            if (bean instanceof CustomService item)
                out.setJsonWriter(item::getJSON);
            return out;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            String message = cause.getMessage() != null ? cause.getMessage() : cause.toString();
            if (!(cause instanceof Exception) || cause instanceof RuntimeException)
                org.slf4j.LoggerFactory.getLogger(LocalService.class).error(service, cause);
            return new DataSet().setError().setMessage(message);
        } catch (IllegalAccessException e) {
            return new DataSet().setError().setMessage(e.getMessage());
        }
    }
}
