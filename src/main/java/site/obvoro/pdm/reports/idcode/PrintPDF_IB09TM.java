/*
 * Prints barcode labels as a single-column table with two rows per copy: an EAN barcode and, below
 * it, the description joined with its spec. There is no price or advertisement row. The
 * constructor sets the page size, margins, file name, a font size of 10 and a bar height of 30,
 * and output() reads those fields when it runs. Rows for every record are collected first, and the
 * table is added to the document once.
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
public class PrintPDF_IB09TM extends PrintTemplate {
    private float fontSize;
    /**
     * Bar height for each barcode, read by output() each time it runs.
     */
    private float barHeight;

    public PrintPDF_IB09TM() {
        // 根据模板来设置页面
        this.setPageWidth(50);
        this.setPageHeight(36);
        this.setMarginTop(10);
        this.setMarginBottom(0);
        this.setMarginLeft(-10);
        this.setMarginRight(-10);

        this.setFileName("打印内部条码");
        fontSize = 10;
        barHeight = 30;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        // 模板的中文字体设置
        PdfContentByte cb = writer.getDirectContent();
        // The Asian font STSong-Light with the UniGB-UCS2-H encoding lets the Chinese description
        // text be drawn.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);

        // 打印份数
        int reportNum = this.dataSet.head().getInt("ReportNum_");

        // One column means each addCell() starts a new row, barcode then description.
        PdfPTable table = new PdfPTable(1);
        table.getDefaultCell().setMinimumHeight(5);
        table.setWidths(new int[] { 120 });

        Font f10 = new Font(bfChinese, fontSize, Font.NORMAL);

        DataSet dataSet = this.dataSet();
        // Walks the records with first() and then fetch() until fetch() returns false.
        for (dataSet.first(); dataSet.fetch();) {
            String desc = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            // A spec that is not empty is appended after a comma: "Bolt" and "M6" give "Bolt,M6".
            if (!"".equals(spec)) {
                desc = String.format("%s,%s", desc, spec);
            }
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            // BarcodeEAN defaults to EAN-13, so Code_ must be digits that this type accepts.
            codeEAN.setCode(dataSet.getString("Code_"));
            codeEAN.setX(0.98f);
            codeEAN.setTextAlignment(Element.ALIGN_CENTER);
            // The barcode template is drawn on the writer's direct content, so cb has to come from
            // this writer; null colours keep the defaults.
            Image barcode = codeEAN.createImageWithBarcode(cb, null, null);
            PdfPCell cellImage = new PdfPCell();
            cellImage.setBorder(-1);
            cellImage.setImage(barcode);
            // The fixed heights of 60 for the barcode and 30 for the text make 90 per label.
            cellImage.setFixedHeight(60);
            
            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(-1);
            cellDesc.setPhrase(new Paragraph(desc, f10));
            cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
            // Top padding of -3 lifts the description toward the barcode.
            cellDesc.setPaddingTop(-3);
            cellDesc.setFixedHeight(30);
            // With ReportNum_ 4 and one record, the table gets 8 cells; a value of zero or less
            // adds none.
            for (int i = 0; i < reportNum; i++) {
                table.addCell(cellImage);
                table.addCell(cellDesc);
            }
        }
        document.add(table);
    }

    public float getBarHeight() {
        return barHeight;
    }

    public void setBarHeight(float barHeight) {
        // Takes effect only on later output() calls, because each barcode reads the field when it
        // is built.
        this.barHeight = barHeight;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        // Used only when output() creates its font.
        this.fontSize = fontSize;
    }
}
