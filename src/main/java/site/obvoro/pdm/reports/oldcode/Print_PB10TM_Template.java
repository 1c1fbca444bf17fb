/*
 * Prints ReportNum_ copies of a label for every data set record, two labels across, each a
 * description line over an EAN barcode. The constructor sets page size, margins, file name and the
 * default 8-point font and 28-point bar height, which output reads. Each pair of labels adds a
 * text row and a barcode row, and an odd copy is padded with blank cells.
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

public class Print_PB10TM_Template extends PrintTemplate {
    /**
     * Text size read by output when it creates the font.
     */
    private float fontSize; // 默认值8
    /**
     * Bar height applied to every barcode generated in output.
     */
    private float barHeight; // 默认值28

    public Print_PB10TM_Template() {
        super();
        setPageWidth(82); // 页面宽度
        setPageHeight(30);
        setMarginTop(2);
        setMarginBottom(0);
        setMarginLeft(-10);
        setMarginRight(-12);
        setFileName("两列式40*30条码");
        this.fontSize = 8;
        this.barHeight = 28;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        // A built-in iText Chinese font, so Chinese descriptions can print; false leaves it
        // unembedded.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        Font F8 = new Font(bfChinese, fontSize, Font.NORMAL);

        // Two equal columns, each half the table width.
        PdfPTable itemTable = new PdfPTable(2);// 建立一个pdf表格
        itemTable.getDefaultCell().setMinimumHeight(8);
        itemTable.setWidths(new int[] { 41, 41 });// 设置表格的宽度
        // 从数据集DataSet读取数据绑定到对象上
        DataSet ds = this.dataSet();
        // For ReportNum_ = 5, len = 2 full rows and index = 1 leftover label.
        int reportNum = ds.head().getInt("ReportNum_");
        int len = reportNum / 2;
        int index = reportNum % 2;
        ds.first();
        // Cells are rebuilt per record because they hold its text and barcode image.
        while (ds.fetch()) {
            // item类别描述+规格
            String item = ds.getString("Desc_");
            String spec = ds.getString("Spec_");
            // A non-empty Spec_ is appended after a comma.
            if (!"".equals(spec))
                item = String.format("%s,%s", item, spec);
            // Both text cells are fixed at 35 points and differ only in padding, shifting the text
            // within the left and right columns.
            PdfPCell cellitem1 = new PdfPCell();

            cellitem1.setPaddingLeft(3f);
            cellitem1.setFixedHeight(35);
            cellitem1.setPaddingRight(8f);
            cellitem1.setBorder(Rectangle.UNDEFINED);
            cellitem1.setPhrase(new Paragraph(item, F8));
            cellitem1.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellitem1.setVerticalAlignment(Element.ALIGN_BOTTOM);

            PdfPCell cellitem2 = new PdfPCell();
            cellitem2.setFixedHeight(35);
            cellitem2.setPaddingLeft(9f);
            cellitem2.setBorder(Rectangle.UNDEFINED);
            cellitem2.setPhrase(new Paragraph(item, F8));
            cellitem2.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellitem2.setVerticalAlignment(Element.ALIGN_BOTTOM);

            // One barcode image per record, shared by both barcode cells.
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            // 设置条形码条码
            codeEAN.setCode(ds.getString("OldBarcode_"));
            codeEAN.setX(0.98f);
            codeEAN.setTextAlignment(0);
            Image img = codeEAN.createImageWithBarcode(cb, null, null);

            // Barcode cells have no fixed height, so their row follows the image size.
            PdfPCell cellimg1 = new PdfPCell();
            cellimg1.setPaddingRight(12f);
            cellimg1.setBorder(Rectangle.UNDEFINED);
            cellimg1.setImage(img);

            PdfPCell cellimg2 = new PdfPCell();
            cellimg2.setPaddingLeft(10f);
            cellimg2.setBorder(Rectangle.UNDEFINED);
            cellimg2.setImage(img);

            // One blank cell fills the right column of both the text row and the barcode row when
            // the count is odd.
            PdfPCell celleblack = new PdfPCell();
            celleblack.setBorder(Rectangle.UNDEFINED);
            celleblack.setPhrase(new Paragraph("", F8));

            // Each pass adds two labels as a text row and a barcode row; ReportNum_ of 1 skips
            // this loop.
            for (int i = 0; i < len; i++) {
                itemTable.addCell(cellitem1);
                itemTable.addCell(cellitem2);
                itemTable.addCell(cellimg1);
                itemTable.addCell(cellimg2);
            }
            // An odd count adds one label and a blank, so the next record starts in the left
            // column. With ReportNum_ = 5 that makes five copies.
            if (index == 1) {
                itemTable.addCell(cellitem1);
                itemTable.addCell(celleblack);
                itemTable.addCell(cellimg1);
                itemTable.addCell(celleblack);
            }
        }

        // Added once after all records; empty when ReportNum_ is 0 or no records exist.
        document.add(itemTable);

    }

    public float getBarHeight() {
        return barHeight;
    }

    /**
     * Applies to barcodes built by a later output call.
     */
    public void setBarHeight(float barHeight) {
        this.barHeight = barHeight;
    }

    public float getFontSize() {
        return fontSize;
    }

    /**
     * Applies the next time output creates the font.
     */
    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }
}
