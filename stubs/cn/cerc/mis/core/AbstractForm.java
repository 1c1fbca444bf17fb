// Stand-in for the framework: the base of web forms; a call runs the public method of its name.
package cn.cerc.mis.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import cn.cerc.db.core.ISession;

public abstract class AbstractForm implements IForm {
    private ISession session;
    private HttpServletRequest request;
    private HttpServletResponse response;

    public IPage execute() throws Exception {
        return null;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return callDefault(funcId);
    }

    /** Runs the method of that name; on a phone, its "_phone" twin where the form has one. */
    public String callDefault(String funcId) throws Exception {
        Method method = getClass().getMethod(funcId);
        if (getClient().isPhone()) {
            try {
                method = getClass().getMethod(funcId + "_phone");
            } catch (NoSuchMethodException e) {
                // no phone twin: the method serves phones too
            }
        }
        Object result;
        try {
            result = method.invoke(this);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception cause)
                throw cause;
            throw e;
        }
        if (result instanceof RedirectPage page && page.getForm() == null)
            page.setForm(this);
        if (result instanceof IPage page)
            return page.execute();
        return result == null ? null : result.toString();
    }

    private String name;

    /** The name the form shows under. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The code of the form: its class name. */
    public String getId() {
        return getClass().getSimpleName();
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

    @Override
    public HttpServletRequest getRequest() {
        return request;
    }

    @Override
    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public HttpServletResponse getResponse() {
        return response;
    }

    @Override
    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    @Override
    public AppClient getClient() {
        return new AppClient(request);
    }

    public boolean isPhone() {
        return getClient().isPhone();
    }
}
