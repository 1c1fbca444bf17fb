// Stand-in for the framework: a select of keyed options.
package cn.cerc.ui.vcl;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UISelect extends UIComponent {
    private final Map<String, String> options = new LinkedHashMap<>();
    private String selected = "";

    public UISelect(UIComponent owner) {
        super(owner);
        setRootLabel("select");
    }

    public UISelect setName(String name) {
        setCssProperty("name", name);
        return this;
    }

    public UISelect addOption(String key, String text) {
        options.put(key, text);
        return this;
    }

    /** The values as options: each keyed by its number, shown by its name. */
    public UISelect setOptions(Enum<?>[] values) {
        for (Enum<?> value : values)
            options.put(String.valueOf(value.ordinal()), value.name());
        return this;
    }

    public UISelect setSelected(String selected) {
        this.selected = selected;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        for (var option : options.entrySet())
            html.print("<option value=\"%s\"%s>%s</option>", HtmlWriter.escape(option.getKey()),
                    option.getKey().equals(selected) ? " selected" : "", HtmlWriter.escape(option.getValue()));
        endOutput(html);
    }
}
