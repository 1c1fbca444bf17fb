/*
 * Renders product barcode labels into a PDF with one block per data set row: a centred list-price
 * line, an EAN barcode of Barcode_, then the description with its spec. The constructor sets a
 * small page with fixed margins and default font size and bar height. The setters can change those
 * defaults before output runs. Rows come either from add, which fills just Barcode_ and Desc_, or
 * from a data set set elsewhere.
 */
package site.obvoro.pdm.reports;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BarcodeEAN;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

/*
 * @Description:打印商品条码模板
 */
public class PrintBarcodeTemplate extends PrintTemplate {
    /**
     * Both values are read only when output runs, so set them before rendering.
     */
    private float fontSize;// 字体大小
    private float barHeight;// 条形码高度

    public PrintBarcodeTemplate() {
        super();
        setPageWidth(50);
        setPageHeight(40);
        setMarginTop(13);
        setMarginBottom(16);
        setMarginLeft(20);
        setMarginRight(10);
        setFileName("打印商品条码");

        this.fontSize = 9f;

        this.barHeight = 28f;
    }

    @Override
    public void output(Document document, PdfWriter writer)
            throws DocumentException, IOException {
        // createImageWithBarcode needs the direct content to draw the bars.
        PdfContentByte cb = writer.getDirectContent();

        // 设置中文字体
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        // One font serves both text lines and follows fontSize. It is built on an iText CJK font,
        // not embedded, so Chinese text renders.
        Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);

        DataSet dataSet = this.dataSet();

        // 添加数据

        dataSet.first();

        // Starting from the first row, each fetch yields one label block.
        while (dataSet.fetch()) {
            String descspec = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            // The spec is appended after a comma only when it is non-empty: "Bolt" and "M6" give
            // "Bolt,M6", while an empty spec leaves "Bolt".
            if (!"".equals(spec)) {
                descspec = String.format("%s,%s", descspec, spec);
            }

            String barcode = dataSet.getString("Barcode_");
            // 统一价
            String listUP = dataSet.getString("ListUP_");

            Paragraph paragraph = new Paragraph(String.format("统一价：%s元", listUP), f8);
            paragraph.setAlignment(Element.ALIGN_CENTER);
            document.add(paragraph);

            // X sets the narrowest bar width, and the digits under the bars are left-aligned.
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            codeEAN.setCode(barcode);
            codeEAN.setX(0.98f);
            codeEAN.setTextAlignment(Element.ALIGN_LEFT);
            document.add(codeEAN.createImageWithBarcode(cb, null, null));

            paragraph = new Paragraph(descspec, f8);
            // A leading of 13 and 4 points of space after separate this text from the next label.
            paragraph.setLeading(13);
            paragraph.setSpacingAfter(4);
            paragraph.setAlignment(Element.ALIGN_CENTER);
            document.add(paragraph);

        }

    }

    /**
     * Appends one row with Barcode_ and Desc_ (the fields output prints), creating the data set on the first call. Returns this
     * so calls can be chained.
     */
    public PrintBarcodeTemplate add(String barcode, String descspec) {
        DataSet ds = this.dataSet();
        // An existing data set is reused, so rows loaded elsewhere are kept and the new row is
        // appended after them.
        if (ds == null) {
            ds = new DataSet();
            this.setDataSet(ds);
        }
        ds.append();
        ds.setValue("Barcode_", barcode);
        ds.setValue("Desc_", descspec);
        return this;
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

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }
}
