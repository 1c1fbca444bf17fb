// Stand-in for the framework: the items of an edit form by title, read from the form's template
// resource. A line of it is "title|kind|name|value", kind being text, readonly, select, check,
// textarea or html; value names the field of the record shown (the name when left out), and for
// html the rest of the line is the item's HTML, where ${key} stands for an option of the item
// or a field of the record, and ${map:key} for the choices, the one
// that the option key names being selected.
package cn.cerc.ui.ssr.form;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.ssr.core.SsrBlock;

public class VuiTemplate {
    private final Map<String, SsrBlock> items = new LinkedHashMap<>();

    public static VuiTemplate load(String id) {
        VuiTemplate template = new VuiTemplate();
        try (InputStream in = VuiTemplate.class.getResourceAsStream("/ssr/" + id + ".txt")) {
            if (in == null)
                throw new IllegalStateException("no template " + id);
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.isBlank() || line.startsWith("#"))
                    continue;
                String[] parts = line.trim().split("\\|", 4);
                String title = parts[0];
                String kind = parts.length > 1 ? parts[1] : "text";
                if ("html".equals(kind)) {
                    template.items.put(title, new SsrBlock(parts.length > 2 ? parts[2] : ""));
                    continue;
                }
                SsrBlock block = new SsrBlock(title, parts.length > 2 ? parts[2] : title);
                block.option("kind", kind);
                block.option("value", parts.length > 3 ? parts[3] : block.field());
                template.items.put(title, block);
            }
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return template;
    }

    public Map<String, SsrBlock> items() {
        return items;
    }

    public Optional<SsrBlock> get(String title) {
        return Optional.ofNullable(items.get(title));
    }

    public void output(HtmlWriter html, List<String> columns, DataRow row) {
        for (String title : columns) {
            if (title.endsWith("_开始")) {
                html.print("<fieldset><legend>%s</legend>", HtmlWriter.escape(title.substring(0, title.length() - 3)));
                continue;
            }
            if (title.endsWith("_结束")) {
                html.println("</fieldset>");
                continue;
            }
            SsrBlock block = items.get(title);
            if (block == null)
                continue;
            html.print("<div class=\"field\">");
            if (block.field() == null)
                html.print(fill(block.html(), block, row));
            else
                outputItem(html, block, row);
            html.println("</div>");
        }
    }

    private void outputItem(HtmlWriter html, SsrBlock block, DataRow row) {
        String name = block.field();
        String value = row.getString(block.option("value"));
        String kind = block.option("kind");
        html.print("<label for=\"%s\">%s</label> ", HtmlWriter.escape(name), HtmlWriter.escape(block.title()));
        switch (kind) {
        case "select" -> {
            html.print("<select id=\"%s\" name=\"%s\">", HtmlWriter.escape(name), HtmlWriter.escape(name));
            html.print(options(block, value));
            html.print("</select>");
        }
        case "check" -> html.print("<input type=\"checkbox\" id=\"%s\" name=\"%s\" value=\"1\"%s>", HtmlWriter.escape(name),
                HtmlWriter.escape(name), row.getBoolean(block.option("value")) ? " checked" : "");
        case "textarea" -> html.print("<textarea id=\"%s\" name=\"%s\">%s</textarea>", HtmlWriter.escape(name),
                HtmlWriter.escape(name), HtmlWriter.escape(value));
        default -> html.print("<input type=\"text\" id=\"%s\" name=\"%s\" value=\"%s\"%s>", HtmlWriter.escape(name),
                HtmlWriter.escape(name), HtmlWriter.escape(value), "readonly".equals(kind) ? " readonly" : "");
        }
    }

    private String options(SsrBlock block, String value) {
        StringBuilder sb = new StringBuilder();
        for (var entry : block.map().entrySet())
            sb.append(String.format("<option value=\"%s\"%s>%s</option>", HtmlWriter.escape(entry.getKey()),
                    entry.getKey().equals(value) ? " selected" : "", HtmlWriter.escape(entry.getValue())));
        return sb.toString();
    }

    /** The item's HTML with ${key} replaced by its option or the record's field, ${map} by its choices. */
    private String fill(String text, SsrBlock block, DataRow row) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (true) {
            int start = text.indexOf("${", i);
            int end = start < 0 ? -1 : text.indexOf('}', start);
            if (end < 0)
                break;
            sb.append(text, i, start);
            String key = text.substring(start + 2, end);
            if (key.startsWith("map"))
                sb.append(options(block, key.startsWith("map:") ? block.option(key.substring(4)) : ""));
            else
                sb.append(HtmlWriter.escape(block.options().containsKey(key) ? block.option(key) : row.getString(key)));
            i = end + 1;
        }
        return sb.append(text.substring(i)).toString();
    }
}
