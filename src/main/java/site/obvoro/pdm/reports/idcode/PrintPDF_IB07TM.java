/*
 * Prints barcode labels without a table: for each data record it adds a centred unit-price
 * paragraph and an EAN barcode image directly to the document, repeated ReportNum_ times. Each
 * element enters the document as soon as it is built, so the document's own flow decides where
 * pages break. The font size and bar height come from fields that the constructor sets and
 * output() reads.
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
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

/**
 * 一维条码打印
 *
 */
public class PrintPDF_IB07TM extends PrintTemplate {
    private float fontSize;
    private float barHeight;

    public PrintPDF_IB07TM() {
        this.setPageWidth(50);
        this.setPageHeight(25);
        this.setMarginTop(0);
        this.setMarginBottom(0);
        // Only the left margin is non-zero; the price paragraph later offsets itself with a
        // negative indent.
        this.setMarginLeft(18);
        this.setMarginRight(0);

        this.setFileName("打印内部条码");
        this.fontSize = 9;
        this.barHeight = 30;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);

        // 正文字体
        Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);

        // 打印份数
        int reportNum = this.dataSet.head().getInt("ReportNum_");
        DataSet dataSet = this.dataSet();
        // Walks the records with first() and then fetch() until fetch() returns false.
        for (dataSet.first(); dataSet.fetch(); ) {
            // 描述規格
            String desc = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            if (!"".equals(spec)) {
                desc = String.format("%s,%s", desc, spec);
                // The cut happens only inside the spec branch: a 20-character desc plus a comma
                // plus a 5-character spec makes 26 characters, cut to the first 22. A long desc
                // with an empty spec is kept whole.
                if (desc.length() > 22) {
                    desc = desc.substring(0, 22);
                }
            }

            String listUP = dataSet.getString("ListUP_");
            Paragraph paraListUp = new Paragraph(String.format("统一价：%s元", listUP), f8);
            // A left indent of -20 moves the centred price text to the left of where the margin
            // alone would put it.
            paraListUp.setIndentationLeft(-20f);
            paraListUp.setAlignment(Element.ALIGN_CENTER);

            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            codeEAN.setCode(dataSet.getString("Code_"));
            codeEAN.setX(0.98F);
            codeEAN.setTextAlignment(Element.ALIGN_LEFT);
            // The barcode is built on the writer's direct content, so cb must come from this
            // writer; null colours keep the library defaults.
            Image barcode = codeEAN.createImageWithBarcode(cb, null, null);

            // The same Paragraph and Image objects are added once per copy, price line first; a
            // ReportNum_ of zero or less adds nothing for the record.
            for (int i = 0; i < reportNum; i++) {
                document.add(paraListUp);
                document.add(barcode);
            }
        }
    }

    public float getBarHeight() {
        return barHeight;
    }

    public void setBarHeight(float barHeight) {
        this.barHeight = barHeight;
    }

    public float getFontSize() {
        return fontSize;
    }

    /**
     * Read only when output() builds its font, so it must be set before output() runs.
     */
    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }
}
