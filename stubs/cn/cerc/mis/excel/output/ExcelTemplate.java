// Stand-in for the framework: the columns of an export or import template, read from the
// resource export/<templateId>.csv: a first line "#title", then one "field,title[,number][,required]" a line;
// a line "!Service.method" names the service that gives the lines of the listed records;
// a line "@field" adds the columns that the head field of the written records lists ("code`title" items);
// a column titled "...(Y/N)" is written as Y or N, as the imports read it.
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
    private String headColumns;
    private String detailService;

    /** A column: the field of the records, its title, and whether it takes a number and must be filled. */
    public static class Column extends cn.cerc.mis.excel.input.ImportColumn {
        protected String field;
        protected String title;
        protected boolean number;
        protected boolean required;

        public Column() {
        }

        public Column(String field, String title, boolean number, boolean required) {
            this.field = field;
            this.title = title;
            this.number = number;
            this.required = required;
        }

        public String field() {
            return field;
        }

        @Override
        public String getCode() {
            return field;
        }

        public String title() {
            return title;
        }

        public boolean number() {
            return number;
        }

        public boolean required() {
            return required;
        }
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
                else if (line.startsWith("@"))
                    headColumns = line.substring(1).trim();
                else if (line.startsWith("!"))
                    detailService = line.substring(1).trim();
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

    /** The service (a line "!Service.method") that gives the lines written of the listed records (its body); null when the list is written. */
    public String getDetailService() {
        return detailService;
    }

    /** The name the template's file is downloaded under (its title). */
    public String getFileName() {
        return title;
    }

    public void setFileName(String fileName) {
        this.title = fileName;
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
        List<Column> columns = new ArrayList<>(this.columns);
        if (headColumns != null && dataSet != null) {
            Object items = dataSet.head().getValue(headColumns);
            String text = items == null ? "" : items.toString().replace("[", "").replace("]", "");
            for (String item : text.split(",")) {
                String[] pair = item.trim().split("`");
                if (pair.length == 2)
                    columns.add(new Column(pair[0], pair[1], false, false));
            }
        }
        try {
            for (int col = 0; col < columns.size(); col++)
                sheet.addCell(new Label(col, 0, columns.get(col).title()));
            int row = 1;
            if (dataSet != null) {
                for (DataRow record : dataSet) {
                    for (int col = 0; col < columns.size(); col++) {
                        Column column = columns.get(col);
                        sheet.addCell(new Label(col, row, column.title().endsWith("(Y/N)")
                                ? (record.getBoolean(column.field()) ? "Y" : "N") : record.getString(column.field())));
                    }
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
