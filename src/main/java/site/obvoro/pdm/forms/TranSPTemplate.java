/*
 * Prints labels with a Code 128 barcode and a caption. Callers add (barcode, description) pairs
 * with add, which builds the data set on first use, and output then writes one barcode row and one
 * centred caption row per entry into a single-column table. The constructor fixes the small page
 * size, margins, caption font size and bar height. add must run before output, because output
 * reads the data set without a null check.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

import site.obvoro.common.core.FontConfig;

public class TranSPTemplate extends PrintTemplate {
    private final float fontSize;
    private final float barHeight;

    public TranSPTemplate() {
        super.setPageWidth(60);
        super.setPageHeight(40);
        super.setMarginTop(30);
        super.setMarginBottom(8);
        super.setMarginLeft(12);
        super.setMarginRight(8);

        this.fontSize = 9;
        this.barHeight = 35;
    }

    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        // The caption font is not embedded in the PDF.
        BaseFont bfChinese = BaseFont.createFont(FontConfig.Alibaba_PuHuiTi, BaseFont.IDENTITY_H, BaseFont.NOT_EMBEDDED);
        Font f9 = new Font(bfChinese, this.fontSize, Font.NORMAL);

        PdfPTable table = new PdfPTable(1);
        table.getDefaultCell().setMinimumHeight(8);
        // A single column with weight 50 fills the whole table width.
        table.setWidths(new int[]{50});

        DataSet dataSet = this.dataSet();
        for (dataSet.first(); dataSet.fetch(); ) {
            Barcode128 code128 = new Barcode128();
            code128.setBarHeight(barHeight);
            String code = dataSet.getString("Code_");
            code128.setCode(code);
            // Null bar and text colours make the barcode use the library defaults.
            Image image = code128.createImageWithBarcode(cb, null, null);

            // The false argument keeps the barcode image at its own size instead of scaling it to
            // fit the cell.
            PdfPCell cell = new PdfPCell(image, false);
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setPaddingLeft(5f);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(Rectangle.UNDEFINED);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPhrase(new Paragraph(dataSet.getString("Name_"), f9));
            table.addCell(cell);
        }
        document.add(table);
    }

    /**
     * Returns this so calls can be chained, e.g. add("A1", "x").add("A2", "y") gives two labels.
     */
    public TranSPTemplate add(String barcode, String description) {
        DataSet dataSet = this.dataSet();
        if (dataSet == null) {
            dataSet = new DataSet();
            this.setDataSet(dataSet);
        }
        dataSet.append();
        dataSet.setValue("Code_", barcode);
        dataSet.setValue("Name_", description);
        return this;
    }
}
