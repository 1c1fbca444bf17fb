/*
 * Lays out product barcode labels as one single-column table in which each copy of each record
 * takes four stacked rows: unit price, EAN barcode, description, and a right-aligned advertisement
 * line from the head. The constructor sets the page, margins, file name, font size and bar height.
 * output() reads the font size and bar height fields when it runs and builds the cells of each
 * record in one pass. Rows for every record and copy are collected first, and the table is added
 * to the document once at the end.
 */
package site.obvoro.pdm.reports.idcode;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BarcodeEAN;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

/**
 * 普通标签
 *
 */
public class PrintPDF_IB08TM extends PrintTemplate {
    private float fontSize;
    /**
     * Bar height for each barcode; the default here is 20, and output() reads it each time it
     * runs.
     */
    private float barHeight;

    public PrintPDF_IB08TM() {
        this.setPageWidth(50);
        this.setPageHeight(30);
        this.setMarginTop(1);
        this.setMarginBottom(0);
        this.setMarginLeft(-10);
        this.setMarginRight(-10);

        this.setFileName("打印商品条码");
        this.fontSize = 9;
        this.barHeight = 20;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        // STSong-Light with UniGB-UCS2-H is an iText Asian font, needed to draw the Chinese price
        // text; it is not embedded.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        PdfPTable table = new PdfPTable(1);
        table.getDefaultCell().setMinimumHeight(5);
        // With a single column the relative width value makes no difference, and each added cell
        // becomes its own row.
        table.setWidths(new int[]{50});

        // 正文字体
        Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);
        // Built from the same base font, size and style as f8, so the price line matches the other
        // text and also follows fontSize.
        Font f8_b = new Font(bfChinese, fontSize, Font.NORMAL);
        
        // 打印份数
        int reportNum = this.dataSet.head().getInt("ReportNum_");
        DataSet dataSet = this.dataSet();
        // Walks the records with first() and then fetch() until fetch() returns false.
        for (dataSet.first(); dataSet.fetch(); ) {
            // 描述規格
            String desc = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            // A non-empty Spec_ is joined after a comma: "Pen" and "Blue" give "Pen,Blue"; an
            // empty spec leaves desc unchanged.
            if (!"".equals(spec)) {
                desc = String.format("%s,%s", desc, spec);
            }

            String listUP = dataSet.getString("ListUP_");
            PdfPCell cellListUp = new PdfPCell();
            cellListUp.setBorder(-1);
            cellListUp.setPhrase(new Paragraph(String.format("统一价：%s元", listUP), f8_b));
            cellListUp.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellListUp.setFixedHeight(15);

            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            // BarcodeEAN defaults to EAN-13, so Code_ must be digits that this type accepts.
            codeEAN.setCode(dataSet.getString("Code_"));
            codeEAN.setX(0.98F);
            codeEAN.setTextAlignment(Element.ALIGN_CENTER);
            Image barcode = codeEAN.createImageWithBarcode(cb, null, null);
            // Unlike the three text cells, the barcode cell has no fixed height, so the height of
            // its row comes from the image the library lays out.
            PdfPCell cellImage = new PdfPCell();
            cellImage.setBorder(-1);
            cellImage.setImage(barcode);

            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(-1);
            cellDesc.setPhrase(new Paragraph(desc, f8));
            cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellDesc.setFixedHeight(20);
            // Top padding of -5 raises the description toward the barcode above it.
            cellDesc.setPaddingTop(-5);

            PdfPCell cellAD = new PdfPCell();
            cellAD.setBorder(-1);
            // Ad_ is read from the head, so every label shows the same text.
            cellAD.setPhrase(new Paragraph(dataSet.head().getString("Ad_"), f8));
            cellAD.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellAD.setFixedHeight(5);
            // A 5-point fixed height with top padding of -8 pulls this line upward into the space
            // of the row above.
            cellAD.setPaddingTop(-8);
            // ReportNum_ 3 with two records adds 3 × 2 × 4 = 24 cells; a value of zero or less
            // adds none.
            for (int i = 0; i < reportNum; i++) {
                table.addCell(cellListUp);
                table.addCell(cellImage);
                table.addCell(cellDesc);
                table.addCell(cellAD);
            }
        }
        // Nothing reaches the document until the loop has finished every record.
        document.add(table);
    }

    public float getBarHeight() {
        return barHeight;
    }

    public void setBarHeight(float barHeight) {
        // Affects only later output() calls.
        this.barHeight = barHeight;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }
}
