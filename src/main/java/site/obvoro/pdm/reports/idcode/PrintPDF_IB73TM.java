/*
 * Builds a PDF of single-column labels. Each label stacks a price line, an EAN barcode and the
 * product description, one after another. output reads the copy count ReportNum_ from the data set
 * header, then builds one set of three cells per record. It adds that set once per copy to a
 * one-column table, which is written to the document at the end. fontSize and barHeight are read
 * only when output runs, so setFontSize and setBarHeight must be called first.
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
import com.itextpdf.text.pdf.BarcodeEAN;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

/**
 * 国际标准文件打印 : 50mm x 30mm
 */
public class PrintPDF_IB73TM extends PrintTemplate {
    // 字体大小
    private float fontSize;
    // 条码高度
    private float barHeight;

    /**
     * Page size and margins go to PrintTemplate. The fontSize default applies to the description
     * only, because the price font is fixed at 11.
     */
    public PrintPDF_IB73TM() {
        setPageWidth(50);
        setPageHeight(30);
        setMarginTop(5);
        setMarginBottom(0);
        setMarginLeft(-10);
        setMarginRight(-10);
        setFileName("打印内部条码");
        fontSize = 10;
        barHeight = 19;
    }

    @SuppressWarnings("unused")
    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        // A non-embedded CJK font from iText, needed for the Chinese price text and likely Chinese
        // product names.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);

        // Copies per record. Zero or a negative value makes the copy loop below skip the record.
        int reportNum = this.dataSet.head().getInt("ReportNum_");

        // 设置列宽比例
        PdfPTable table = new PdfPTable(1);
        // With one column, every addCell call is its own row, so the order of the calls is the
        // order printed down the page.
        table.getDefaultCell().setMinimumHeight(5);
        table.setWidths(new int[]{120});

        Font f10 = new Font(bfChinese, fontSize, Font.NORMAL);
        Font f11_b = new Font(bfChinese, 11, Font.NORMAL);

        DataSet dataSet = this.dataSet();
        // Moves the record cursor back to the start so the fetch loop covers the records from the
        // beginning.
        dataSet.first();
        while (dataSet.fetch()) {
            // 商品名称
            String desc = dataSet.getString("Desc_");
            // 商品规格
            String spec = dataSet.getString("Spec_");
            // 如果规格字段不为空，则拼接商品名称与规格
            if (!"".equals(spec)) {
                // For example, "Cup" with spec "500ml" becomes "Cup,500ml". An empty spec leaves
                // the name alone.
                desc = String.format("%s,%s", desc, spec);
            }

            // 设置上面一排
            // 统一售价
            String listUP = dataSet.getString("ListUP_");
            PdfPCell cellListUp = new PdfPCell();
            cellListUp.setBorder(-1);
            cellListUp.setPhrase(new Paragraph(String.format("统一价：%s元", listUP), f11_b));
            // 居中显示
            cellListUp.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellListUp.setFixedHeight(15f);

            // 设计条码组件
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            // Code_ is rendered in BarcodeEAN's default EAN-13 form, so it has to be a value that
            // format accepts.
            codeEAN.setCode(dataSet.getString("Code_"));
            codeEAN.setX(0.98f);
            codeEAN.setTextAlignment(Element.ALIGN_CENTER);
            // 生成条码图片
            Image barcode = codeEAN.createImageWithBarcode(cb, null, null);
            PdfPCell cellImage = new PdfPCell();
            cellImage.setBorder(-1);
            cellImage.setImage(barcode);
            // Fixed heights of 15, 40 and 25 make each label an 80-point block whatever the text
            // length. Overlong descriptions are cut to fit rather than growing the row.
            cellImage.setFixedHeight(40f);

            // 配置商品名称
            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(-1);
            cellDesc.setPhrase(new Paragraph(desc, f10));
            cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellDesc.setFixedHeight(25f);
            // 与条码靠近
            cellDesc.setPaddingTop(-2);

            // 按打印份数输出
            for (int i = 0; i < reportNum; i++) {
                // Each copy adds the same three rows, so a count of 3 puts nine rows in the table
                // for this record before the next record starts.
                table.addCell(cellListUp);
                table.addCell(cellImage);
                table.addCell(cellDesc);
            }
        }
        // All records share one table, added once, so labels run on continuously across pages.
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
