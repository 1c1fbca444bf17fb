// Stand-in for the framework: the running program's Spring context, and its beans by class name.
package cn.cerc.mis.core;

import java.util.Map;
import java.util.TreeMap;

import org.springframework.context.ApplicationContext;

import cn.cerc.db.core.IHandle;

public class Application {
    private static ApplicationContext context;
    private static final Map<String, String> beanNames = new TreeMap<>();

    public static void setContext(ApplicationContext context) {
        Application.context = context;
        beanNames.clear();
        for (String name : context.getBeanDefinitionNames()) {
            Class<?> type = context.getType(name);
            if (type != null && type.getName().startsWith("site.obvoro."))
                beanNames.put(type.getSimpleName(), name);
        }
    }

    public static ApplicationContext getContext() {
        return context;
    }

    public static <T> T getBean(Class<T> clazz) {
        return context.getBean(clazz);
    }

    public static <T> T getBean(IHandle handle, Class<T> clazz) {
        T bean = context.getBean(clazz);
        if (bean instanceof IHandle item && handle != null)
            item.setSession(handle.getSession());
        return bean;
    }

    /** The bean whose class has this simple name, or null. */
    public static Object getBean(String simpleName) {
        String name = beanNames.get(simpleName);
        return name == null ? null : context.getBean(name);
    }

    /** The bean whose class has this simple name, with the handle's session, or null. */
    @SuppressWarnings("unchecked")
    public static <T> T getBean(IHandle handle, String simpleName) {
        Object bean = getBean(simpleName);
        if (bean instanceof IHandle item && handle != null)
            item.setSession(handle.getSession());
        return (T) bean;
    }

    public static Class<?> getBeanType(String simpleName) {
        String name = beanNames.get(simpleName);
        return name == null ? null : context.getType(name);
    }

    public static Map<String, String> beanNames() {
        return beanNames;
    }
}
