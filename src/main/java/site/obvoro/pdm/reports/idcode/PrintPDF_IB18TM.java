/*
 * Prints small barcode labels. For each fetched row, an EAN barcode cell and a description cell
 * joining Desc_ and Spec_ are stacked in a one-column table and repeated ReportNum_ times. The
 * constructor sets the small page, zero vertical margins and file name through the inherited
 * setters, and seeds a 7-point font and 30-unit bars. output() reads those two fields, so their
 * setters must run before it. No price line is printed.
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

//Titile:存货内容展位条码卡
//说明:用于存货内容展位条码卡——30×20
public class PrintPDF_IB18TM extends PrintTemplate {

    private float fontSize;
    private float barHeight;

    public PrintPDF_IB18TM() {
        // 页的宽度
        setPageWidth(30);
        // 页的高度
        setPageHeight(20);
        // 页的上边距
        setMarginTop(0);
        // 页的下边距
        setMarginBottom(0);
        // 页的左边界
        setMarginLeft(-10);
        // 页的右边界
        setMarginRight(-10);
        setFileName("打印内部条码");
        fontSize = 7;
        barHeight = 30f;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);

        int ReportNum_ = this.dataSet.head().getInt("ReportNum_");
        // 获得表格对象
        PdfPTable table = new PdfPTable(1);// 表格共1列
        // 设置表格的默认单元格高度
        table.getDefaultCell().setMinimumHeight(5F);
        int[] widths = new int[] { 120 };
        table.setWidths(widths);
        // Named f8 but built from fontSize, which defaults to 7.
        Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);

        DataSet dataSet = this.dataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            String desc = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            // The comma join happens only for a non-empty Spec_, so rows without a spec show Desc_
            // alone.
            if (!"".equals(spec)) {
                desc = String.format("%s,%s", desc, spec);
            }

            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            codeEAN.setCode(dataSet.getString("Code_"));
            codeEAN.setX(0.98F);
            codeEAN.setTextAlignment(Element.ALIGN_CENTER);
            // Nulls leave the bar and digit colours at their defaults.
            Image barcode = codeEAN.createImageWithBarcode(cb, null, null);
            PdfPCell cellImage = new PdfPCell();
            cellImage.setBorder(-1);
            cellImage.setImage(barcode);
            // Fixed at 35 units, while the bars default to 30; raising barHeight leaves this cell
            // height unchanged.
            cellImage.setFixedHeight(35);

            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(-1);
            cellDesc.setPhrase(new Paragraph(desc, f8));
            cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellDesc.setPaddingTop(-3F);
            cellDesc.setFixedHeight(15);

            // Two rows per copy. A ReportNum_ of 0 or below adds nothing and leaves an empty
            // table.
            for (int i = 0; i < ReportNum_; i++) {
                table.addCell(cellImage);
                table.addCell(cellDesc);
            }
        }
        document.add(table);// 在文档内加上表格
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
