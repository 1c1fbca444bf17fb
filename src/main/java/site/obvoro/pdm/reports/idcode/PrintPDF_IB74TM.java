/*
 * Builds a PDF of small single-column labels, each a price line, an EAN barcode and a description
 * stacked vertically. output takes the copy count ReportNum_ from the data set header. For every
 * record it adds its three cells that many times to a one-column table, then adds the table to the
 * document once. One font size, fontSize, serves both text lines, and it and barHeight are read
 * only inside output, so their setters must run before it.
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
 * 国际标准文件打印 : 32mm x 19mm
 */
public class PrintPDF_IB74TM extends PrintTemplate {
    // 字体大小
    private float fontSize;
    // 条码高度
    private float barHeight;

    /**
     * Default sizes are small to match the 32 by 19 page: a 6-point font and 10-point bars.
     */
    public PrintPDF_IB74TM() {
        setPageWidth(32);
        setPageHeight(19);
        setMarginTop(0);
        setMarginBottom(0);
        setMarginLeft(-10);
        setMarginRight(-10);
        setFileName("打印内部条码");
        fontSize = 6;
        barHeight = 10;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        // A non-embedded CJK font from iText, used because the price prefix is Chinese.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);

        // 设置列宽比例
        PdfPTable table = new PdfPTable(1);
        table.getDefaultCell().setMinimumHeight(5);
        table.setWidths(new int[]{120});

        // Both the price and the description use this font, so setFontSize changes both lines
        // together.
        Font f6 = new Font(bfChinese, fontSize, Font.NORMAL);

        // Copies per record. A value of zero or less adds no rows for any record.
        int reportNum = this.dataSet.head().getInt("ReportNum_");

        DataSet dataSet = this.dataSet();
        // Moves the record cursor back to the start so every record is visited from the beginning.
        dataSet.first();
        while (dataSet.fetch()) {
            // 商品名称
            String desc = dataSet.getString("Desc_");
            // 商品规格
            String spec = dataSet.getString("Spec_");
            // 如果规格字段不为空，则拼接商品名称与规格
            if (!"".equals(spec)) {
                // For example, "Pen" with spec "Blue" becomes "Pen,Blue". An empty spec keeps the
                // plain name.
                desc = String.format("%s,%s", desc, spec);
            }

            // 设置上面一排
            // 统一售价
            String listUP = dataSet.getString("ListUP_");
            PdfPCell cellListUp = new PdfPCell();
            cellListUp.setBorder(-1);
            cellListUp.setPhrase(new Paragraph(String.format("统一售价：%s元", listUP), f6));
            // 居中显示
            cellListUp.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellListUp.setFixedHeight(12f);

            // 设计条码组件
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            codeEAN.setCode(dataSet.getString("Code_"));
            codeEAN.setX(0.98f);
            // The human-readable digits are aligned left under the bars instead of centred. The
            // EAN-13 content itself comes from Code_ just above.
            codeEAN.setTextAlignment(Element.ALIGN_LEFT);
            // 生成条码图片
            Image barcode = codeEAN.createImageWithBarcode(cb, null, null);
            PdfPCell cellImage = new PdfPCell();
            cellImage.setBorder(-1);
            cellImage.setImage(barcode);
            // Fixed heights of 12, 20 and 20 give a 52-point label. Text or a barcode larger than
            // its cell is clipped rather than enlarging the row.
            cellImage.setFixedHeight(20f);

            // 配置商品名称
            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(-1);
            cellDesc.setPhrase(new Paragraph(desc, f6));
            cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellDesc.setFixedHeight(20f);

            // 按打印份数输出
            for (int i = 0; i < reportNum; i++) {
                // One column means each call is one row. The loop therefore repeats the three-row
                // label block once per copy, in price, barcode, description order.
                table.addCell(cellListUp);
                table.addCell(cellImage);
                table.addCell(cellDesc);
            }
        }
        // Adding the table once after the loop keeps every label in one continuous table across
        // pages.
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
