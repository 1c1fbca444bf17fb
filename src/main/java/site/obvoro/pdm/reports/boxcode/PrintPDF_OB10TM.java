/*
 * Builds a PDF of outer-box barcode labels with only a description and a barcode, and no packaging
 * line. output takes the copy count from the header's ReportNum_. For each record it builds a
 * description cell (Desc_ plus an optional spec) and an EAN barcode image from BoxCode_. It then
 * adds the pair to a one-column table once per copy and finally adds the table to the document.
 * output reads fontSize and barHeight, so set them before calling it.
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
 * OB10专用打印外箱条码
 */
public class PrintPDF_OB10TM extends PrintTemplate {
    private float fontSize;// 品名字体大小
    private float barHeight;// 条码高度

    public PrintPDF_OB10TM() {
        super();
        this.setPageWidth(80);
        this.setPageHeight(60);
        this.setMarginTop(5);
        this.setMarginBottom(0);
        this.setMarginLeft(-10);
        this.setMarginRight(-10);
        this.setFileName("打印外箱条码");

        this.fontSize = 16;
        this.barHeight = 30;
    }

    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        //1、基础数据准备
        PdfContentByte cb = writer.getDirectContent();
        // The CJK font is needed for Chinese descriptions; NOT_EMBEDDED leaves its data out of the
        // PDF file.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        // A count of zero or less means no rows are added for any record.
        int reportNum = this.dataSet.head().getInt("ReportNum_");
        //2、生成条码（格式）
        PdfPTable table = new PdfPTable(1);
        //-设置单元格高度
        table.getDefaultCell().setMinimumHeight(5);
        //-设置列宽
        table.setWidths(new int[]{120});
        //-设置字体格式
        Font f10 = new Font(bfChinese, fontSize, Font.NORMAL);

        // 填充品名与条码
        DataSet dataSet = this.dataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            // 品名 规格
            var desc = dataSet.getString("Desc_");
            var spec = dataSet.getString("Spec_");
            // The spec is added after a comma only when non-empty, for example "Bolt" and "M6"
            // giving "Bolt,M6".
            if (!"".equals(spec)) {
                desc = String.format("%s,%s", desc, spec);
            }
            //-创建一个单元格
            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(-1);

            cellDesc.setPhrase(new Paragraph(desc, f10));
            cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);//设置水平居中
            // The description cell gets a large fixed height because the default font here is 16.
            cellDesc.setFixedHeight(60f);

            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            codeEAN.setCode(dataSet.getString("BoxCode_"));//(*重点*)条码内容
            codeEAN.setX(0.98f);
            codeEAN.setTextAlignment(Element.ALIGN_CENTER);
            // The writer's content byte is the surface the barcode image is drawn on; null colours
            // keep the defaults.
            Image icTem = codeEAN.createImageWithBarcode(cb, null, null); //条码图片
            PdfPCell cellImage = new PdfPCell();
            cellImage.setBorder(-1);//设置无边框
            cellImage.setImage(icTem); //把条码放到单元格中
            cellImage.setFixedHeight(90f); //单元格高度

            // Each copy adds two rows, 60 + 90 = 150 in fixed height, with the description above
            // the barcode.
            for (var i = 0; i < reportNum; i++) {

                table.addCell(cellDesc);
                table.addCell(cellImage);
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
