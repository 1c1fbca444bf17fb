package site.obvoro.common.ui;

import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIInput;

/**
 * A phone block that picks one item of a list (Name shown, current put in the input; Children a
 * list of the same kind as JSON); the head's id names the fields the pick fills, joined by commas,
 * a "->" path going one level a field.
 */
public class Block903 extends UIComponent {
    private final UIInput input;
    private DataSet data = new DataSet();

    public Block903(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block903");
        input = new UIInput(this);
        input.setCssProperty("readonly", "readonly");
    }

    public UIInput getInput() {
        return input;
    }

    public Block903 setData(DataSet data) {
        this.data = data;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        setCssProperty("data-id", data.head().getString("id"));
        beginOutput(html);
        input.output(html);
        items(html, data);
        endOutput(html);
    }

    private static void items(HtmlWriter html, DataSet items) {
        html.print("<ul>");
        for (var row : items) {
            html.print("<li data-current=\"%s\">%s", HtmlWriter.escape(row.getString("current")),
                    HtmlWriter.escape(row.getString("Name")));
            if (row.hasValue("Children"))
                items(html, DataSet.fromJson(row.getString("Children")));
            html.print("</li>");
        }
        html.print("</ul>");
    }
}
