// Stand-in for the framework: a page that answers with JSON.
package cn.cerc.mis.core;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataSet;

public class JsonPage implements IPage {
    private final IForm form;
    private final Map<String, Object> items = new LinkedHashMap<>();

    public JsonPage(IForm form) {
        this.form = form;
    }

    @Override
    public IForm getForm() {
        return form;
    }

    /** Answers {"result": ..., "message": ...}. */
    public JsonPage setResultMessage(boolean result, String message) {
        items.put("result", result);
        items.put("message", message);
        return this;
    }

    /** Answers the items given. */
    public JsonPage setData(Map<String, Object> data) {
        items.putAll(data);
        return this;
    }

    private cn.cerc.ui.page.ResultMessage message;

    /** Answers the message as it stands when the page is written ({result, message, data}). */
    public JsonPage setData(cn.cerc.ui.page.ResultMessage message) {
        this.message = message;
        return this;
    }

    @Override
    public String execute() throws IOException {
        form.getResponse().setContentType("application/json;charset=utf-8");
        form.getResponse().getWriter().print(message != null ? message.toString() : DataSet.gson().toJson(items));
        return null;
    }
}
