/*
 * Prints internal labels one per column. Each label stacks three cells: a price line built from
 * ListUP_, an EAN barcode of Code_, and the description Desc_. Each data row is repeated
 * ReportNum_ times, with its cells added in that order to a one-column table that goes into the
 * document at the end. fontSize sets the price and description text, and barHeight the bars; both
 * are read when output runs.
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
 * 30*20内部条码 Desc_,Code_,ListUP_
 */
public class PrintPDF_IB02TM extends PrintTemplate {
    private float fontSize;
    private float barHeight;

    public PrintPDF_IB02TM() {
        setPageWidth(30);
        setPageHeight(20);
        setMarginTop(0);
        setMarginBottom(0);
        setMarginLeft(-10);
        setMarginRight(-10);
        setFileName("打印内部条码");
        this.fontSize = 7;
        this.barHeight = 30;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        // The simplified-Chinese CJK font, needed because the price label and the descriptions
        // contain Chinese characters.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        int reportNum = this.dataSet.head().getInt("ReportNum_");
        PdfPTable table = new PdfPTable(1);
        table.getDefaultCell().setMinimumHeight(5);
        table.setWidths(new int[]{120});
        Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);//创建字体
        DataSet dataSet = this.dataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            String desc = dataSet.getString("Desc_");
            String listUP = dataSet.getString("ListUP_");
            PdfPCell cellListUp = new PdfPCell();
            cellListUp.setBorder(Rectangle.UNDEFINED);
            // ListUP_ is inserted as its string, so "12.50" prints as "统一价：12.50元".
            cellListUp.setPhrase(new Paragraph(String.format("统一价：%s元", listUP), f8));
            cellListUp.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellListUp.setFixedHeight(15f);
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
            // Negative top and bottom padding gives the barcode more room than the fixed 20 height
            // of the cell would leave, and the left padding nudges it off-centre.
            cellImage.setPaddingLeft(7);
            cellImage.setPaddingTop(-3);
            cellImage.setPaddingBottom(-3);
            cellImage.setFixedHeight(20f);
            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(Rectangle.UNDEFINED);
            cellDesc.setPhrase(new Paragraph(desc, f8));
            cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellDesc.setFixedHeight(20f);
            // In a one-column table one copy is three rows, so the cells must be added in the
            // order price, barcode, description for each copy.
            for (int i = 0; i < reportNum; i++) {
                table.addCell(cellListUp);
                table.addCell(cellImage);
                table.addCell(cellDesc);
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
