/*
 * Lays out box labels two across in one PDF table. For each data row it builds a description text
 * cell, with the spec appended when present, and an EAN barcode image of BoxCode_. It then repeats
 * these so that ReportNum_ labels come out for that row, each label being a text row above a
 * barcode row. An odd count ends with a half-filled pair padded by a blank cell. The constructor
 * fixes page geometry and the defaults that output reads, and the table goes into the document
 * after every row is processed.
 */
package site.obvoro.pdm.reports.boxcode;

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
 * 两列式40*30条码
 */
public class Print_OB09TM_Template extends PrintTemplate {
    /**
     * Point size of the description font; output reads it when it runs, so setFontSize must be
     * called before output to take effect.
     */
    private float fontSize;
    private float barHeight;

    public Print_OB09TM_Template() {
        setPageWidth(82);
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
        // STSong-Light with the UniGB-UCS2-H encoding is the simplified-Chinese CJK font, which
        // Chinese descriptions need in order to render; it is not embedded in the PDF.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        Font f8 = new Font(bfChinese, this.fontSize, Font.NORMAL);//创建字体
        PdfPTable table = new PdfPTable(2);
        table.getDefaultCell().setMinimumHeight(8);
        table.setWidths(new int[]{41, 41});
        DataSet dataSet = this.dataSet();
        // Copies per record, split into full pairs and a leftover: 5 gives num 2 and cycleIndex 1,
        // so two full two-label rows plus one left-only label; zero gives no labels.
        int reportNum = dataSet.head().getInt("ReportNum_");
        int num = reportNum / 2;
        int cycleIndex = reportNum % 2;
        dataSet.first();
        while (dataSet.fetch()) {
            String desc = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            // The spec is appended only when non-empty, so desc "Box" with spec "L" prints as
            // "Box,L".
            if (!"".equals(spec)) {
                desc = String.format("%s,%s", desc, spec);
            }
            //两个PdfPCell用于存放文本
            PdfPCell cell1 = new PdfPCell();
            cell1.setPaddingLeft(3);
            cell1.setFixedHeight(35);
            cell1.setPaddingRight(8);
            cell1.setBorder(Rectangle.UNDEFINED);
            cell1.setPhrase(new Paragraph(desc, f8));
            cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell1.setVerticalAlignment(Element.ALIGN_BOTTOM);

            // The right-hand text cell has left padding 9 where the left cell has 3 left and 8
            // right, so the text sits differently in each half.
            PdfPCell cell2 = new PdfPCell();
            cell2.setFixedHeight(35);
            cell2.setPaddingLeft(9);
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setPhrase(new Paragraph(desc, f8));
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell2.setVerticalAlignment(Element.ALIGN_BOTTOM);

            //生成条形码
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(this.barHeight);
            // One barcode image is built per record and placed in both barcode cells.
            codeEAN.setCode(dataSet.getString("BoxCode_"));
            codeEAN.setX((float) 0.98);
            codeEAN.setTextAlignment(Element.ALIGN_LEFT);
            Image image = codeEAN.createImageWithBarcode(cb, null, null);
            //两个PdfPCell用于存放条形码
            PdfPCell cell3 = new PdfPCell();
            cell3.setPaddingRight(12);
            cell3.setBorder(Rectangle.UNDEFINED);
            cell3.setImage(image);
            PdfPCell cell4 = new PdfPCell();
            cell4.setPaddingLeft(10);
            cell4.setBorder(Rectangle.UNDEFINED);
            cell4.setImage(image);

            //空位
            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(Rectangle.UNDEFINED);
            cell5.setPhrase(new Paragraph("", f8));

            //将文本和条形码单元格加入到PdfPTable中
            for (int i = 0; i < num; i++) {
                table.addCell(cell1);
                table.addCell(cell2);
                table.addCell(cell3);
                table.addCell(cell4);
            }
            //余数为1，打印第一列
            if (cycleIndex == 1) {
                table.addCell(cell1);
                table.addCell(cell5);
                table.addCell(cell3);
                table.addCell(cell5);
            }
        }
        //加入到文档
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
