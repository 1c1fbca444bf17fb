/*
 * Renders label sheets as a PDF, printing ReportNum_ copies of one label per data set record,
 * three labels across. Each label is a description line above an EAN barcode. The constructor
 * fixes the page size, margins, file name and the default font size and bar height. output reads
 * those two fields when it builds the font and barcodes, so their setters only count if called
 * before output. Each row of three labels becomes two table rows, text cells first and barcode
 * cells second, and a partial last row is padded with blank cells.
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

public class Print_PB08TM_Template extends PrintTemplate {
    /**
     * Point size of the label text, read by output when it creates the font.
     */
    private float fontSize; // 默认值7
    /**
     * Bar height handed to each generated EAN barcode.
     */
    private float barHeight; // 默认值46

    public Print_PB08TM_Template() {
        super();
        setPageWidth(78); // 页面宽度
        setPageHeight(25);
        setMarginTop(0);
        setMarginBottom(0);
        setMarginLeft(-20);
        setMarginRight(-16);
        setFileName("三列式25*25条码");
        this.fontSize = 7;
        this.barHeight = 46;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();

        // STSong-Light with the UniGB-UCS2-H encoding is one of iText's built-in Chinese fonts, so
        // Chinese descriptions can print; the false argument leaves it unembedded.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        Font F8 = new Font(bfChinese, fontSize, Font.NORMAL);
        // The three equal relative widths give each column a third of the table width.
        PdfPTable itemTable = new PdfPTable(3);// 建立一个pdf表格
        itemTable.getDefaultCell().setMinimumHeight(4);
        // 设置表格的宽度
        itemTable.setWidths(new int[] { 41, 41, 41 });
        // 从数据集DataSet读取数据绑定到对象上
        DataSet ds = this.dataSet();
        // The copy count comes from the head, so every record gets the same number. For ReportNum_
        // = 7, len = 2 full rows and index = 1 leftover label.
        int reportNum = ds.head().getInt("ReportNum_");
        int len = reportNum / 3;
        int index = reportNum % 3;

        ds.first();
        // Cells are rebuilt for each record because they hold that record's text and barcode
        // image.
        while (ds.fetch()) {
            // item类别描述+规格
            String item = ds.getString("Desc_");
            String spec = ds.getString("Spec_");
            // An empty spec leaves only the description; otherwise Desc_ "Bolt" and Spec_ "M6"
            // become "Bolt,M6".
            if (!"".equals(spec))
                item = String.format("%s,%s", item, spec);

            // The three text cells hold the same text and differ only in padding, so the text sits
            // at a different offset in the left, middle and right columns.
            PdfPCell cellitem1 = new PdfPCell();
            cellitem1.setPaddingLeft(0f);
            cellitem1.setFixedHeight(33f);
            cellitem1.setPaddingRight(13f);
            cellitem1.setBorder(Rectangle.UNDEFINED);
            cellitem1.setPhrase(new Paragraph(item, F8));
            cellitem1.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellitem1.setVerticalAlignment(Element.ALIGN_BOTTOM);

            PdfPCell cellitem2 = new PdfPCell();
            cellitem2.setFixedHeight(33f);
            cellitem2.setPaddingLeft(6f);
            cellitem2.setPaddingRight(7f);
            cellitem2.setBorder(Rectangle.UNDEFINED);
            cellitem2.setPhrase(new Paragraph(item, F8));
            cellitem2.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellitem2.setVerticalAlignment(Element.ALIGN_BOTTOM);

            PdfPCell cellitem6 = new PdfPCell();
            cellitem6.setFixedHeight(33f);
            cellitem6.setPaddingLeft(12f);
            cellitem6.setBorder(Rectangle.UNDEFINED);
            cellitem6.setPhrase(new Paragraph(item, F8));
            cellitem6.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellitem6.setVerticalAlignment(Element.ALIGN_BOTTOM);

            // One barcode image per record, shared by all three barcode cells.
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            // 设置条形码条码
            codeEAN.setCode(ds.getString("OldBarcode_"));
            codeEAN.setX(0.98f);
            codeEAN.setTextAlignment(0);
            Image img = codeEAN.createImageWithBarcode(cb, null, null);

            // Barcode cells are 36 points high against 33 for the text cells, with padding that
            // mirrors the text cell of the same column.
            PdfPCell cellimg1 = new PdfPCell();
            cellimg1.setFixedHeight(36f);
            cellimg1.setPaddingRight(11f);
            cellimg1.setBorder(Rectangle.UNDEFINED);
            cellimg1.setImage(img);
            PdfPCell cellimg2 = new PdfPCell();
            cellimg2.setFixedHeight(36f);
            cellimg2.setPaddingLeft(7f);
            cellimg2.setPaddingRight(7f);
            cellimg2.setBorder(Rectangle.UNDEFINED);
            cellimg2.setImage(img);

            PdfPCell cellimg6 = new PdfPCell();
            cellimg6.setFixedHeight(36f);
            cellimg6.setPaddingLeft(13f);
            cellimg6.setBorder(Rectangle.UNDEFINED);
            cellimg6.setImage(img);

            // Blank filler for a barcode row; its 36-point height keeps a padded row as tall as a
            // full one.
            PdfPCell celleblack = new PdfPCell();
            celleblack.setFixedHeight(36f);
            celleblack.setBorder(Rectangle.UNDEFINED);
            celleblack.setPhrase(new Paragraph("", F8));

            // Blank filler for a text row, 33 points high like the text cells.
            PdfPCell celleblackitem = new PdfPCell();
            celleblackitem.setFixedHeight(33F);
            celleblackitem.setBorder(Rectangle.UNDEFINED);
            celleblackitem.setPhrase(new Paragraph("", F8));

            // Each pass writes one text row and one barcode row of three labels; when ReportNum_
            // is below 3, len is 0 and nothing is written here.
            for (int i = 0; i < len; i++) {
                itemTable.addCell(cellitem1);
                itemTable.addCell(cellitem2);
                itemTable.addCell(cellitem6);
                itemTable.addCell(cellimg1);
                itemTable.addCell(cellimg2);
                itemTable.addCell(cellimg6);
            }
            // Leftover copies start one more row pair and blanks complete it, so the next record
            // begins in the first column again; index 0 adds nothing. With ReportNum_ = 7 this
            // adds one label and two blanks, seven copies in all.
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

        // The table is added once, after all records; with ReportNum_ = 0 or no records it holds
        // no cells.
        document.add(itemTable);

    }

    public float getBarHeight() {
        return barHeight;
    }

    /**
     * Affects only barcodes built by a later output call.
     */
    public void setBarHeight(float barHeight) {
        this.barHeight = barHeight;
    }

    public float getFontSize() {
        return fontSize;
    }

    /**
     * Takes effect on the next output call, when the font is created.
     */
    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }
}
