/*
 * Lays out old EAN product labels three across in one PDF table. The constructor sets page size,
 * margins, file name and the default font size and bar height, and output reads these values when
 * it runs. output takes the copy count ReportNum_ from the data set head. For each record it
 * builds a price cell, a barcode cell and a description cell plus blank fillers, and appends them
 * in price, barcode, description order. Every record goes into the same table, which is added to
 * the document once at the end.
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
public class PrintPDF_PB01TM extends PrintTemplate {
    // 字体大小
    private float fontSize;
    // 条码高度
    private float barHeight;

    public PrintPDF_PB01TM() {
        // 旧条码的宽度限制
        this.setPageWidth(101);
        // 旧条码的高度限制
        this.setPageHeight(18);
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
        this.fontSize = 7;
        // 条码高度
        this.barHeight = 12;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();

        // STSong-Light with UniGB-UCS2-H is iText's simplified Chinese CJK font, needed for the
        // Chinese price caption; false leaves it unembedded.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        // ReportNum_ is the copy count for every record, split into full rows of three and a
        // remainder: 7 gives num 2 and cycleIndex 1, so six labels fill two rows and the seventh
        // starts a third; 0 prints nothing.
        int reportNum = this.dataSet.head().getInt("ReportNum_");
        int num = reportNum / 3;
        int cycleIndex = reportNum % 3;

        // 三列、三列、三列循环对应套打空白纸
        PdfPTable table = new PdfPTable(3);
        table.getDefaultCell().setMinimumHeight(5);
        table.setWidths(new int[] { 40, 40, 40 });
        // Style 0 is normal weight; the price, description and blank cells all use this one font,
        // so setFontSize scales them together.
        Font f10 = new Font(bfChinese, this.fontSize, 0);
        DataSet dataSet = this.dataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            String desc = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            // A non-empty Spec_ follows a comma, so Desc_ Cup with Spec_ 500ml prints as
            // Cup,500ml.
            if (!"".equals(spec)) {
                desc = String.format("%s,%s", desc, spec);
            }
            String listUP = dataSet.getString("ListUP_");

            // listUP
            PdfPCell cellListUp = new PdfPCell();
            cellListUp.setBorder(-1);
            cellListUp.setPhrase(new Paragraph(String.format("统一价：%s元", listUP), f10));
            cellListUp.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellListUp.setPaddingTop(-4);
            cellListUp.setFixedHeight(5);

            // listUP空值
            PdfPCell listUpNull = new PdfPCell();
            listUpNull.setBorder(-1);
            listUpNull.setPhrase(new Paragraph("", f10));
            listUpNull.setHorizontalAlignment(Element.ALIGN_CENTER);

            // 条码
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(this.barHeight);
            codeEAN.setCode(dataSet.getString("OldBarcode_"));
            codeEAN.setX(0.98f);// 画线的基本宽度
            codeEAN.setTextAlignment(Element.ALIGN_CENTER);
            // Null colours leave the bars and digits in the library default colour, and the
            // alignment set above centres the digits under the bars.
            Image barcode = codeEAN.createImageWithBarcode(cb, null, null);

            // 条码Image
            PdfPCell cellImage = new PdfPCell();
            cellImage.setBorder(-1);
            cellImage.setImage(barcode);
            cellImage.setFixedHeight(20);
            cellImage.setPaddingLeft(8);

            // Image空值
            PdfPCell imageNull = new PdfPCell();
            imageNull.setBorder(-1);
            imageNull.setPhrase(new Paragraph("", f10));

            // desc
            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(-1);
            cellDesc.setPhrase(new Paragraph(desc, f10));
            cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellDesc.setFixedHeight(20);

            // desc空值
            PdfPCell descNull = new PdfPCell();
            descNull.setBorder(-1);
            descNull.setPhrase(new Paragraph("", f10));
            descNull.setHorizontalAlignment(Element.ALIGN_CENTER);
            descNull.setPaddingTop(-2);

            // Each pass adds three table rows (price, barcode and description) with three copies
            // in each, so one label spans three table rows.
            for (int i = 0; i < num; i++) {
                table.addCell(cellListUp);
                table.addCell(cellListUp);
                table.addCell(cellListUp);

                table.addCell(cellImage);
                table.addCell(cellImage);
                table.addCell(cellImage);

                table.addCell(cellDesc);
                table.addCell(cellDesc);
                table.addCell(cellDesc);
            }
            // A remainder puts the label in the first one or two columns and blanks in the rest,
            // completing each row so the next record again starts in the first column.
            if (cycleIndex == 1) {
                table.addCell(cellListUp);
                table.addCell(listUpNull);
                table.addCell(listUpNull);

                table.addCell(cellImage);
                table.addCell(imageNull);
                table.addCell(imageNull);

                table.addCell(cellDesc);
                table.addCell(descNull);
                table.addCell(descNull);
            } else if (cycleIndex == 2) {
                table.addCell(cellListUp);
                table.addCell(cellListUp);
                table.addCell(listUpNull);

                table.addCell(cellImage);
                table.addCell(cellImage);
                table.addCell(imageNull);

                table.addCell(cellDesc);
                table.addCell(cellDesc);
                table.addCell(descNull);
            }
        }
        document.add(table);
    }

    public float getBarHeight() {
        return barHeight;
    }

    /**
     * barHeight is read only inside output, so it must be set before output runs.
     */
    public void setBarHeight(float barHeight) {
        this.barHeight = barHeight;
    }

    public float getFontSize() {
        return fontSize;
    }

    /**
     * Changes only the fonts that output builds after this call.
     */
    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }
}
