/*
 * Lays out old EAN product labels two across in one PDF table, each label as a price row, a
 * barcode row and a description row. The constructor sets page size, margins, file name and the
 * default font size and bar height. output reads the copy count ReportNum_ from the data set head.
 * For each record it builds separate left and right cells for each row, so the two columns can be
 * padded differently. An odd count ends that record's labels with one filled left column and blank
 * right cells.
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

public class Print_PB02TM_Template extends PrintTemplate {
    // 字体大小
    private float fontSize;
    // 条码高度
    private float barHeight;

    public Print_PB02TM_Template() {
        this.setPageWidth(108);
        this.setPageHeight(40);
        this.setMarginTop(8);
        this.setMarginBottom(0);
        this.setMarginLeft(-10);
        this.setMarginRight(-12);
        this.setFileName("旧条码（50mm*40mm）");
        this.fontSize = 10;
        this.barHeight = 22;// 高度
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();

        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        Font f8 = new Font(bfChinese, this.fontSize, 0);
        // The price caption uses a fixed 14-point font, so setFontSize changes only the
        // description font above.
        Font f9 = new Font(bfChinese, 14, 0);

        // 每页的行列数
        PdfPTable table = new PdfPTable(2);
        table.getDefaultCell().setMinimumHeight(8);
        table.setWidths(new int[] { 41, 41 });

        DataSet dataSet = this.dataSet();
        int reportNum = dataSet.head().getInt("ReportNum_");
        int num = reportNum / 2;
        // Copies split into pairs: 5 gives num 2 and cycleIndex 1, so two rows of label pairs are
        // followed by a single label on the left.
        int cycleIndex = reportNum % 2;
        dataSet.first();
        while (dataSet.fetch()) {
            String desc = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            if (!"".equals(spec)) {
                desc = String.format("%s,%s", desc, spec);
            }
            PdfPCell cell7 = new PdfPCell();
            cell7.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell7.setBorder(-1);
            // ListUP_ is read with getDouble here, as a price may have a fractional part. cell7 is
            // the left price and cell8 the right one with extra left padding.
            cell7.setPhrase(new Paragraph(String.format("统一价：%s元", dataSet.getDouble("ListUP_")), f9));
            PdfPCell cell8 = new PdfPCell();
            cell8.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell8.setBorder(-1);
            cell8.setPaddingLeft(10);
            // The price is printed through %s of a double, so a ListUP_ of 12 shows as 12.0 and
            // 12.5 shows as 12.5.
            cell8.setPhrase(new Paragraph(String.format("统一价：%s元", dataSet.getDouble("ListUP_")), f9));

            PdfPCell cell1 = new PdfPCell();
            cell1.setPaddingLeft(3);
            // Only the left description cell has a fixed height, 43; the right one takes its
            // height from its text.
            cell1.setFixedHeight(43);
            cell1.setPaddingRight(6);
            cell1.setBorder(-1);
            cell1.setPhrase(new Paragraph(desc, f8));
            cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell1.setVerticalAlignment(Element.ALIGN_TOP);
            PdfPCell cell2 = new PdfPCell();
            cell2.setPaddingLeft(9);
            cell2.setBorder(-1);
            cell2.setPhrase(new Paragraph(desc, f8));
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell2.setVerticalAlignment(Element.ALIGN_TOP);

            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(this.barHeight);
            codeEAN.setCode(dataSet.getString("OldBarcode_"));
            codeEAN.setX(0.98f);
            // Digits are aligned left under the bars, and this one image serves both columns.
            codeEAN.setTextAlignment(Element.ALIGN_LEFT);
            Image image = codeEAN.createImageWithBarcode(cb, null, null);

            PdfPCell cell3 = new PdfPCell();
            // Right padding on the left cell and left padding on the right cell push the two
            // barcodes toward the outer edges.
            cell3.setPaddingRight(12);
            cell3.setBorder(-1);
            cell3.setImage(image);

            PdfPCell cell4 = new PdfPCell();
            cell4.setPaddingLeft(10);
            cell4.setBorder(-1);
            cell4.setImage(image);

            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(-1);
            // This one blank cell fills every empty right-hand slot when the count is odd.
            cell5.setPhrase(new Paragraph("", f8));
            // Each pass adds a price row, a barcode row and a description row, with a left and a
            // right copy in each.
            for (int i = 0; i < num; i++) {
                table.addCell(cell7);
                table.addCell(cell8);
                table.addCell(cell3);
                table.addCell(cell4);
                table.addCell(cell1);
                table.addCell(cell2);
            }

            if (cycleIndex == 1) { // 当个数为奇数时的处理
                table.addCell(cell7);
                table.addCell(cell5);
                table.addCell(cell3);
                table.addCell(cell5);
                table.addCell(cell1);
                table.addCell(cell5);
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

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }
}
