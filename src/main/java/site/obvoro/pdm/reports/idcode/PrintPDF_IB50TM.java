/*
 * Builds compact price labels. For each fetched row, a price line, an EAN barcode and a
 * description joining Desc_ and Spec_ are stacked in a one-column table, and each trio is repeated
 * ReportNum_ times. The constructor sets page size, margins and file name through the inherited
 * template setters, and seeds fontSize 8 and barHeight 18. output() reads these two fields when it
 * builds the fonts and barcodes. The table is added to the document after all rows are done.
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

//titile:50内部条码卡——40*25
public class PrintPDF_IB50TM extends PrintTemplate {

    private float fontSize;
    private float barHeight;

    public PrintPDF_IB50TM() {
        // variable 页的宽度
        setPageWidth(40);
        // variable 页的高度
        setPageHeight(25);
        // variable 页的上边距
        setMarginTop(5);
        // variable 页的下边距
        setMarginBottom(0);
        // variable 页的左边界
        setMarginLeft(-5);
        // variable 页的右边界
        setMarginRight(-5);
        setFileName("打印内部条码");
        fontSize = 8;
        barHeight = 18;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);

        // 获得表格对象
        PdfPTable table = new PdfPTable(1);// 表格共1列
        // 设置表格的默认单元格高度
        table.getDefaultCell().setMinimumHeight(5F);
        int[] widths = new int[] { 120 };
        table.setWidths(widths);
        Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);
        // Fixed 7-point font for the description, so setFontSize affects only the price line.
        Font f7 = new Font(bfChinese, 7, Font.NORMAL);

        // Read from the head once. The same count applies to every fetched row, and 0 or less adds
        // no cells.
        int ReportNum_ = this.dataSet.head().getInt("ReportNum_");
        DataSet dataSet = this.dataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            String desc = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            // For example, Desc_ "Bolt" with Spec_ "M6" becomes "Bolt,M6". An empty Spec_ leaves
            // "Bolt" unchanged.
            if (!"".equals(spec)) {
                desc = String.format("%s,%s", desc, spec);
            }
            String listUP_ = dataSet.getString("ListUP_");
            PdfPCell cellListUp = new PdfPCell();
            cellListUp.setBorder(-1);
            cellListUp.setPhrase(new Paragraph(String.format("统一售价：%s元", listUP_), f8));
            cellListUp.setHorizontalAlignment(Element.ALIGN_CENTER);
            // Only 12 units high, so the price text uses the smaller default font size.
            cellListUp.setFixedHeight(12);

            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            codeEAN.setCode(dataSet.getString("Code_"));
            codeEAN.setX(0.98F);
            // The barcode digits are left-aligned here, unlike the centred digits in the other
            // label layouts.
            codeEAN.setTextAlignment(Element.ALIGN_LEFT);
            Image barcode = codeEAN.createImageWithBarcode(cb, null, null);
            PdfPCell cellImage = new PdfPCell();
            cellImage.setBorder(-1);
            cellImage.setImage(barcode);
            // Fixed 30-unit cell around bars that default to 18 units, plus the digits printed
            // beneath them.
            cellImage.setFixedHeight(30);

            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(-1);
            cellDesc.setPhrase(new Paragraph(desc, f7));
            cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellDesc.setFixedHeight(18);

            // Price, barcode, description: three single-cell rows per copy, in this order, for
            // every copy of the current row.
            for (int i = 0; i < ReportNum_; i++) {
                table.addCell(cellListUp);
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
