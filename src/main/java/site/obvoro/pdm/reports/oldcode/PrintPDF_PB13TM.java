/*
 * Prints old EAN product labels one per row in a single-column PDF table. The constructor sets
 * page size, margins, file name and the default font size and bar height. output reads the copy
 * count ReportNum_ from the data set head. For each record it builds a barcode cell, a description
 * cell and a remark cell, and adds the three in that order once per copy. The table is added to
 * the document once, after every record is laid out.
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
public class PrintPDF_PB13TM extends PrintTemplate {
    // 字体大小
    private float fontSize;
    // 条码高度
    private float barHeight;

    public PrintPDF_PB13TM() {
        // 旧条码的宽度限制
        this.setPageWidth(70);
        // 旧条码的高度限制
        this.setPageHeight(40);
        // 页上边界
        this.setMarginTop(5);
        // 页底部边界
        this.setMarginBottom(0);
        // 页左边界
        this.setMarginLeft(-20);
        // 页右边界
        this.setMarginRight(-20);
        // 文件名称
        this.setFileName("打印旧商品条码");
        // 字体大小
        this.fontSize = 10;
        // 条码高度
        this.barHeight = 20;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();

        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        // With one column this count needs no split or padding: 3 copies of a record add nine
        // table rows, with barcode, description and remark repeated three times, and 0 adds none.
        int reportNum = this.dataSet.head().getInt("ReportNum_");

        // 一列一列循环对应套打空白纸
        PdfPTable table = new PdfPTable(1);
        table.getDefaultCell().setMinimumHeight(5);
        table.setWidths(new int[] { 120 });
        Font f10 = new Font(bfChinese, this.fontSize, 0);
        DataSet dataSet = this.dataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            String desc = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            // A non-empty Spec_ is joined after a comma, so Desc_ Cup with Spec_ 500ml gives
            // Cup,500ml.
            if (!"".equals(spec)) {
                desc = String.format("%s,%s", desc, spec);
            }

            // 条码
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(this.barHeight);
            codeEAN.setCode(dataSet.getString("OldBarcode_"));
            codeEAN.setX(0.98f);// 画线的基本宽度
            codeEAN.setTextAlignment(Element.ALIGN_CENTER);
            Image barcode = codeEAN.createImageWithBarcode(cb, null, null);

            // 条码Image
            PdfPCell cellImage = new PdfPCell();
            cellImage.setBorder(-1);
            cellImage.setImage(barcode);
            // Fixed heights of 60, 30 and 15 for barcode, description and remark give every copy
            // the same total height of 105.
            cellImage.setFixedHeight(60);

            // desc
            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(-1);
            cellDesc.setPhrase(new Paragraph(desc, f10));
            cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellDesc.setFixedHeight(30);

            // 备注
            PdfPCell remark = new PdfPCell();
            remark.setBorder(-1);
            // Remark_ is printed as read, in the same font as the description.
            remark.setPhrase(new Paragraph(dataSet.getString("Remark_"), f10));
            remark.setHorizontalAlignment(Element.ALIGN_CENTER);
            remark.setFixedHeight(15);

            for (int i = 0; i < reportNum; i++) {
                table.addCell(cellImage);
                table.addCell(cellDesc);
                table.addCell(remark);
            }
        }
        document.add(table);
    }

    public float getBarHeight() {
        return barHeight;
    }

    /**
     * Takes effect only for output calls made after it.
     */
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
