/*
 * Builds a PDF sheet of price-and-barcode labels on a two-column table, printing each record's
 * label twice per row. output reads the copy count ReportNum_ from the data set header, then walks
 * the records. For each record it builds one set of price, EAN barcode and description cells, plus
 * matching blank cells. It adds the cells in whole rows so the two columns never drift out of
 * step. The fontSize and barHeight fields set in the constructor are read only inside output, so
 * the setters must run before output to take effect.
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
import com.itextpdf.text.pdf.Barcode;
import com.itextpdf.text.pdf.BarcodeEAN;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

/**
 * 国际标准文件打印 : 100mm x 25mm
 */
public class PrintPDF_IB72TM extends PrintTemplate {
    // 字体大小
    private float fontSize;
    // 条码高度
    private float barHeight;

    public PrintPDF_IB72TM() {
        setPageWidth(100);
        setPageHeight(25);
        setMarginTop(0);
        setMarginBottom(-5);
        setMarginLeft(-30);
        setMarginRight(-30);
        setFileName("打印内部条码");
        // Defaults for the description font size and the bar height. The price line does not use
        // fontSize; its own font is fixed at 9.
        fontSize = 9;
        barHeight = 12;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        // STSong-Light with the UniGB-UCS2-H encoding is a CJK font that iText does not embed, so
        // Chinese text such as the price prefix renders without shipping font data in the PDF.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);

        // 设置列宽比例
        PdfPTable table = new PdfPTable(2);
        table.getDefaultCell().setMinimumHeight(10);
        // Two equal columns, so every pair of addCell calls below completes one printed row
        // holding two labels side by side.
        table.setWidths(new int[]{50, 50});

        // Copies per record, split below into whole pairs and a remainder: 5 gives num 2 and
        // cycleIndex 1, so two paired rows plus one single label. Zero prints nothing. A negative
        // count also prints nothing, because num is not positive and Java gives -3 % 2 as -1, not
        // 1.
        int reportNum = this.dataSet.head().getInt("ReportNum_");

        // 成对输出使用
        int num = reportNum / 2;
        // 计算奇数
        int cycleIndex = reportNum % 2;

        Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);
        Font f9_b = new Font(bfChinese, 9, Font.NORMAL);

        DataSet dataSet = this.dataSet();
        // Moves the record cursor back to the start so the fetch loop covers the records from the
        // beginning, whatever an earlier reader left.
        dataSet.first();
        while (dataSet.fetch()) {
            // 商品名称
            String desc = dataSet.getString("Desc_");
            // 商品规格
            String spec = dataSet.getString("Spec_");
            // 如果规格字段不为空，则拼接商品名称与规格
            if (!"".equals(spec)) {
                // Name and spec are joined with a comma, so "Cup" and "500ml" give "Cup,500ml". An
                // empty spec leaves the name as it is.
                desc = String.format("%s,%s", desc, spec);
            }

            // 设置上面一排
            // 统一售价
            String listUP = dataSet.getString("ListUP_");
            PdfPCell cellListUp = new PdfPCell();
            cellListUp.setBorder(-1);
            cellListUp.setPhrase(new Paragraph(String.format("统一售价：%s元", listUP), f9_b));
            // 居中显示
            cellListUp.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellListUp.setFixedHeight(15f);

            // 设计条码组件
            Barcode codeEAN;
            codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            // Code_ is drawn with the EAN-13 symbology that BarcodeEAN uses by default, so its
            // content must suit that format.
            codeEAN.setCode(dataSet.getString("Code_"));
            // Module width in points. Together with barHeight it fixes the barcode image size that
            // the 30-point cell below must hold.
            codeEAN.setX(0.98f);
            codeEAN.setTextAlignment(Element.ALIGN_CENTER);
            // 生成条码图片
            Image image = codeEAN.createImageWithBarcode(cb, null, null);
            PdfPCell cellImage = new PdfPCell();
            cellImage.setBorder(-1);
            cellImage.setImage(image);
            // Fixed row heights of 15, 30 and 20 give every label a 65-point block. This keeps
            // both columns and every record the same height.
            cellImage.setFixedHeight(30f);
            cellImage.setPaddingLeft(5f);
            cellImage.setPaddingRight(10f);

            // 配置商品名称
            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(-1);
            cellDesc.setPhrase(new Paragraph(desc, f8));
            // 居中显示
            cellDesc.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellDesc.setFixedHeight(20f);
            // 与条码靠近
            cellDesc.setPaddingTop(-2);

            // 生成空的列
            // 设置上面一排
            // 统一售价
            PdfPCell listUpNull = new PdfPCell();
            // The blank cells copy the fixed heights of the real cells, so a half-filled row at
            // the end of an odd count stays as tall as a full row.
            listUpNull.setBorder(-1);
            listUpNull.setPhrase(new Paragraph("", f8));
            // 居中显示
            listUpNull.setHorizontalAlignment(Element.ALIGN_CENTER);
            listUpNull.setFixedHeight(15f);

            // 配置图片占位符
            PdfPCell imageNull = new PdfPCell();
            imageNull.setPaddingLeft(5f);
            imageNull.setBorder(-1);
            imageNull.setPhrase(new Paragraph("", f8));
            imageNull.setFixedHeight(30f);

            // 配置商品名称占位符
            PdfPCell descNull = new PdfPCell();
            descNull.setPaddingLeft(10f);
            descNull.setBorder(-1);
            descNull.setPhrase(new Paragraph("", f8));
            // 居中显示
            descNull.setVerticalAlignment(Element.ALIGN_CENTER);
            descNull.setHorizontalAlignment(Element.ALIGN_CENTER);
            descNull.setFixedHeight(20f);

            // 成对输出
            for (int i = 0; i < num; i++) {
                // Each pass adds six cells, which is three complete two-column rows: price,
                // barcode and description, each shown twice.
                table.addCell(cellListUp);
                table.addCell(cellListUp);

                table.addCell(cellImage);
                table.addCell(cellImage);

                table.addCell(cellDesc);
                table.addCell(cellDesc);
            }

            // 如若剩余打印数据为奇数，应输出一个占位符
            if (cycleIndex == 1) {
                // For an odd count the real label goes in the left column and a blank in the
                // right. This keeps each row at exactly two cells. Without the blank, the next
                // record's cells would start in the right column and every later label would be
                // split across rows.
                table.addCell(cellListUp);
                table.addCell(listUpNull);

                table.addCell(cellImage);
                table.addCell(imageNull);

                table.addCell(cellDesc);
                table.addCell(descNull);
            }
        }
        // The table is added only once, after all records, so every label flows through one table
        // that iText breaks across pages as needed.
        document.add(table);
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
