/*
 * Serves one address (menu code.func code) for three kinds of request: a plain open, a template
 * download and a multipart upload. A plain open resets the user's buffer for that address to the
 * opening parameters and shows the help lines with an upload form. With template=true it writes an
 * .xls whose first row holds the titles. An upload is read by readSheet into one record per
 * non-blank line, handed to the form's importExecute between importBefore and importAfter, logged
 * as one t_import_file row and listed per line. Set the menu code, the func code and the columns
 * before calling execute.
 */
package site.obvoro.common.core.excel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.ado.EntityHelper;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;

/**
 * The import page of a form that imports Excel sheets (IimportExcel). Without a file it shows how
 * to fill the sheet and a form to send one; with "template" it gives the empty sheet of the
 * columns; with a file (xls) it hands each line, its columns found by their titles, to the form
 * and shows what became of every line. A title ending with "*" marks a column that must be filled.
 * The parameters the page is opened with (such as the category of the parts) are kept for the
 * import that follows, in the user's buffer of the form's import (menu code.func code).
 */
public class ImportExcelPage implements IPage {
    private final IForm form;
    /**
     * Help lines shown above the upload form, in the order they were added.
     */
    private final List<String> lines = new ArrayList<>();
    /**
     * Pairs of {field, title}. The title is matched against the sheet's first row and written into
     * the template; the field is the key the cell's text gets in the record handed to the form.
     */
    private final List<String[]> columns = new ArrayList<>();
    private String menuCode;
    private String funcCode;

    public ImportExcelPage(IForm form) {
        this.form = form;
    }

    @Override
    public IForm getForm() {
        return form;
    }

    public void setMenuCode(String menuCode) {
        this.menuCode = menuCode;
    }

    public void setFuncCode(String funcCode) {
        this.funcCode = funcCode;
    }

    public void addLine(String line) {
        lines.add(line);
    }

    public void addColumn(String field, String title) {
        columns.add(new String[] { field, title });
    }

    public IPage show() {
        return this;
    }

