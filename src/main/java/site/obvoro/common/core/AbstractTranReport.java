package site.obvoro.common.core;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.print.PrintTemplate;

/**
 * A document printed as PDF (A4): the page head that onEndPage draws on every page, the table of the
 * document's lines (the columns that initColumns adds), a sum line under it and the foot of the
 * report; getTotalPage holds the count of pages, written when the document closes.
 */
public abstract class AbstractTranReport extends PdfPageEventHelper {
    private final HttpServletResponse response;
    private final PrintTemplate template = new PrintTemplate() {
        @Override
        public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
            outputBody(document, dataSet());
        }
    };
    private BaseFont chineseFont;
    private Font font10;
    private PdfTemplate totalPage;

    public AbstractTranReport(HttpServletResponse response) {
        this.response = response;
        template.setMarginLeft(20);
        template.setMarginRight(20);
    }

    public PrintTemplate getTemplate() {
        return template;
    }

    public BaseFont getChineseFont() {
        if (chineseFont == null) {
            try {
                chineseFont = BaseFont.createFont(FontConfig.Alibaba_PuHuiTi, BaseFont.IDENTITY_H, BaseFont.NOT_EMBEDDED);
            } catch (DocumentException | IOException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return chineseFont;
    }

    public Font getFont10() {
        if (font10 == null)
            font10 = new Font(getChineseFont(), 10, Font.NORMAL);
        return font10;
    }

    /** The place of the count of pages ("共 N 页"), filled in when the document closes. */
    public PdfTemplate getTotalPage() {
        return totalPage;
    }

    /** Adds the columns of the lines' table to the template. */
    public abstract void initColumns(PrintTemplate template);

    /** The table of the lines, with the sum line under it. */
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        PdfPTable table = createBodyTable(template.getColumns(), dataSet);
        outputTableSum(table);
        document.add(table);
    }

    /** The lines' sum line (none by default). */
    public void outputTableSum(PdfPTable tableBody) {
    }

    /** The foot of the report, after the lines (none by default). */
    public PdfPTable outputReportFoot(DataSet dataSet) {
        return null;
    }

    public PdfPCell createDataCell() {
        PdfPCell cell = new PdfPCell();
        cell.setPadding(2);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        return cell;
    }

    /** A table of the records: a title line, then a line a record. */
    public PdfPTable createBodyTable(List<Column> columns, DataSet dataSet) throws DocumentException {
        PdfPTable table = new PdfPTable(columns.size());
        table.setWidthPercentage(100);
        int[] widths = columns.stream().mapToInt(Column::getWidth).toArray();
        table.setWidths(widths);
        table.setHeaderRows(1);
        for (Column column : columns) {
            PdfPCell cell = createDataCell();
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPhrase(new Paragraph(column.getName(), getFont10()));
            table.addCell(cell);
        }
        for (DataRow record : dataSet) {
            for (Column column : columns) {
                PdfPCell cell = createDataCell();
                cell.setHorizontalAlignment(switch (column.getAlign()) {
                case "right" -> Element.ALIGN_RIGHT;
                case "center" -> Element.ALIGN_CENTER;
                default -> Element.ALIGN_LEFT;
                });
                cell.setPhrase(new Paragraph(column.getValue(record), getFont10()));
                table.addCell(cell);
            }
        }
        return table;
    }

    /** Writes the document of the records (the head holds the document's head) as PDF to the response. */
    public void export(DataSet dataSet) throws DocumentException, IOException {
        template.setDataSet(dataSet);
        initColumns(template);
        response.setContentType("application/pdf");
        response.setHeader("Content-Disposition", "inline; filename="
                + URLEncoder.encode(template.getFileName() + ".pdf", StandardCharsets.UTF_8));
        Document document = new Document(PageSize.A4, template.getMarginLeft(), template.getMarginRight(),
                template.getMarginTop(), template.getMarginBottom());
        PdfWriter writer = PdfWriter.getInstance(document, response.getOutputStream());
        writer.setPageEvent(this);
        document.open();
        template.output(document, writer);
        PdfPTable foot = outputReportFoot(template.dataSet());
        if (foot != null)
            document.add(foot);
        document.close();
    }

    @Override
    public void onOpenDocument(PdfWriter writer, Document document) {
        totalPage = writer.getDirectContent().createTemplate(50, 14);
    }

    @Override
    public void onCloseDocument(PdfWriter writer, Document document) {
        ColumnText.showTextAligned(totalPage, Element.ALIGN_LEFT,
                new Phrase(String.format("共 %d 页", writer.getPageNumber()), getFont10()), 2, 3, 0);
    }
}
