/*
 * Builds a PDF of barcode labels that carry only a barcode and a description, with no price line.
 * output reads the copy count ReportNum_ from the data set header. For each record it creates a
 * barcode cell and a description cell and adds both once per copy to a one-column table. The
 * document receives the table only after all records. fontSize and barHeight are read only inside
 * output, so their setters must be called before it.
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
 * 国际标准文件打印 : 60mmx40mm
 */
public class PrintPDF_IB80TM extends PrintTemplate {
    // 字体大小
    private float fontSize;
    // 条码高度
    private float barHeight;

    /**
     * The 14-point text and 20-point bars suit the larger 60 by 40 page set here.
     */
    public PrintPDF_IB80TM() {
        setPageWidth(60);
        setPageHeight(40);
        setMarginTop(10);
        setMarginBottom(0);
        setMarginLeft(-10);
        setMarginRight(-10);
        setFileName("打印商品条码");
        fontSize = 14;
        barHeight = 20;
    }

    @SuppressWarnings("unused")
    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        // A non-embedded CJK font from iText, used for product names that may contain Chinese
        // text.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);

        // Copies per record. Zero or a negative value means the record prints no rows.
        int reportNum = this.dataSet.head().getInt("ReportNum_");

        // 设置列宽比例
        PdfPTable table = new PdfPTable(1);
        table.getDefaultCell().setMinimumHeight(5);
        table.setWidths(new int[]{120});

        Font f14 = new Font(bfChinese, fontSize, Font.NORMAL);

        DataSet dataSet = this.dataSet();
        // Moves the record cursor back to the start so every record is read from the first.
        dataSet.first();
        while (dataSet.fetch()) {
            // 商品名称
            String desc = dataSet.getString("Desc_");
            // 商品规格
            String spec = dataSet.getString("Spec_");
            // 如果规格字段不为空，则拼接商品名称与规格
            if (!"".equals(spec)) {
                // For example, "Box" and "Large" give "Box,Large". An empty spec leaves the name
                // unchanged.
                desc = String.format("%s,%s", desc, spec);
            }

            // 设计条码组件
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            codeEAN.setCode(dataSet.getString("Code_"));
            codeEAN.setX(0.98f);
            // Digits are centred under the bars. Code_ is drawn in BarcodeEAN's default EAN-13
            // form.
            codeEAN.setTextAlignment(Element.ALIGN_CENTER);
            // 生成条码图片
            Image barcode = codeEAN.createImageWithBarcode(cb, null, null);
            PdfPCell cellImage = new PdfPCell();
            cellImage.setBorder(-1);
            cellImage.setImage(barcode);
            cellImage.setPaddingLeft(1f);
            // Both cells are fixed at 50 points, so each label is a 100-point block. Longer
            // descriptions are clipped rather than growing the row.
            cellImage.setFixedHeight(50f);

            // 配置商品名称
            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(-1);
            cellDesc.setPhrase(new Paragraph(desc, f14));
            cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellDesc.setFixedHeight(50f);

            // 按打印份数输出
            for (int i = 0; i < reportNum; i++) {
                // Two rows per copy, barcode first. A count of 4 adds eight rows for the record.
                table.addCell(cellImage);
                table.addCell(cellDesc);
            }
        }
        // All labels share the one table, added once after the loop, so they run on across pages.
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
