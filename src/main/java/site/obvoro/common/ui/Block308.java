/*
 * Renders a tab block: addSheet makes one child sheet for each title, and output writes the row of
 * titles followed by every sheet in the order added, marking the tab whose title equals
 * defaultChoice as current. The title is the key that pairs a tab with its sheet.
 */
package site.obvoro.common.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** A phone block of tabs: a row of titles, and a sheet for each that the page fills; one is shown. */
public class Block308 extends UIComponent {
    /**
     * Keyed by title in insertion order; adding a title twice keeps only the later sheet here
     * while titles lists it twice.
     */
    private final Map<String, UIComponent> sheets = new LinkedHashMap<>();
    private final List<String> titles = new ArrayList<>();
    /**
     * Must equal a title exactly for that tab to get the current class.
     */
    private String defaultChoice = "";

    public Block308(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block308");
    }

    public Block308 addSheet(String[] titles) {
        for (String title : titles) {
            UIComponent sheet = new UIComponent(this);
            sheet.setRootLabel("div");
            sheet.setCssClass("tab_sheet");
            // The same data-title is written on the sheet's tab, so the two share one key.
            sheet.setCssProperty("data-title", title);
            sheets.put(title, sheet);
            this.titles.add(title);
        }
        return this;
    }

    public String getSheetTitle(int index) {
        // index follows the order titles were added; an index out of range throws
        // IndexOutOfBoundsException.
        return titles.get(index);
    }

    public UIComponent getSheet(String title) {
        // null for a title never added.
        return sheets.get(title);
    }

    public void setDefaultChoice(String defaultChoice) {
        this.defaultChoice = defaultChoice;
    }

    public String getDefaultChoice() {
        return defaultChoice;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        html.print("<ul class=\"tab_menu\">");
        for (String title : titles)
            html.print("<li data-title=\"%s\"%s>%s</li>", HtmlWriter.escape(title),
                    title.equals(defaultChoice) ? " class=\"current\"" : "", HtmlWriter.escape(title));
        html.print("</ul>");
        for (UIComponent sheet : sheets.values())
            sheet.output(html);
        endOutput(html);
    }
}
