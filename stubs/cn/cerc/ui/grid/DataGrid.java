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
    private final java.util.List<AbstractGridLine> extraLines = new java.util.ArrayList<>();
    private AbstractGridLine expender;

    public DataGrid(UIComponent owner) {
        super(owner);
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    private String primaryKey;

    /** The field that tells the lines apart (their inputs are keyed by it). */
    public DataGrid setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
        return this;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public DataSet dataSet() {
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

    /**
     * A line of the record's card when the grid has them (phones); else line 0 is the main row of
     * a record, and line n (made when first asked for) a row under it.
     */
    public AbstractGridLine getLine(int index) {
        if (!lines.isEmpty())
            return lines.get(index);
        if (index == 0)
            return getMasterLine();
        while (extraLines.size() < index)
            extraLines.add(new AbstractGridLine() {
            });
        return extraLines.get(index - 1);
    }

    /** The main row of a record: the fields made on the grid itself. */
    public AbstractGridLine getMasterLine() {
        DataGrid grid = this;
        return new AbstractGridLine() {
            @Override
            public java.util.List<AbstractField> getFields() {
                java.util.List<AbstractField> fields = new java.util.ArrayList<>();
                for (UIComponent child : grid)
                    if (child instanceof AbstractField field && !field.isHidden())
                        fields.add(field);
                return fields;
            }
        };
    }

    private final Pages pages = new Pages();

    /** The paging of the grid: the records it shows at most (0: all). */
    public Pages getPages() {
        return pages;
    }

    public static class Pages {
        private int pageSize = 0;

        public Pages setPageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public int getPageSize() {
            return pageSize;
        }
    }

    private boolean inPage(DataSet dataSet) {
        return pages.pageSize <= 0 || dataSet.recNo() <= pages.pageSize;
    }

    /** The folded row under each record (desktop), shown by the record's expend link; fields are made on it. */
    public AbstractGridLine getExpender() {
        if (expender == null)
            expender = new AbstractGridLine() {
            }.setFolded(true);
        return expender;
    }

    public DataGrid setCssStyle(String style) {
        setCssProperty("style", style);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!lines.isEmpty() && dataSet != null) {
            int recNo = dataSet.recNo();
            for (dataSet.first(); !dataSet.eof() && inPage(dataSet); dataSet.next()) {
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
        if (getCssProperty("style") != null)
            html.print(" style=\"%s\"", HtmlWriter.escape(getCssProperty("style")));
        html.println("><tr>");
        for (UIComponent child : this)
            if (child instanceof AbstractField field && !field.isHidden()) {
                html.print("<th>");
                field.outputTitle(html);
                html.print("</th>");
            }
        html.println("</tr>");
        if (dataSet != null) {
            int recNo = dataSet.recNo();
            dataSet.first();
            boolean editable = false;
            for (UIComponent child : this)
                editable |= child instanceof AbstractField field && field.isEditable();
            for (AbstractGridLine line : extraLines)
                for (AbstractField field : line.getFields())
                    editable |= field.isEditable();
            while (!dataSet.eof() && inPage(dataSet)) {
                // A grid edited in place carries each record, which the page's script posts back with its inputs
                if (editable)
                    html.print("<tr data-rec=\"%d\" data-row=\"%s\">", dataSet.recNo(),
                            HtmlWriter.escape(DataSet.gson().toJson(dataSet.current().items())));
                else
                    html.print("<tr>");
                for (UIComponent child : this) {
                    if (child instanceof AbstractField field && !field.isHidden()) {
                        html.print("<td>");
                        field.outputCell(html, dataSet.current());
                        html.print("</td>");
                    }
                }
                html.println("</tr>");
                for (int i = 0; i < extraLines.size(); i++) {
                    AbstractGridLine line = extraLines.get(i);
                    line.setDataSet(dataSet);
                    line.setVisible(true);
                    if (beforeOutput != null)
                        beforeOutput.accept(line);
                    // In a grid edited in place a line set invisible is written hidden, for displaySwitchID to show
                    if (line.isVisible() || editable)
                        line.outputRow(html, dataSet.current(),
                                String.format("tr%d_%d", dataSet.recNo(), i + 1), !line.isVisible());
                }
                if (expender != null)
                    expender.outputRow(html, dataSet.current());
                dataSet.next();
            }
            dataSet.setRecNo(recNo);
        }
        html.println("</table>");
    }
}
