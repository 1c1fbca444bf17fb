// Stand-in for the framework: a page that sends the browser to another form.
package cn.cerc.mis.core;

import java.io.IOException;

public class RedirectPage implements IPage {
    private final IForm form;
    private final String url;

    public RedirectPage(IForm form, String url) {
        this.form = form;
        this.url = url;
    }

    @Override
    public IForm getForm() {
        return form;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String execute() throws IOException {
        String target = url.startsWith("/") || url.contains("://") ? url : "/forms/" + url;
        form.getResponse().sendRedirect(target);
        return null;
    }
}
