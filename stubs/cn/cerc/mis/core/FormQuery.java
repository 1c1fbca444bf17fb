// Stand-in for the framework: runs another form's method ("Name.method") for the same request,
// and gives what it answers: "redirect:address" for a redirect, else the text it wrote.
package cn.cerc.mis.core;

public class FormQuery {

    public static String call(IForm owner, String formId) throws Exception {
        int dot = formId.indexOf('.');
        String name = dot < 0 ? formId : formId.substring(0, dot);
        String method = dot < 0 ? "execute" : formId.substring(dot + 1);
        Object bean = Application.getBean(name);
        if (!(bean instanceof IForm form))
            throw new IllegalArgumentException("找不到表单：" + name);
        form.setSession(owner.getSession());
        form.setRequest(owner.getRequest());
        form.setResponse(owner.getResponse());
        Object result = form.getClass().getMethod(method).invoke(form);
        if (result instanceof RedirectPage page)
            return "redirect:" + page.getUrl();
        if (result instanceof IPage page)
            return page.execute();
        return result == null ? null : result.toString();
    }
}
