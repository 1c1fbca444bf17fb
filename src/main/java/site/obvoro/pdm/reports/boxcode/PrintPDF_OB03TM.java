/*
 * Builds a PDF of outer-box barcode labels on a smaller page than the other label layouts. output
 * reads the copy count from the header's ReportNum_, then walks the records. For each record it
 * makes a packaging-quantity cell, an EAN barcode image from BoxCode_ and a description cell, and
 * adds all three to a one-column table once per copy. The finished table is added to the document
 * in one call at the end. fontSize and barHeight are read during output, so changes must come
 * before it runs.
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
import com.itextpdf.text.pdf.BarcodeEAN;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

/**
 * OB03专用打印外箱条码
 */
public class PrintPDF_OB03TM extends PrintTemplate {
    /**
     * Drives only the packaging-quantity font; the description is always set at size 10.
     */
    private float fontSize;// 包装量字体大小
    private float barHeight;// 条码高度

    public PrintPDF_OB03TM() {
        super();
        this.setPageWidth(40);
        this.setPageHeight(30);
        this.setMarginTop(5);
        this.setMarginBottom(0);
        this.setMarginLeft(-10);
        this.setMarginRight(-10);
        this.setFileName("打印外箱条码");

        this.fontSize = 9;
        this.barHeight = 25;
    }

    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        //1、基础数据准备
        PdfContentByte cb = writer.getDirectContent();
        // This CJK font and encoding pair can render the Chinese label text; the font is not
        // embedded in the PDF.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        // With zero or a negative value here, the copy loop never runs and no record adds cells.
        int reportNum = this.dataSet.head().getInt("ReportNum_");
        //2、生成条码（格式）
        PdfPTable table = new PdfPTable(1);
        //-设置单元格高度
        table.getDefaultCell().setMinimumHeight(5);
        //-设置列宽
        table.setWidths(new int[]{120});
        //-设置字体格式
        Font f9_b = new Font(bfChinese, fontSize, Font.NORMAL);
        Font f10_b = new Font(bfChinese, 10, Font.NORMAL);

        // 填充品名与条码
        DataSet dataSet = this.dataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            // 品名 规格
            var desc = dataSet.getString("Desc_");
            var spec = dataSet.getString("Spec_");
            // Appends the spec after a comma only when it is non-empty, so "Bolt" and "M6" become
            // "Bolt,M6".
            if (!"".equals(spec)) {
                desc = String.format("%s,%s", desc, spec);
            }
            //-（在Pdf里）创建一个单元格
            PdfPCell cellListUp = new PdfPCell();
            cellListUp.setBorder(-1);
            cellListUp.setPhrase(new Paragraph(String.format("包装量：%s/%s", dataSet.getBigDecimal("BoxNum_"), dataSet.getString("Unit_")), f9_b));
            cellListUp.setHorizontalAlignment(Element.ALIGN_CENTER);//设置水平居中
            cellListUp.setFixedHeight(15f);

            //-（在Pdf里）创建一个条码格式的单元格
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            codeEAN.setCode(dataSet.getString("BoxCode_"));//(*重点*)条码内容
            codeEAN.setX(0.98f);
            codeEAN.setTextAlignment(Element.ALIGN_CENTER);
            // The barcode is drawn through the writer's content byte; the null colours leave the
            // library's default bar and text colours.
            Image icTem = codeEAN.createImageWithBarcode(cb, null, null); //条码图片
            PdfPCell cellImage = new PdfPCell();
            cellImage.setBorder(-1);//设置无边框
            cellImage.setImage(icTem); //把条码放到单元格中
            cellImage.setFixedHeight(40f); //单元格高度

            //-创建一个单元格
            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(-1);//设置无边框
            cellDesc.setPhrase(new Paragraph(desc, f10_b));
            cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);//设置水平居中
            // Negative top padding moves the description up toward the barcode above it.
            cellDesc.setPaddingTop(-2);
            cellDesc.setFixedHeight(20f);
            // Each copy takes 15 + 40 + 20 = 75 in fixed row height, and its three rows always
            // appear in packaging, barcode, description order.
            for (var i = 0; i < reportNum; i++) {
                table.addCell(cellListUp);
                table.addCell(cellImage);
                table.addCell(cellDesc);
            }
        }
        //3、打印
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
