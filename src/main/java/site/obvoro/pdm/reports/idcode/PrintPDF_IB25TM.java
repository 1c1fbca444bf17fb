/*
 * Lays out small barcode labels three across. Each label is a description cell above an EAN
 * barcode cell, so the three-column table gets a row of three descriptions followed by a row of
 * three barcodes. For each fetched row, the ReportNum_ copies are split into full groups of three
 * plus a remainder. The remainder is padded with blank cells so every table row is complete. Page
 * size, margins and file name come from the constructor's inherited setters, and fontSize and
 * barHeight are read in output(), so change them before it runs.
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
import com.itextpdf.text.pdf.Barcode;
import com.itextpdf.text.pdf.BarcodeEAN;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

//Titile:25*25的存货内部条码
//说明:用于25*25的存货内部条码
public class PrintPDF_IB25TM extends PrintTemplate {

    private float fontSize;
    private float barHeight;

    public PrintPDF_IB25TM() {
        // 页的宽度
        setPageWidth(99);
        // 页的高度
        setPageHeight(25);
        // 页的上边距
        setMarginTop(5);
        // 页的下边距
        setMarginBottom(-5);
        // 页的左边界
        setMarginLeft(-30);
        // 页的右边界
        setMarginRight(-30);
        setFileName("打印内部条码");
        fontSize = 8;
        barHeight = 25f;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);

        // 获得表格对象
        PdfPTable table = new PdfPTable(3);// 表格共3列
        // 设置表格的默认单元格高度
        table.getDefaultCell().setMinimumHeight(10F);
        // Relative widths: the first column gets 80 of 246 parts and the other two get 83 each.
        int[] widths = new int[] { 80, 83, 83 };
        table.setWidths(widths);

        int ReportNum_ = this.dataSet.head().getInt("ReportNum_");
        // For example, ReportNum_ 7 gives num 2 and out 1, meaning two full rows of three labels
        // plus one extra label. A negative ReportNum_ such as -7 gives num -2 and out -1, so
        // neither the loop nor either remainder branch adds anything. Both values come from the
        // head once and apply to every fetched row.
        int num = ReportNum_ / 3;// 循环次数
        int out = ReportNum_ % 3;// 打印的剩余序号
        Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);

        DataSet dataSet = this.dataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            String desc = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            if (!"".equals(spec)) {
                desc = String.format("%s,%s", desc, spec);
            }

            // 描述
            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(-1);
            cellDesc.setPhrase(new Paragraph(desc, f8));
            cellDesc.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellDesc.setFixedHeight(20);

            // 条形码
            Barcode codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            codeEAN.setCode(dataSet.getString("Code_"));
            codeEAN.setX(0.98F);
            codeEAN.setTextAlignment(Element.ALIGN_CENTER);
            Image image = codeEAN.createImageWithBarcode(cb, null, null);
            PdfPCell cellImage = new PdfPCell();
            cellImage.setBorder(-1);
            cellImage.setImage(image);
            cellImage.setFixedHeight(35);

            // 空白单元格，用于补齐最后一行
            PdfPCell DescNull = new PdfPCell();
            DescNull.setPaddingLeft(10);
            DescNull.setBorder(-1);
            DescNull.setPhrase(new Paragraph("", f8));
            DescNull.setVerticalAlignment(Element.ALIGN_MIDDLE);
            DescNull.setHorizontalAlignment(Element.ALIGN_CENTER);
            DescNull.setFixedHeight(20);

            PdfPCell ImageNull = new PdfPCell();
            ImageNull.setPaddingLeft(5);
            ImageNull.setBorder(-1);
            ImageNull.setPhrase(new Paragraph("", f8));
            ImageNull.setFixedHeight(35);

            // Each group adds three description cells and then three image cells. A group
            // therefore spans two table rows, with each barcode directly under its description.
            for (int i = 0; i < num; i++) {
                table.addCell(cellDesc);
                table.addCell(cellDesc);
                table.addCell(cellDesc);
                table.addCell(cellImage);
                table.addCell(cellImage);
                table.addCell(cellImage);
            }

            // 剩 1标签
            if (out == 1) {
                table.addCell(cellDesc);
                table.addCell(DescNull);
                table.addCell(DescNull);
                table.addCell(cellImage);
                table.addCell(ImageNull);
                table.addCell(ImageNull);
            } else if (out == 2) {
                table.addCell(cellDesc);
                table.addCell(cellDesc);
                table.addCell(DescNull);
                table.addCell(cellImage);
                table.addCell(cellImage);
                table.addCell(ImageNull);
            }
        }
        document.add(table);// 在文档内加上表格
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
