// Stand-in for the framework: one line of a grid's record. On a phone its items stand in a card;
// on a desktop an extra line is a row under the record's main row, holding the fields made on it.
package cn.cerc.ui.grid.lines;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.IFieldOwner;

public abstract class AbstractGridLine extends UIComponent implements IFieldOwner {
    private final List<AbstractField> items = new ArrayList<>();
    private final Map<Integer, GridCell> cells = new HashMap<>();
    private boolean table;
    private boolean folded;
    private DataSet dataSet;

    /** The records of the grid the line writes. */
    public DataSet dataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    @Override
    public DataRow current() {
        return dataSet == null ? null : dataSet.current();
    }

    @Override
    public AbstractGridLine setVisible(boolean visible) {
        super.setVisible(visible);
        return this;
    }

    /** Adds the fields; a field not made (null) is left out. */
    public AbstractGridLine addItem(AbstractField... fields) {
        for (AbstractField field : fields)
            if (field != null)
                items.add(field);
        return this;
    }

    public List<AbstractField> getItems() {
        return items;
    }

    /** The fields of the line: its items, else the visible fields made on it. */
    public List<AbstractField> getFields() {
        if (!items.isEmpty())
            return items;
        List<AbstractField> fields = new ArrayList<>();
        for (UIComponent child : this)
            if (child instanceof AbstractField field && !field.isHidden())
                fields.add(field);
        return fields;
    }

    public GridCell getCell(int index) {
        return cells.computeIfAbsent(index, key -> new GridCell());
    }

    /** The items of the line stand as cells of a table. */
    public AbstractGridLine setTable(boolean table) {
        this.table = table;
        return this;
    }

    public boolean isTable() {
        return table;
    }

    /** The line stays folded until the record's expend link (the field) is clicked. */
    public AbstractGridLine setExpender(cn.cerc.ui.fields.ExpendField expend) {
        return setFolded(true);
    }

    public AbstractGridLine setFolded(boolean folded) {
        this.folded = folded;
        return this;
    }

    private String foldedAttrs() {
        return folded ? " expender\" style=\"display:none" : "";
    }

    public void output(HtmlWriter html, DataRow record) {
        if (items.isEmpty())
            return;
        html.print(table ? "<table class=\"line%s\"><tr>" : "<div class=\"line%s\">", foldedAttrs());
        for (AbstractField field : items) {
            html.print(table ? "<td>" : "<span>");
            if (field.getShortName() == null || !field.getShortName().isEmpty())
                html.print("%s: ", HtmlWriter.escape(field.getShortName() != null ? field.getShortName() : field.getName()));
            field.outputCell(html, record);
            html.print(table ? "</td>" : "</span> ");
        }
        html.println(table ? "</tr></table>" : "</div>");
    }

    /** Writes the line as a row of a desktop table. */
    public void outputRow(HtmlWriter html, DataRow record) {
        outputRow(html, record, null, false);
    }

    /** Writes the line as a row of that id, hidden or not. */
    public void outputRow(HtmlWriter html, DataRow record, String id, boolean hidden) {
        html.print("<tr class=\"line%s\"", folded ? " expender" : "");
        if (id != null)
            html.print(" id=\"%s\"", id);
        html.print(hidden || folded ? " style=\"display:none\">" : ">");
        List<AbstractField> fields = getFields();
        for (int i = 0; i < fields.size(); i++) {
            int span = cells.containsKey(i) ? cells.get(i).getColSpan() : 1;
            html.print(span > 1 ? "<td colspan=\"" + span + "\">" : "<td>");
            fields.get(i).outputCell(html, record);
            html.print("</td>");
        }
        html.println("</tr>");
    }

    /** A cell of the line, which may span several columns. */
    public static class GridCell {
        private int colSpan = 1;

        public GridCell setColSpan(int colSpan) {
            this.colSpan = colSpan;
            return this;
        }

        public int getColSpan() {
            return colSpan;
        }
    }
}
