// Stand-in for the framework: the columns of an export or import template, read from the
// resource export/<templateId>.csv: a first line "#title", then one "field,title[,number][,required]" a line.
package cn.cerc.mis.excel.output;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class ExcelTemplate {
    private final String id;
    private String title;
    private final List<Column> columns = new ArrayList<>();

    public record Column(String field, String title, boolean number, boolean required) {
    }

    public ExcelTemplate(String id) {
        this.id = id;
        this.title = id;
        try (InputStream in = ExcelTemplate.class.getResourceAsStream("/export/" + id + ".csv")) {
            if (in == null)
                throw new IllegalArgumentException("找不到模版：" + id);
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                if (line.startsWith("#"))
                    title = line.substring(1).trim();
                else if (!line.isBlank()) {
                    List<String> items = List.of(line.split(","));
                    columns.add(new Column(items.get(0), items.get(1), items.contains("number"), items.contains("required")));
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<Column> getColumns() {
        return columns;
    }

    /** Writes a workbook: the titles of the columns, then one line a record. */
    public void write(OutputStream out, DataSet dataSet) throws IOException {
        WritableWorkbook book = Workbook.createWorkbook(out);
        WritableSheet sheet = book.createSheet(title, 0);
        try {
            for (int col = 0; col < columns.size(); col++)
                sheet.addCell(new Label(col, 0, columns.get(col).title()));
            int row = 1;
            if (dataSet != null) {
                for (DataRow record : dataSet) {
                    for (int col = 0; col < columns.size(); col++)
                        sheet.addCell(new Label(col, row, record.getString(columns.get(col).field())));
                    row++;
                }
            }
            book.write();
            book.close();
        } catch (WriteException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
