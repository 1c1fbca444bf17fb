/*
 * Builds a PDF of small labels: for every data set record, ReportNum_ copies of a description line
 * over an EAN barcode, three labels per row. The constructor sets a 10-high page, the margins, the
 * file name and the default 6-point font and 14-point bar height. output reads those fields, so
 * the setters have to run before it. Each row of labels adds a text row and a barcode row to one
 * table, and blank cells close off any partial row.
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
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BarcodeEAN;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

public class Print_PB09TM_Template extends PrintTemplate {
    /**
     * Text size used for the font that output builds.
     */
    private float fontSize; // 默认值6
    /**
     * Bar height for each EAN barcode generated in output.
     */
    private float barHeight; // 默认值14

    public Print_PB09TM_Template() {
        super();
        setPageWidth(78); // 页面宽度
        setPageHeight(10);
        setMarginTop(0);
        setMarginBottom(0);
        setMarginLeft(-20);
        setMarginRight(-16);
        setFileName("三列式25*10条码");
        this.fontSize = 6;
        this.barHeight = 14;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        // STSong-Light with the UniGB-UCS2-H encoding is a built-in iText Chinese font, so Chinese
        // text can print; false leaves it unembedded.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        Font F8 = new Font(bfChinese, fontSize, Font.NORMAL);
        // Three equal relative widths split the table width evenly across the columns.
        PdfPTable itemTable = new PdfPTable(3);// 建立一个pdf表格
        itemTable.getDefaultCell().setMinimumHeight(4);
        // 设置表格的宽度
        itemTable.setWidths(new int[] { 41, 41, 41 });
        // 从数据集DataSet读取数据绑定到对象上
        DataSet ds = this.dataSet();
        // One copy count from the head applies to every record. For ReportNum_ = 5, len = 1 full
        // row and index = 2 leftover labels.
        int reportNum = ds.head().getInt("ReportNum_");
        int len = reportNum / 3;
        int index = reportNum % 3;

        ds.first();
        // New cells are made for each record since they carry that record's text and barcode.
        while (ds.fetch()) {
            // item类别描述+规格
            String item = ds.getString("Desc_");
            String spec = ds.getString("Spec_");
            // Spec_ is appended after a comma only when it is not empty.
            if (!"".equals(spec))
                item = String.format("%s,%s", item, spec);

            // Text cells are fixed at 10 points; the three carry the same text with different
            // padding so it sits differently in each column.
            PdfPCell cellitem1 = new PdfPCell();
            cellitem1.setPaddingLeft(0f);
            cellitem1.setFixedHeight(10);
            cellitem1.setPaddingRight(13f);
            cellitem1.setBorder(Rectangle.UNDEFINED);
            cellitem1.setPhrase(new Paragraph(item, F8));
            cellitem1.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellitem1.setVerticalAlignment(Element.ALIGN_BOTTOM);

            PdfPCell cellitem2 = new PdfPCell();
            cellitem2.setFixedHeight(10f);
            cellitem2.setPaddingLeft(6f);
            cellitem2.setPaddingRight(7f);
            cellitem2.setBorder(Rectangle.UNDEFINED);
            cellitem2.setPhrase(new Paragraph(item, F8));
            cellitem2.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellitem2.setVerticalAlignment(Element.ALIGN_BOTTOM);

            PdfPCell cellitem6 = new PdfPCell();
            cellitem6.setFixedHeight(10f);
            cellitem6.setPaddingLeft(12f);
            cellitem6.setBorder(Rectangle.UNDEFINED);
            cellitem6.setPhrase(new Paragraph(item, F8));
            cellitem6.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellitem6.setVerticalAlignment(Element.ALIGN_BOTTOM);

            // A single barcode image per record, reused by all of its barcode cells.
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            // 设置条形码条码
            codeEAN.setCode(ds.getString("OldBarcode_"));
            codeEAN.setX(0.98f);
            codeEAN.setTextAlignment(0);
            Image img = codeEAN.createImageWithBarcode(cb, null, null);

            // Barcode cells get no fixed height, so their row grows to fit the image produced at
            // the configured bar height.
            PdfPCell cellimg1 = new PdfPCell();
            cellimg1.setPaddingRight(11f);
            cellimg1.setBorder(Rectangle.UNDEFINED);
            cellimg1.setImage(img);

            PdfPCell cellimg2 = new PdfPCell();
            cellimg2.setPaddingLeft(7f);
            cellimg2.setPaddingRight(7f);
            cellimg2.setBorder(Rectangle.UNDEFINED);
            cellimg2.setImage(img);

            PdfPCell cellimg6 = new PdfPCell();
            cellimg6.setPaddingLeft(13f);
            cellimg6.setBorder(Rectangle.UNDEFINED);
            cellimg6.setImage(img);

            // Filler for a barcode row, without a fixed height; the barcode cells in the same row
            // set the row height.
            PdfPCell celleblack = new PdfPCell();
            celleblack.setBorder(Rectangle.UNDEFINED);
            celleblack.setPhrase(new Paragraph("", F8));

            // Filler for a text row, fixed at 10 points like the text cells.
            PdfPCell celleblackitem = new PdfPCell();
            celleblackitem.setFixedHeight(10f);
            celleblackitem.setBorder(Rectangle.UNDEFINED);
            celleblackitem.setPhrase(new Paragraph("", F8));

            // Each pass writes three labels: one text row, then one barcode row; with ReportNum_
            // below 3 nothing is written here.
            for (int i = 0; i < len; i++) {
                itemTable.addCell(cellitem1);
                itemTable.addCell(cellitem2);
                itemTable.addCell(cellitem6);
                itemTable.addCell(cellimg1);
                itemTable.addCell(cellimg2);
                itemTable.addCell(cellimg6);
            }
            // Leftover copies plus blank cells complete one more row pair, so the next record
            // starts in the first column. With ReportNum_ = 5 this adds two labels and one blank,
            // giving five copies; index 0 adds nothing.
            if (index == 1) {
                itemTable.addCell(cellitem1);
                itemTable.addCell(celleblackitem);
                itemTable.addCell(celleblackitem);
                itemTable.addCell(cellimg1);
                itemTable.addCell(celleblack);
                itemTable.addCell(celleblack);
            } else if (index == 2) {
                itemTable.addCell(cellitem1);
                itemTable.addCell(cellitem2);
                itemTable.addCell(celleblackitem);
                itemTable.addCell(cellimg1);
                itemTable.addCell(cellimg2);
                itemTable.addCell(celleblack);
            }

        }

        // The table goes into the document once, after every record; it has no cells if ReportNum_
        // is 0 or there are no records.
        document.add(itemTable);

    }

    public float getBarHeight() {
        return barHeight;
    }

    /**
     * Only barcodes built by a later output call use the new height.
     */
    public void setBarHeight(float barHeight) {
        this.barHeight = barHeight;
    }

    public float getFontSize() {
        return fontSize;
    }

    /**
     * Used the next time output creates the font.
     */
    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }
}
