// Stand-in for the framework: a text or list item of a search form.
package cn.cerc.ui.ssr.form;

import cn.cerc.ui.ssr.core.SsrBlock;

public class FormStringField extends SsrBlock {

    public FormStringField(String title, String field) {
        super(title, field);
    }

    public FormStringField toMap(java.util.Map<String, String> items) {
        items.forEach(this::toMap);
        return this;
    }

    @Override
    public FormStringField toMap(String key, String value) {
        super.toMap(key, value);
        return this;
    }
}
