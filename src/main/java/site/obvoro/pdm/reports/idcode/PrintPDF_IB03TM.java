/*
 * Prints product labels one per column, each stacking three cells. The first is a price line from
 * ListUP_ in a fixed 10-point font, then an EAN barcode of Code_, then the description with Spec_
 * appended when it is non-empty. Each data row is repeated ReportNum_ times, with its cells added
 * in that order to a one-column table. The table is added to the document after all rows. fontSize
 * governs only the description text; barHeight sets the bars.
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
 * 34*25商品条码
 */
public class PrintPDF_IB03TM extends PrintTemplate {
    private float fontSize;
    private float barHeight;

    public PrintPDF_IB03TM() {
        setPageWidth(34);
        setPageHeight(25);
        // The only template here with a top margin, which pushes the price line down from the page
        // edge.
        setMarginTop(5);
        setMarginBottom(0);
        setMarginLeft(-10);
        setMarginRight(-10);
        setFileName("打印商品条码");
        this.fontSize = 8;
        this.barHeight = 20;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        // Copies per record; zero or less adds no cells for any record.
        int reportNum = this.dataSet.head().getInt("ReportNum_");
        PdfPTable table = new PdfPTable(1);
        table.getDefaultCell().setMinimumHeight(5);
        table.setWidths(new int[]{120});
        Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);//创建字体
        Font f10 = new Font(bfChinese, 10f, Font.NORMAL);//创建字体
        DataSet dataSet = this.dataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            String desc = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            // Desc_ "Cup" with Spec_ "500ml" prints as "Cup,500ml"; an empty spec leaves the
            // description unchanged.
            if (!"".equals(spec)) {
                desc = String.format("%s,%s", desc, spec);
            }
            String listUP = dataSet.getString("ListUP_");
            PdfPCell cellListUp = new PdfPCell();
            cellListUp.setBorder(Rectangle.UNDEFINED);
            // A fixed 10-point font independent of fontSize, so "5" prints as "统一售价：5元" at the
            // same size whatever setFontSize was given.
            cellListUp.setPhrase(new Paragraph(String.format("统一售价：%s元", listUP), f10));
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
            cellImage.setFixedHeight(30f);
            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(Rectangle.UNDEFINED);
            cellDesc.setPhrase(new Paragraph(desc, f8));
            cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
            // Negative top padding draws the description up toward the barcode inside its fixed 20
            // height.
            cellDesc.setPaddingTop(-2);
            cellDesc.setFixedHeight(20f);
            // Each copy adds three single-cell rows, so the price, barcode and description order
            // must be kept for the labels to stack correctly.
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

    /**
     * output reads this for every barcode, so set it before output runs.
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
