/*
 * Lays out old EAN product labels two across in one PDF table. The constructor sets page size,
 * margins, file name and the default font size and bar height. output reads the copy count
 * ReportNum_ from the data set head. For each record it builds description, barcode and retail
 * price cells with blank fillers and appends them in description, barcode, price order. All
 * records go into the one table, which is added to the document at the end.
 */
package site.obvoro.pdm.reports.oldcode;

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
 * 旧条码
 */
public class PrintPDF_PB04TM extends PrintTemplate {
    // 字体大小
    private float fontSize;
    // 条码高度
    private float barHeight;

    public PrintPDF_PB04TM() {
        // 旧条码的宽度限制
        this.setPageWidth(94);
        // 旧条码的高度限制
        this.setPageHeight(35);
        // 页上边界
        this.setMarginTop(5);
        // 页底部边界
        this.setMarginBottom(0);
        // 页左边界
        this.setMarginLeft(-30);
        // 页右边界
        this.setMarginRight(-30);
        // 文件名称
        this.setFileName("打印旧商品条码");
        // 字体大小
        this.fontSize = 9;
        // 条码高度
        this.barHeight = 20;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();

        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        // Copies split into pairs and a remainder of 0 or 1: 5 gives num 2 and cycleIndex 1, so
        // four labels fill two rows and the fifth sits alone in a third.
        int reportNum = this.dataSet.head().getInt("ReportNum_");
        int num = reportNum / 2;
        int cycleIndex = reportNum % 2;

        // 两列两列循环对应套打空白纸
        PdfPTable table = new PdfPTable(2);
        table.getDefaultCell().setMinimumHeight(5);
        table.setWidths(new int[] { 40, 40 });
        Font f9 = new Font(bfChinese, this.fontSize, 0);
        // The price caption uses a fixed 11-point normal font, so setFontSize changes only the
        // description text.
        Font f11_b = new Font(bfChinese, 11, 0);
        DataSet dataSet = this.dataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            String desc = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            if (!"".equals(spec)) {
                desc = String.format("%s,%s", desc, spec);
            }
            String listUP = dataSet.getString("ListUP_");

            // desc
            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(-1);
            cellDesc.setPhrase(new Paragraph(desc, f9));
            cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
            // The fixed height keeps every description row at 25, however long the text is.
            cellDesc.setFixedHeight(25);
            cellDesc.setPaddingRight(6);
            cellDesc.setPaddingLeft(6);

            // desc空值
            PdfPCell descNull = new PdfPCell();
            descNull.setBorder(-1);
            descNull.setPhrase(new Paragraph("", f9));
            descNull.setHorizontalAlignment(Element.ALIGN_CENTER);

            // 条码
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(this.barHeight);
            codeEAN.setCode(dataSet.getString("OldBarcode_"));
            codeEAN.setX(0.98f);// 画线的基本宽度
            codeEAN.setTextAlignment(Element.ALIGN_CENTER);
            // Null colours leave the bars and digits in the library default colour; the EAN code
            // comes straight from OldBarcode_.
            Image barcode = codeEAN.createImageWithBarcode(cb, null, null);

            // 条码Image
            PdfPCell cellImage = new PdfPCell();
            cellImage.setBorder(-1);
            cellImage.setImage(barcode);
            cellImage.setFixedHeight(45);
            cellImage.setPaddingRight(6);
            cellImage.setPaddingLeft(6);

            // Image空值
            PdfPCell imageNull = new PdfPCell();
            imageNull.setBorder(-1);
            imageNull.setPhrase(new Paragraph("", f9));

            // 全国统一零售价
            PdfPCell cellListUp = new PdfPCell();
            cellListUp.setBorder(-1);
            cellListUp.setPhrase(new Paragraph(String.format("全国统一零售价%s元", listUP), f11_b));
            cellListUp.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellListUp.setFixedHeight(20);

            // 全国统一零售价空值
            PdfPCell listUpNull = new PdfPCell();
            listUpNull.setBorder(-1);
            listUpNull.setPhrase(new Paragraph("", f11_b));
            listUpNull.setHorizontalAlignment(Element.ALIGN_CENTER);

            // Each pass adds three table rows (description, barcode and price) with two copies in
            // each, so one label spans three table rows.
            for (int i = 0; i < num; i++) {
                table.addCell(cellDesc);
                table.addCell(cellDesc);

                table.addCell(cellImage);
                table.addCell(cellImage);

                table.addCell(cellListUp);
                table.addCell(cellListUp);
            }
            // With an odd count the last label takes the left column and blanks fill the right,
            // completing the row so the next record starts in the left column.
            if (cycleIndex == 1) {
                table.addCell(cellDesc);
                table.addCell(descNull);

                table.addCell(cellImage);
                table.addCell(imageNull);

                table.addCell(cellListUp);
                table.addCell(listUpNull);
            }
        }
        document.add(table);
    }

    public float getBarHeight() {
        return barHeight;
    }

    /**
     * Read only inside output, so it must be set before output runs.
     */
    public void setBarHeight(float barHeight) {
        this.barHeight = barHeight;
    }

    public float getFontSize() {
        return fontSize;
    }

    /**
     * Affects the description font only; the price keeps its fixed 11-point size.
     */
    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }
}
