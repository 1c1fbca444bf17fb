/*
 * Renders product labels into a PDF with a 70 by 40 page size. For each record in the template's
 * data set it builds a price line, an EAN barcode image and a description line, and stacks them in
 * a one-column table. The head field ReportNum_ sets how many copies of each label are emitted.
 * fontSize and barHeight are set in the constructor, can be changed through the setters, and are
 * read only when output runs, so any change must come before the PDF is rendered.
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

public class Print_IB78TM_Template extends PrintTemplate {
    /**
     * Point size of the price line only; the description line always uses 14.
     */
    private float fontSize;// 文字大小
    private float barHeight;// 条码高度

    public Print_IB78TM_Template() {
        super();
        setPageWidth(70);
        setPageHeight(40);
        setMarginTop(0);
        setMarginBottom(0);
        setMarginLeft(-10);
        setMarginRight(-10);
        setFileName("内部条码（100*80）");
        fontSize = 12;
        barHeight = 30;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        // Uses a CJK font from iText's Asian font set, which the Chinese price label and any
        // Chinese in descriptions need.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        // Number of copies per label, read once from the head. Zero or a negative value adds no
        // cells for any record.
        int reportNum = this.dataSet.head().getInt("ReportNum_");
        PdfPTable table = new PdfPTable(1);
        table.getDefaultCell().setMinimumHeight(5);
        // Widths are relative, so the single value just gives the lone column the full table
        // width.
        table.setWidths(new int[]{120});
        Font f12 = new Font(bfChinese, fontSize, Font.NORMAL);
        Font f14 = new Font(bfChinese, 14, Font.NORMAL);
        DataSet dataSet = dataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            String desc = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            // Spec_ is appended after a comma only when it is non-empty: Desc_ "Bolt" with Spec_
            // "M6" gives "Bolt,M6".
            if (!"".equals(spec)) {
                desc = String.format("%s,%s", desc, spec);
            }
            PdfPCell cell1 = new PdfPCell();
            cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell1.setBorder(-1);
            // The double is formatted with %s, so a price of 12 prints as 12.0 in the label.
            cell1.setPhrase(new Paragraph(String.format("统一价：%s元", dataSet.getDouble("ListUP_")), f12));


            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(-1);
            cell2.setPhrase(new Paragraph(desc, f14));
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell2.setFixedHeight(50);
            cell2.setPaddingTop(-4);
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            codeEAN.setCode(dataSet.getString("Code_"));
            codeEAN.setX(0.98f);
            codeEAN.setTextAlignment(Element.ALIGN_CENTER);
            Image image = codeEAN.createImageWithBarcode(cb, null, null);

            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(-1);
            cell3.setImage(image);
            cell3.setFixedHeight(47);
            cell3.setHorizontalAlignment(Element.ALIGN_CENTER);

            // Each copy adds the price, then the barcode, then the description, so in the single
            // column they stack top to bottom in that order.
            for (int i = 0; i < reportNum; i++) {
                table.addCell(cell1);
                table.addCell(cell3);
                table.addCell(cell2);
            }
        }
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
