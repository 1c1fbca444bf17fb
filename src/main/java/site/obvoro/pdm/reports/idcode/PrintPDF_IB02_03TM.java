/*
 * Prints internal labels three across. Each label stacks a price line from ListUP_, an EAN barcode
 * of Code_ and the description Desc_, with a line break inserted before its brackets. For each
 * data row the ReportNum_ copies are laid out in full groups of three, each group filling three
 * table rows of prices, barcodes and descriptions. A remainder of one or two is padded with blank
 * cells of matching heights. Everything goes into one table added to the document at the end.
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
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BarcodeEAN;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

/**
 * 三列
 * 98*20内部条码 Desc_,Code_,ListUP_
 */
public class PrintPDF_IB02_03TM extends PrintTemplate {
    private float fontSize;
    private float barHeight;

    public PrintPDF_IB02_03TM() {
        setPageWidth(98);
        setPageHeight(20);
        setMarginTop(0);
        setMarginBottom(0);
        setMarginLeft(-30);
        setMarginRight(-30);
        setFileName("打印商品条码（三列）");
        this.fontSize = 7;
        this.barHeight = 30;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        PdfPTable table = new PdfPTable(3);
        table.getDefaultCell().setMinimumHeight(5);
        // Three equal relative widths split the page width into thirds.
        table.setWidths(new int[]{32, 32, 32});
        Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);//创建字体
        // Descriptions use a fixed 6-point font, so setFontSize changes only the price line.
        Font f6 = new Font(bfChinese, 6f, Font.NORMAL);//创建字体
        DataSet dataSet = this.dataSet();
        dataSet.first();
        // ReportNum_ 7 gives num 2 and cycleIndex 1: two full rows of three, then one label with
        // two blank columns. A value of 2 gives num 0, so only the remainder row prints.
        int reportNum = dataSet.head().getInt("ReportNum_");
        int num = reportNum / 3;
        int cycleIndex = reportNum % 3;
        while (dataSet.fetch()) {
            String desc = dataSet.getString("Desc_");
            {
                // Full-width brackets take precedence: if any is present only those are broken,
                // otherwise ASCII ones are. Every occurrence gets a newline before it, so
                // "Pen（Red）" prints as "Pen" over "（Red）".
                if(desc.contains("（")){
                    desc = desc.replace("（","\n（");
                } else if(desc.contains("(")){
                    desc = desc.replace("(","\n(");
                }
            }
            String listUP = dataSet.getString("ListUP_");
            // Shared heights keep each blank cell the same size as the filled cell it stands in
            // for, so a partial row lines up with full rows.
            float listUpHeight = 14f;
            float listUpPaddingTop = 2f;
            float imageHeight = 20f;
            float descHeight = 17f;
            PdfPCell cellListUp = new PdfPCell();
            cellListUp.setBorder(Rectangle.UNDEFINED);
            cellListUp.setPhrase(new Paragraph(String.format("统一价：%s元", listUP), f8));
            cellListUp.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellListUp.setFixedHeight(listUpHeight);
            cellListUp.setPaddingTop(listUpPaddingTop);

            // Blank cells for the empty columns of a remainder row, matching the fixed height and
            // top padding of their filled counterparts.
            PdfPCell listUpNull = new PdfPCell();
            listUpNull.setBorder(Rectangle.UNDEFINED);
            listUpNull.setPhrase(new Paragraph("", f8));
            listUpNull.setFixedHeight(listUpHeight);
            listUpNull.setPaddingTop(listUpPaddingTop);

            //生成条形码
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(this.barHeight);
            codeEAN.setCode(dataSet.getString("Code_"));
            codeEAN.setX((float) 0.98);
            codeEAN.setTextAlignment(Element.ALIGN_CENTER);
            Image barcode = codeEAN.createImageWithBarcode(cb, null, null);
            PdfPCell cellImage = new PdfPCell();
            cellImage.setBorder(Rectangle.UNDEFINED);
            cellImage.setImage(barcode);
            cellImage.setPaddingLeft(7);
            cellImage.setPaddingTop(-3);
            cellImage.setPaddingBottom(-3);
            cellImage.setFixedHeight(imageHeight);

            // Carries the same negative padding as cellImage so the blank barcode slot has the
            // same geometry.
            PdfPCell imageNull = new PdfPCell();
            imageNull.setFixedHeight(imageHeight);
            imageNull.setBorder(Rectangle.UNDEFINED);
            imageNull.setPaddingTop(-3);
            imageNull.setPaddingBottom(-3);
            imageNull.setPhrase(new Paragraph("", f8));

            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(Rectangle.UNDEFINED);
            cellDesc.setPhrase(new Paragraph(desc, f6));
            cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellDesc.setFixedHeight(descHeight);

            PdfPCell descNull = new PdfPCell();
            descNull.setFixedHeight(descHeight);
            descNull.setBorder(Rectangle.UNDEFINED);
            descNull.setPhrase(new Paragraph("", f6));
            // Cells fill rows left to right across three columns, so each pass adds nine cells
            // forming three rows: three prices, three barcodes, three descriptions.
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
            // Filled cells go left and blanks right; a remainder of zero adds nothing, so each
            // record begins again in the first column.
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
        //加入到文档
        document.add(table);

    }

    public float getBarHeight() {
        return barHeight;
    }

    /**
     * output reads this when it builds each barcode, so a change applies from the next output
     * call.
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