    @Override
    public String execute() throws ServletException, IOException {
        HttpServletRequest request = form.getRequest();
        // The template is written straight to the response, so null tells the caller that no page
        // is to be rendered.
        if ("true".equals(request.getParameter("template"))) {
            writeTemplate();
            return null;
        }
        UICustomPage page = new UICustomPage(form);
        page.getHeader().addLeftMenu(menuCode, "返回");
        page.getHeader().setPageTitle("导入Excel文件");
        UISheetHelp help = new UISheetHelp(page.getToolBar(form));
        lines.forEach(help::addLine);
        // This string is both the form's action and the buffer's key, so the upload posts back to
        // this page and shares the parameters kept at open time.
        String action = menuCode + "." + funcCode;
        // Only a plain open resets the buffer; an upload keeps it. For a repeated parameter only
        // the first value is stored.
        if (!ServletFileUpload.isMultipartContent(request))
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), action)) {
                buff.clear();
                request.getParameterMap().forEach((name, values) -> buff.setValue(name, values[0]));
            }
        new UIComponent(page.getContent()) {
            @Override
            public void output(HtmlWriter html) {
                html.print("<form id=\"importFile\" method=\"post\" enctype=\"multipart/form-data\" action=\"%s\">",
                        HtmlWriter.escape(action));
                html.print("<input type=\"file\" name=\"file\" accept=\".xls\"> <button type=\"submit\">导入</button> ");
                html.print("<a href=\"%s?template=true\">下载模版</a>", HtmlWriter.escape(action));
                html.print("<p>栏位：");
                for (String[] column : columns)
                    html.print("%s ", HtmlWriter.escape(column[1]));
                html.println("</p></form>");
            }
        };
        // Upload and sheet errors, including a required cell left empty, end as a page message and
        // no result grid is shown.
        if (ServletFileUpload.isMultipartContent(request)) {
            try {
                showResult(page, importFile(request));
            } catch (IOException | FileUploadException e) {
                page.setMessage(e.getMessage());
            }
        }
        return page.execute();
    }

    /** The result of each line; its message may hold a link to the record made. */
    private void showResult(UICustomPage page, DataSet result) {
        DataGrid grid = page.createGrid(page.getContent(), result);
        new StringField(grid, "行号", "Row_");
        new StringField(grid, "结果", "Result_");
        // Printed without escaping, so a form's message can carry a link to the record it made.
        new StringField(grid, "说明", "Message_").createText((row, html) -> html.print(row.getString("Message_")));
        int fail = 0;
        for (DataRow row : result)
            if (!row.getBoolean("Succeed_"))
                fail++;
        // Example: 10 lines with 3 failures give 成功 7 笔，失败 3 笔.
        page.setMessage(String.format("导入完成：成功 %d 笔，失败 %d 笔", result.size() - fail, fail));
    }

    /** Reads the sheet and hands its lines to the form; gives one line a result. */
    private DataSet importFile(HttpServletRequest request) throws IOException, FileUploadException {
        ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
        upload.setHeaderEncoding("UTF-8");
        FileItem file = null;
        // When several file parts are sent, the last non-empty one is used; empty file inputs are
        // ignored.
        for (FileItem item : upload.parseRequest(request))
            if (!item.isFormField() && item.getSize() > 0)
                file = item;
        if (file == null)
            throw new IOException("请先选择需要导入的文件！");
        // The whole sheet is read and checked before importBefore, so after a sheet error no line
        // reaches the form at all.
        DataSet rows = readSheet(file);
        // The form must implement IimportExcel, or this cast throws.
        IimportExcel importer = (IimportExcel) form;
        importer.importBefore(form);
        DataSet result = new DataSet();
        int fail = 0;
        // Starts at 1 and is pre-incremented, so the first record gets number 2, like its sheet
        // row under the title. Blank lines were dropped earlier, so after a blank line the numbers
        // fall behind the sheet: data on sheet rows 2 and 4 shows as 2 and 3.
        int line = 1;
        for (DataRow row : rows) {
            ImportResult item = importer.importExecute(form, row);
            result.append();
            result.setValue("Row_", ++line);
            result.setValue("Succeed_", item.isResult());
            result.setValue("Result_", item.isResult() ? "成功" : "失败");
            result.setValue("Message_", item.getMessage());
            if (!item.isResult())
                fail++;
        }
        ImportFileEntity entity = new ImportFileEntity();
        entity.setCorp_no_(form.getCorpNo());
        entity.setForm_code_(menuCode + "." + funcCode);
        entity.setFile_name_(file.getName());
        entity.setSucceed_(rows.size() - fail);
        entity.setFail_(fail);
        entity.setUser_code_(form.getUserCode());
        // The timestamp's text is yyyy-mm-dd hh:mm:ss.fffffffff; keeping the first 19 characters
        // drops the fraction.
        entity.setCreate_time_(new java.sql.Timestamp(System.currentTimeMillis()).toString().substring(0, 19));
        saveFile(entity);
        // The result passed here is true only when every line succeeded, and it is passed after
        // the log row has been saved.
        importer.importAfter(form, rows, entity, new ResultMessage().setResult(fail == 0));
        return result;
    }

    private void saveFile(ImportFileEntity entity) {
        cn.cerc.db.mysql.MysqlQuery query = new cn.cerc.db.mysql.MysqlQuery(form);
        query.add("select * from %s", "t_import_file");
        // Opens an empty result only to get the table's columns, so the appended row is a plain
        // insert.
        query.add("where 1=0");
        query.open();
        query.append();
        EntityHelper.of(ImportFileEntity.class).toDataRow(entity, query.current());
        query.post();
    }

    private DataSet readSheet(FileItem file) throws IOException {
        Workbook book;
        try {
            book = Workbook.getWorkbook(new ByteArrayInputStream(file.get()));
        } catch (BiffException e) {
            throw new IOException(String.format("文件 %s 不是 Excel(xls) 文件", file.getName()), e);
        }
        try {
            Sheet sheet = book.getSheet(0);
            int[] place = new int[columns.size()];
            for (int i = 0; i < columns.size(); i++) {
                place[i] = -1;
                // Only the first sheet is searched, and the loop has no break, so when a title
                // appears twice the rightmost column wins. A title that is not found stays -1 and
                // reads as empty on every line.
                for (int col = 0; col < sheet.getColumns(); col++)
                    if (columns.get(i)[1].equals(sheet.getCell(col, 0).getContents().trim()))
                        place[i] = col;
            }
            DataSet rows = new DataSet();
            for (int row = 1; row < sheet.getRows(); row++) {
                DataRow record = new DataRow();
                boolean blank = true;
                for (int i = 0; i < columns.size(); i++) {
                    // The cell also reads as empty when the line ends before its column, so short
                    // lines do not go out of range.
                    String text = place[i] < 0 || place[i] >= sheet.getRow(row).length ? ""
                            : sheet.getCell(place[i], row).getContents().trim();
                    // Checked before the blank test, so one empty required cell fails the whole
                    // file, even on an otherwise empty line; the message counts rows from 1, as
                    // Excel shows them.
                    if (columns.get(i)[1].endsWith("*") && text.isEmpty())
                        throw new IOException(String.format("第%d行：%s 不允许为空", row + 1, columns.get(i)[1]));
                    blank = blank && text.isEmpty();
                    record.setValue(columns.get(i)[0], text);
                }
                // Lines whose listed cells are all empty are skipped; cells under titles not
                // listed are never read.
                if (!blank)
                    rows.append(record);
            }
            // Leaves the cursor on the first record for callers that read through it.
            rows.first();
            return rows;
        } finally {
            book.close();
        }
    }

    private void writeTemplate() throws IOException {
        var response = form.getResponse();
        response.setContentType("application/vnd.ms-excel");
        // The file name is the menu code, URL-encoded as UTF-8 in the filename* form, so non-ASCII
        // names survive.
        response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''"
                + URLEncoder.encode(menuCode, StandardCharsets.UTF_8) + ".xls");
        WritableWorkbook book = Workbook.createWorkbook(response.getOutputStream());
        WritableSheet sheet = book.createSheet(menuCode, 0);
        try {
            for (int col = 0; col < columns.size(); col++)
                sheet.addCell(new Label(col, 0, columns.get(col)[1]));
            book.write();
            book.close();
        } catch (WriteException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
