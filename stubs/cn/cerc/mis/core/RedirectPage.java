// Stand-in for the framework: a page that sends the browser to another form.
package cn.cerc.mis.core;

import java.io.IOException;

public class RedirectPage implements IPage {
    private IForm form;
    private String url;
    private final java.util.Map<String, String> params = new java.util.LinkedHashMap<>();

    public RedirectPage(IForm form, String url) {
        this.form = form;
        this.url = url;
    }

    /** A redirect whose form the dispatcher sets, and whose address setUrl gives. */
    public RedirectPage() {
    }

    public RedirectPage setUrl(String url) {
        this.url = url;
        return this;
    }

    public void setForm(IForm form) {
        this.form = form;
    }

    @Override
    public IForm getForm() {
        return form;
    }

    public String getUrl() {
        return url;
    }

    /** A parameter added to the address. */
    public RedirectPage put(String key, String value) {
        params.put(key, value == null ? "" : value);
        return this;
    }

    @Override
    public String execute() throws IOException {
        cn.cerc.ui.core.UrlRecord record = new cn.cerc.ui.core.UrlRecord().setSite(url);
        params.forEach(record::putParam);
        String target = url.startsWith("/") || url.contains("://") ? record.getUrl() : "/forms/" + record.getUrl();
        form.getResponse().sendRedirect(target);
        return null;
    }
}
