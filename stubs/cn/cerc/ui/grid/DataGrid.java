// Stand-in for the framework: a table of a DataSet, one column per field added to it.
package cn.cerc.ui.grid;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.IFieldOwner;
import cn.cerc.ui.grid.lines.AbstractGridLine;

public class DataGrid extends UIComponent implements IFieldOwner {
    private DataSet dataSet;
    private final java.util.List<AbstractGridLine> lines = new java.util.ArrayList<>();
    private java.util.function.Consumer<AbstractGridLine> beforeOutput;

    public DataGrid(UIComponent owner) {
        super(owner);
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public DataGrid setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    @Override
    public DataRow current() {
        return dataSet == null ? null : dataSet.current();
    }

    /** A line of the record's card; a grid with lines writes each record as a card (phones). */
    public AbstractGridLine addLine() {
        AbstractGridLine line = new AbstractGridLine() {
        };
        lines.add(line);
        return line;
    }

    /** Runs before each line of a record's card is written; a line set invisible is not written. */
    public DataGrid setBeforeOutput(java.util.function.Consumer<AbstractGridLine> beforeOutput) {
        this.beforeOutput = beforeOutput;
        return this;
    }

    public AbstractGridLine getLine(int index) {
        return lines.get(index);
    }

    @Override
    public void output(HtmlWriter html) {
        if (!lines.isEmpty() && dataSet != null) {
            int recNo = dataSet.recNo();
            for (dataSet.first(); !dataSet.eof(); dataSet.next()) {
                html.print("<div class=\"chunk\">");
                for (AbstractGridLine line : lines) {
                    line.setDataSet(dataSet);
                    line.setVisible(true);
                    if (beforeOutput != null)
                        beforeOutput.accept(line);
                    if (line.isVisible())
                        line.output(html, dataSet.current());
                }
                html.println("</div>");
            }
            dataSet.setRecNo(recNo);
            return;
        }
        html.print("<table class=\"dbgrid\"");
        if (getId() != null)
            html.print(" id=\"%s\"", HtmlWriter.escape(getId()));
        html.println("><tr>");
        for (UIComponent child : this)
            if (child instanceof AbstractField field && !field.isHidden())
                html.print("<th>%s</th>", HtmlWriter.escape(field.getName()));
        html.println("</tr>");
        if (dataSet != null) {
            int recNo = dataSet.recNo();
            dataSet.first();
            while (!dataSet.eof()) {
                html.print("<tr>");
                for (UIComponent child : this) {
                    if (child instanceof AbstractField field && !field.isHidden()) {
                        html.print("<td>");
                        field.outputCell(html, dataSet.current());
                        html.print("</td>");
                    }
                }
                html.println("</tr>");
                dataSet.next();
            }
            dataSet.setRecNo(recNo);
        }
        html.println("</table>");
    }
}
