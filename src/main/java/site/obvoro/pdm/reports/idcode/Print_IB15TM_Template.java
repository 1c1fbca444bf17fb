/*
 * Prints medium EAN price labels three across, each label stacked as a price line, a barcode and a
 * caption. output takes ReportNum_ from the dataset header and lets a non-zero IDCodeNum override
 * it for one record. For each record it adds groups of three rows of three labels to a
 * three-column PdfPTable and pads a final partial group with blank cells. The price line uses a
 * fixed size 8 font, while barcode height and caption font size come from fields that output reads
 * when it runs.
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
 * 中尺寸商品条码(3.2*2.5)
 */
public class Print_IB15TM_Template extends PrintTemplate {
    private float fontSize;
    private float barHeight;

    public Print_IB15TM_Template() {
        super();
        this.setPageWidth(101);
        this.setPageHeight(25);
        this.setMarginTop(0f);
        this.setMarginBottom(0f);
        this.setMarginLeft(-18f);
        this.setMarginRight(-18f);
        this.setFileName("商品条码(中尺寸：3.2*2.5)");

        this.fontSize = 7f;
        this.barHeight = 23f;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        // 设置中文字体
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        Font f8 = new Font(bfChinese, fontSize, 0);
        Font f9 = new Font(bfChinese, 8, 0);
        // 设置表格
        PdfPTable table = new PdfPTable(3);// 设置三列
        table.getDefaultCell().setMinimumHeight(4);// 设置最小行距
        table.setWidths(new int[]{41, 41, 41});

        DataSet dataSet = this.dataSet();
        int reportNum = dataSet.head().getInt("ReportNum_");
        // Only initial values; the loop recomputes both before each record is printed.
        int num = reportNum / 3;
        int cycleIndex = reportNum % 3;
        dataSet.first();
        // 遍历加入表格
        while (dataSet.fetch()) {
            // 单行指定的打印数量优先于表头设置
            reportNum = dataSet.head().getInt("ReportNum_");
            // reportNum is re-read from the header for every record, so an IDCodeNum override ends
            // with its record. Example: header 4 and IDCodeNum 0 give num 1, cycleIndex 1;
            // IDCodeNum 6 gives num 2, cycleIndex 0.
            if (dataSet.getInt("IDCodeNum") != 0) {
                reportNum = dataSet.getInt("IDCodeNum");
            }
            num = reportNum / 3;
            cycleIndex = reportNum % 3;

            String desc = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            if (!"".equals(spec)) {
                desc = String.format("%s,%s", desc, spec);
            }

            // The price cells format ListUP_ with %s, which prints the double as Double.toString
            // does, e.g. 10 becomes "10.0" and 12.5 stays "12.5". The three copies differ only in
            // left padding, one per column.
            PdfPCell cell7 = new PdfPCell();
            cell7.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell7.setBorder(-1);
            cell7.setPhrase(new Paragraph(String.format("统一售价：%s元", dataSet.getDouble("ListUP_")), f9));

            PdfPCell cell8 = new PdfPCell();
            cell8.setPaddingLeft(6);
            cell8.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell8.setBorder(-1);
            cell8.setPhrase(new Paragraph(String.format("统一售价：%s元", dataSet.getDouble("ListUP_")), f9));

            PdfPCell cell10 = new PdfPCell();
            cell10.setPaddingLeft(12);
            cell10.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell10.setBorder(-1);
            cell10.setPhrase(new Paragraph(String.format("统一售价：%s元", dataSet.getDouble("ListUP_")), f9));


            // Caption cells, one per column, use a fixed height of 30 and top alignment so short
            // captions start directly under the barcode.
            PdfPCell cell1 = new PdfPCell();
            cell1.setPaddingTop(-2);
            cell1.setFixedHeight(30);
            cell1.setPaddingRight(12);
            cell1.setBorder(-1);
            cell1.setPhrase(new Paragraph(desc, f8));
            cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell1.setVerticalAlignment(Element.ALIGN_TOP);

            PdfPCell cell2 = new PdfPCell();
            cell2.setPaddingTop(-2);
            cell2.setFixedHeight(30);
            cell2.setPaddingLeft(6);
            cell2.setPaddingRight(7);
            cell2.setBorder(-1);
            cell2.setPhrase(new Paragraph(desc, f8));
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell2.setVerticalAlignment(Element.ALIGN_TOP);

            PdfPCell cell6 = new PdfPCell();
            cell6.setPaddingTop(-2);
            cell6.setFixedHeight(30);
            cell6.setPaddingLeft(12);
            cell6.setBorder(-1);
            cell6.setPhrase(new Paragraph(desc, f8));
            cell6.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell6.setVerticalAlignment(Element.ALIGN_TOP);


            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);// 设置条形码高度
            codeEAN.setCode(dataSet.getString("Code_"));// 导入数据源
            codeEAN.setX(0.98f);
            codeEAN.setTextAlignment(Element.ALIGN_LEFT);
            // One barcode image per record, shared by the three barcode cells.
            Image image = codeEAN.createImageWithBarcode(cb, null, null);
            PdfPCell cell3 = new PdfPCell();
            cell3.setFixedHeight(25);
            cell3.setPaddingRight(0f);
            cell3.setBorder(-1);
            cell3.setImage(image);
            PdfPCell cell4 = new PdfPCell();
            cell4.setFixedHeight(25);
            cell4.setPaddingLeft(7f);
            cell4.setPaddingRight(7f);
            cell4.setBorder(-1);
            cell4.setImage(image);
            PdfPCell cell9 = new PdfPCell();
            cell9.setFixedHeight(25);
            cell9.setPaddingLeft(13f);
            cell9.setBorder(-1);
            cell9.setImage(image);
            // The blank fillers match the heights they replace: cell5 those of the barcode cells
            // and cell11 those of the caption cells, while cell12 has no fixed height and pads the
            // price row.
            PdfPCell cell5 = new PdfPCell();
            cell5.setFixedHeight(25);
            cell5.setBorder(-1);
            cell5.setPhrase(new Paragraph("", f8));
            PdfPCell cell11 = new PdfPCell();
            cell11.setPaddingTop(-2);
            cell11.setFixedHeight(30);
            cell11.setBorder(-1);
            cell11.setPhrase(new Paragraph("", f8));
            PdfPCell cell12 = new PdfPCell();
            cell12.setBorder(-1);
            cell12.setPhrase(new Paragraph("", f8));
            // Each pass adds nine cells, three rows of three (price, barcode, caption), keeping
            // each price above and each caption below its barcode.
            for (int i = 0; i < num; i++) {
                table.addCell(cell7);
                table.addCell(cell8);
                table.addCell(cell10);
                table.addCell(cell3);
                table.addCell(cell4);
                table.addCell(cell9);
                table.addCell(cell1);
                table.addCell(cell2);
                table.addCell(cell6);
            }
            // A remainder of 1 or 2 adds one more three-row group with that many labels from the
            // left and blanks in the other columns. With 5: num 1 and cycleIndex 2, so a full
            // group, then a group with two labels.
            if (cycleIndex == 1) {
                table.addCell(cell7);
                table.addCell(cell12);
                table.addCell(cell12);
                table.addCell(cell3);
                table.addCell(cell5);
                table.addCell(cell5);
                table.addCell(cell1);
                table.addCell(cell11);
                table.addCell(cell11);
            } else if (cycleIndex == 2) {
                table.addCell(cell7);
                table.addCell(cell8);
                table.addCell(cell12);
                table.addCell(cell3);
                table.addCell(cell4);
                table.addCell(cell5);
                table.addCell(cell1);
                table.addCell(cell2);
                table.addCell(cell11);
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
