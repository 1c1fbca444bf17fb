// Stand-in for the framework: one line of a record on a phone, holding the grid's fields.
package cn.cerc.ui.grid.lines;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.fields.AbstractField;

public abstract class AbstractGridLine {
    private final List<AbstractField> items = new ArrayList<>();
    private boolean table;
    private boolean visible = true;
    private DataSet dataSet;

    /** The records of the grid the line writes. */
    public DataSet dataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public boolean isVisible() {
        return visible;
    }

    public AbstractGridLine setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public AbstractGridLine addItem(AbstractField... fields) {
        items.addAll(List.of(fields));
        return this;
    }

    public List<AbstractField> getItems() {
        return items;
    }

    /** The items of the line stand as cells of a table. */
    public AbstractGridLine setTable(boolean table) {
        this.table = table;
        return this;
    }

    public boolean isTable() {
        return table;
    }

    public void output(HtmlWriter html, DataRow record) {
        html.print(table ? "<table class=\"line\"><tr>" : "<div class=\"line\">");
        for (AbstractField field : items) {
            html.print(table ? "<td>" : "<span>");
            if (field.getShortName() == null || !field.getShortName().isEmpty())
                html.print("%s: ", HtmlWriter.escape(field.getShortName() != null ? field.getShortName() : field.getName()));
            field.outputCell(html, record);
            html.print(table ? "</td>" : "</span> ");
        }
        html.println(table ? "</tr></table>" : "</div>");
    }
}
