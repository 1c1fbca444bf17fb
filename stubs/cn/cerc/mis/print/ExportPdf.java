// Stand-in for the framework: writes a report as PDF to the response. The template is the
// PrintTemplate bean of its id, else the PrintTemplate class of the program of that name, else a
// table of the columns of the template export/<id>.csv.
package cn.cerc.mis.print;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.excel.output.ExcelTemplate;

public class ExportPdf {
    private static final float MM = 72f / 25.4f;
    private final IHandle handle;
    private final HttpServletResponse response;
    private String templateId;
    private PrintTemplate template;

    public ExportPdf(IHandle handle, HttpServletResponse response) {
        this.handle = handle;
        this.response = response;
    }

    public IHandle getHandle() {
        return handle;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
        this.template = null;
    }

    public PrintTemplate getTemplate() {
        if (template == null)
            template = Application.getBean(templateId) instanceof PrintTemplate item ? item : templateClass(templateId);
        return template;
    }

    /**
     * The PrintTemplate class of the program named by the id (Barcode128: the framework's barcode
     * labels), else a table of the export template of the id.
     */
    private static PrintTemplate templateClass(String templateId) {
        if ("Barcode128".equals(templateId))
            return new Barcode128Template();
        var scanner = new org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new org.springframework.core.type.filter.AssignableTypeFilter(PrintTemplate.class));
        for (var candidate : scanner.findCandidateComponents("site.obvoro")) {
            String name = candidate.getBeanClassName();
            if (name != null && name.substring(name.lastIndexOf('.') + 1).equals(templateId)) {
                try {
                    return (PrintTemplate) Class.forName(name).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e.getMessage(), e);
                }
            }
        }
        return new TableTemplate(new ExcelTemplate(templateId));
    }

    public static BaseFont font() throws DocumentException, IOException {
        return BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
    }

    public void export() throws IOException, DocumentException {
        PrintTemplate item = getTemplate();
        Rectangle size = item.getPageWidth() > 0 ? new Rectangle(item.getPageWidth() * MM, item.getPageHeight() * MM)
                : PageSize.A4;
        Document document = new Document(size, item.getMarginLeft(), item.getMarginRight(), item.getMarginTop(),
                item.getMarginBottom());
        response.setContentType("application/pdf");
        response.setHeader("Content-Disposition", "inline; filename*=UTF-8''"
                + URLEncoder.encode(item.getFileName(), StandardCharsets.UTF_8).replace("+", "%20") + ".pdf");
        PdfWriter writer = PdfWriter.getInstance(document, response.getOutputStream());
        document.open();
        item.output(document, writer);
        document.close();
    }

    /** A PDF of one page that shows the message. */
    public void export(String message) throws IOException, DocumentException {
        Document document = new Document(PageSize.A4);
        response.setContentType("application/pdf");
        PdfWriter.getInstance(document, response.getOutputStream());
        document.open();
        document.add(new Paragraph(message, new Font(font(), 12)));
        document.close();
    }

    /** The records as a table with the title and columns of an export template. */
    private static class TableTemplate extends PrintTemplate {
        private final ExcelTemplate columns;

        TableTemplate(ExcelTemplate columns) {
            this.columns = columns;
            setFileName(columns.getTitle());
        }

        @Override
        public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
            Font font = new Font(font(), 9);
            Paragraph title = new Paragraph(columns.getTitle(), new Font(font(), 14, Font.BOLD));
            title.setAlignment(Element.ALIGN_CENTER);
            title.setSpacingAfter(8);
            document.add(title);
            PdfPTable table = new PdfPTable(columns.getColumns().size());
            table.setWidthPercentage(100);
            for (ExcelTemplate.Column column : columns.getColumns())
                table.addCell(new Phrase(column.title(), font));
            if (dataSet() != null)
                for (DataRow row : dataSet())
                    for (ExcelTemplate.Column column : columns.getColumns())
                        table.addCell(new Phrase(row.getString(column.field()), font));
            document.add(table);
        }
    }
}
