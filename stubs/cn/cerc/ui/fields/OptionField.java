// Stand-in for the framework: a choice among keyed items, a select in a form.
package cn.cerc.ui.fields;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class OptionField extends AbstractField {
    private final Map<String, String> items = new LinkedHashMap<>();

    public OptionField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public OptionField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public OptionField put(String key, String text) {
        items.put(key, text);
        return this;
    }

    /** The values as choices: each keyed by its number, shown by its name. */
    public OptionField copyValues(Enum<?>[] values) {
        for (Enum<?> value : values)
            items.put(String.valueOf(value.ordinal()), value.name());
        return this;
    }

    public Map<String, String> getItems() {
        return items;
    }

    @Override
    public String getText(DataRow record) {
        String key = super.getText(record);
        return items.getOrDefault(key, key);
    }

    @Override
    public void outputInput(HtmlWriter html, DataRow record) {
        String current = record == null ? "" : record.getString(field);
        html.print("<label for=\"%s\">%s</label> ", HtmlWriter.escape(field), HtmlWriter.escape(name));
        html.print("<select id=\"%s\" name=\"%s\"%s>", HtmlWriter.escape(field), HtmlWriter.escape(field),
                readonly ? " disabled" : "");
        for (var item : items.entrySet())
            html.print("<option value=\"%s\"%s>%s</option>", HtmlWriter.escape(item.getKey()),
                    item.getKey().equals(current) ? " selected" : "", HtmlWriter.escape(item.getValue()));
        html.print("</select>");
    }
}
