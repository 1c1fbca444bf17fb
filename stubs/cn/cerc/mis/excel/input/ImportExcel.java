// Stand-in for the framework: reads a posted form (multipart with Excel files, or plain), gives
// its fields as the head and its files as records, reads a file's sheet by the columns of a
// template, and writes the template (with records, when given) as an Excel file.
package cn.cerc.mis.excel.input;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.excel.output.ExcelTemplate;
import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

public class ImportExcel {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private String templateId;
    private ExcelTemplate template;
    private DataSet dataSet;
    private final List<byte[]> files = new ArrayList<>();
    private Predicate<ColumnValidateException> errorHandle;

    public ImportExcel(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    /** The template of the id set last (loaded again when another id was set since). */
    public ExcelTemplate getTemplate() {
        if (template == null || !template.getId().equals(templateId))
            template = new ExcelTemplate(templateId);
        return template;
    }

    /** Loads the template; reads the request the first time. */
    public void init() throws IOException {
        template = new ExcelTemplate(templateId);
        if (dataSet != null)
            return;
        dataSet = new DataSet();
        if (!ServletFileUpload.isMultipartContent(request)) {
            request.getParameterMap().forEach((k, v) -> dataSet.head().setValue(k, v[0]));
            return;
        }
        ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
        upload.setHeaderEncoding("UTF-8");
        List<FileItem> items;
        try {
            items = upload.parseRequest(request);
        } catch (FileUploadException e) {
            throw new IOException(e.getMessage(), e);
        }
        for (FileItem item : items) {
            if (item.isFormField())
                dataSet.head().setValue(item.getFieldName(), item.getString("UTF-8"));
            else if (item.getSize() > 0) {
                files.add(item.get());
                dataSet.append();
                dataSet.setValue("FieldName_", item.getFieldName());
                dataSet.setValue("FileName_", item.getName());
                dataSet.setValue("_FileName", item.getName());
                dataSet.setValue("Index_", files.size() - 1);
            }
        }
        dataSet.first();
    }

    public DataSet dataSet() {
        return dataSet;
    }

    /** The records to write with the template instead of the posted files. */
    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /** Decides on a cell that breaks its rule: true skips its line, false stops the reading. */
    public void setErrorHandle(Predicate<ColumnValidateException> errorHandle) {
        this.errorHandle = errorHandle;
    }

    /** The lines of the file's first sheet, the columns found by their titles in its first line. */
    public DataSet readFileData(DataRow file) throws IOException, ColumnValidateException {
        Workbook book;
        try {
            book = Workbook.getWorkbook(new ByteArrayInputStream(files.get(file.getInt("Index_"))));
        } catch (BiffException e) {
            throw new IOException(String.format("文件 %s 不是 Excel(xls) 文件", file.getString("FileName_")), e);
        }
        try {
            Sheet sheet = book.getSheet(0);
            List<ExcelTemplate.Column> columns = getTemplate().getColumns();
            int[] place = new int[columns.size()];
            for (int i = 0; i < columns.size(); i++) {
                place[i] = -1;
                for (int col = 0; col < sheet.getColumns(); col++)
                    if (columns.get(i).title().equals(sheet.getCell(col, 0).getContents().trim()))
                        place[i] = col;
            }
            DataSet result = new DataSet();
            nextRow: for (int row = 1; row < sheet.getRows(); row++) {
                DataRow record = new DataRow();
                for (int i = 0; i < columns.size(); i++) {
                    ExcelTemplate.Column column = columns.get(i);
                    Cell cell = place[i] < 0 || place[i] >= sheet.getRow(row).length ? null : sheet.getCell(place[i], row);
                    String text = cell == null ? "" : cell.getContents().trim();
                    String error = null;
                    if (column.required() && text.isEmpty())
                        error = String.format("%s 不允许为空", column.title());
                    else if (column.number() && !text.isEmpty() && !text.matches("-?[\\d,]*\\.?\\d+"))
                        error = String.format("%s 不是数字：%s", column.title(), text);
                    if (error != null) {
                        ColumnValidateException err = new ColumnValidateException(row, Math.max(place[i], 0), error);
                        if (errorHandle != null && errorHandle.test(err))
                            continue nextRow;
                        throw err;
                    }
                    record.setValue(column.field(), column.number() ? text.replace(",", "") : text);
                }
                result.append(record);
            }
            result.first();
            return result;
        } finally {
            book.close();
        }
    }

    /** Writes the template as an Excel file, with the records set by setDataSet when there are. */
    public void exportTemplate() throws IOException {
        response.setContentType("application/vnd.ms-excel");
        response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''"
                + URLEncoder.encode(getTemplate().getTitle(), StandardCharsets.UTF_8).replace("+", "%20") + ".xls");
        getTemplate().write(response.getOutputStream(), files.isEmpty() && dataSet != null && dataSet.size() > 0 ? dataSet : null);
    }
}
