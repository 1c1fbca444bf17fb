// Stand-in for the framework: one line of a chunk card, made of slots.
package cn.cerc.ui.ssr.block;

import java.util.Map;
import java.util.TreeMap;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;

public class VuiBlock extends UIComponent {
    private final Map<Integer, SsrBlock> slots = new TreeMap<>();

    public VuiBlock(UIComponent owner) {
        super(owner);
    }

    protected VuiBlock slot(int index, SsrBlock block) {
        slots.put(index, block);
        return this;
    }

    public VuiBlock slot0(SsrBlock block) {
        return slot(0, block);
    }

    public VuiBlock slot1(SsrBlock block) {
        return slot(1, block);
    }

    public VuiBlock slot2(SsrBlock block) {
        return slot(2, block);
    }

    public VuiBlock slot3(SsrBlock block) {
        return slot(3, block);
    }

    /** A layout option of the line, e.g. "_ratio" of its slots, kept with its properties. */
    public VuiBlock option(String key, String value) {
        setCssProperty("data-" + key.replace("_", ""), value);
        return this;
    }

    public void outputRow(HtmlWriter html, DataRow row) {
        html.print("<div class=\"line\">");
        for (SsrBlock block : slots.values()) {
            block.outputCell(html, row);
            html.print(" ");
        }
        html.print("</div>");
    }

    @Override
    public void output(HtmlWriter html) {
    }
}
