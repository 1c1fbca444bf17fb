/*
 * Prints EAN barcode labels two per row: output reads the header count ReportNum_, and for every
 * record turns Code_ into one barcode image and Desc_ and Spec_ into one caption. These are added
 * to a two-column PdfPTable as a barcode row followed by a caption row. The constructor sets page
 * size, margins, file name and the fontSize and barHeight defaults, which output reads only when
 * it runs.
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
 * 默认是按照2列打印
 */
public class Print_IB05TM_Template extends PrintTemplate {
    private float fontSize;
    private float barHeight;

    public Print_IB05TM_Template() {
        super();
        this.setPageWidth(80);
        this.setPageHeight(25);
        this.setMarginTop(2f);
        this.setMarginBottom(0f);
        this.setMarginLeft(-10f);
        this.setMarginRight(-12f);
        this.setFileName("商品条码(40mm*25mm)二列式");

        // These take effect only if changed through the setters before output is called.
        this.fontSize = 9f;
        this.barHeight = 17f;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        // 设置中文字体
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        Font f8 = new Font(bfChinese, fontSize, 0);
        // 设置表格
        PdfPTable table = new PdfPTable(2);// 设置两列
        table.getDefaultCell().setMinimumHeight(8);// 设置最小行距
        table.setWidths(new int[]{41, 41});

        DataSet dataSet = this.dataSet();
        // The count is split into full rows and a leftover single label: 4 gives num 2 and
        // cycleIndex 0, so two full rows per record; 3 gives one full row plus a half row. The
        // same count applies to every record.
        int reportNum = dataSet.head().getInt("ReportNum_");// 每个条码的打印数量
        int num = reportNum / 2;
        int cycleIndex = reportNum % 2;
        dataSet.first();
        // 遍历加入表格
        while (dataSet.fetch()) {
            String desc = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            // An empty Spec_ leaves the description alone; otherwise the two are joined with a
            // comma, e.g. "Cup" and "500ml" give "Cup,500ml".
            if (!"".equals(spec)) {
                desc = String.format("%s,%s", desc, spec);
            }
            PdfPCell cell1 = new PdfPCell();
            cell1.setPaddingTop(-3);
            cell1.setPaddingLeft(3);
            // The fixed height of 40 gives every caption row the same height whatever the text
            // length, and top alignment starts short captions directly under the barcode.
            cell1.setFixedHeight(40);
            cell1.setPaddingRight(8);
            cell1.setBorder(-1);
            cell1.setPhrase(new Paragraph(desc, f8));
            cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell1.setVerticalAlignment(Element.ALIGN_TOP);
            PdfPCell cell2 = new PdfPCell();
            cell2.setPaddingTop(-3);
            cell2.setFixedHeight(40);
            cell2.setPaddingLeft(9);
            cell2.setBorder(-1);
            cell2.setPhrase(new Paragraph(desc, f8));
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell2.setVerticalAlignment(Element.ALIGN_TOP);

            // One EAN image per record from Code_; setX sets the narrow bar width and the digits
            // under the bars are left aligned.
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);// 设置条形码高度
            codeEAN.setCode(dataSet.getString("Code_"));// 导入数据源
            codeEAN.setX(0.98f);
            codeEAN.setTextAlignment(Element.ALIGN_LEFT);
            Image image = codeEAN.createImageWithBarcode(cb, null, null);
            PdfPCell cell3 = new PdfPCell();
            cell3.setPaddingRight(12f);
            cell3.setBorder(-1);
            cell3.setImage(image);
            PdfPCell cell4 = new PdfPCell();
            cell4.setPaddingLeft(10);
            cell4.setBorder(-1);
            cell4.setImage(image);
            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(-1);
            cell5.setPhrase(new Paragraph("", f8));
            // Each iteration emits two labels: the barcode row first, then the caption row, so
            // captions sit below their barcodes.
            for (int i = 0; i < num; i++) {
                table.addCell(cell3);
                table.addCell(cell4);
                table.addCell(cell1);
                table.addCell(cell2);
            }
            // With an odd count the final row holds one label on the left; cell5, an empty phrase,
            // fills the right column in both rows.
            if (cycleIndex == 1) {
                table.addCell(cell3);
                table.addCell(cell5);
                table.addCell(cell1);
                table.addCell(cell5);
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
