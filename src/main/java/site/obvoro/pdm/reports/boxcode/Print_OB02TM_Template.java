/*
 * Builds a PDF of outer-box barcode labels laid out two across in a two-column table. Each
 * record's copy count is its own BoxNum when that is non-zero, otherwise the header's ReportNum_.
 * Each pair of copies fills three rows: packaging quantity, barcode image and description, once in
 * each column. An odd count ends with one more three-row block whose right column is blank. The
 * whole table is added to the document after the last record. output reads fontSize and barHeight,
 * so they must be set before it.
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
 * OB02专用打印外箱条码
 */
public class Print_OB02TM_Template extends PrintTemplate {

    private float fontSize; // 字体大小
    private float barHeight;    // 条码高度

    public Print_OB02TM_Template() {
        super();
        this.setPageWidth(100);
        this.setPageHeight(50);
        this.setMarginTop(10);
        this.setMarginBottom(0);
        this.setMarginLeft(-10);
        this.setMarginRight(-12);
        this.setFileName("外箱条码(尺寸：5.0*5.0)");

        this.fontSize = 10;
        this.barHeight = 28;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        //1、基础数据准备
        PdfContentByte cb = writer.getDirectContent();
        // The CJK font renders the Chinese text; one font object at fontSize is used for every
        // text cell.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);

        //表格
        PdfPTable table = new PdfPTable(2);
        table.getDefaultCell().setMinimumHeight(8);
        // Equal relative widths split the page width evenly between the two label columns.
        table.setWidths(new int[]{41, 41});

        DataSet dataSet = this.dataSet();
        int reportNum = dataSet.head().getInt("ReportNum_");
        int num = reportNum / 2;// 整行（两列）打印次数
        int cycleIndex = reportNum % 2; // 余下的单列数

        // 填充品名与条码
        dataSet.first();
        while (dataSet.fetch()) {
            // 有箱数时按箱数打印
            if (dataSet.getInt("BoxNum") != 0) {
                reportNum = dataSet.getInt("BoxNum");
                num = reportNum / 2;// 整行（两列）打印次数
                cycleIndex = reportNum % 2;
            } else {
                // A negative header count such as -3 gives num -1 and cycleIndex -1, so neither
                // the pair loop nor the odd-copy branch adds cells.
                reportNum = dataSet.head().getInt("ReportNum_");
                num = reportNum / 2;// 整行（两列）打印次数
                cycleIndex = reportNum % 2;
            }
            // 品名 规格
            var desc = dataSet.getString("Desc_");
            var spec = dataSet.getString("Spec_");
            // The spec is appended after a comma only when non-empty, such as "Bolt" plus "M6"
            // giving "Bolt,M6".
            if (!"".equals(spec)) {
                desc = String.format("%s,%s", desc, spec);
            }
            //包装数量
            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(-1);
            cell7.setPhrase(new Paragraph(String.format("单位包装量：%s / %s", dataSet.getString("BoxNum_"), dataSet.getString("Unit_")), f8));// 添加文字

            PdfPCell cell8 = new PdfPCell();
            cell8.setBorder(-1);
            // This cell goes in the right column, so its extra left padding lines its text up with
            // that column's barcode.
            cell8.setPaddingLeft(10);
            cell8.setPhrase(new Paragraph(String.format("单位包装量：%s / %s", dataSet.getString("BoxNum_"), dataSet.getString("Unit_")), f8));// 添加文字


            //品名列
            PdfPCell cell1 = new PdfPCell();
            cell1.setPaddingLeft(3);
            // Only the left description cell gets a fixed height; the right one, cell2, has none.
            cell1.setFixedHeight(65f);
            cell1.setPaddingRight(6);
            cell1.setBorder(-1); // 设置无边框
            cell1.setPhrase(new Paragraph(desc, f8));// 添加文字
            cell1.setHorizontalAlignment(Element.ALIGN_CENTER); // 设置水平居中
            cell1.setVerticalAlignment(Element.ALIGN_TOP);// 设置顶部对齐

            PdfPCell cell2 = new PdfPCell();
            cell2.setPaddingLeft(9);
            cell2.setBorder(-1); // 设置无边框
            cell2.setPhrase(new Paragraph(desc, f8));// 添加文字
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER); // 设置水平居中
            cell2.setVerticalAlignment(Element.ALIGN_TOP);// 设置顶部对齐

            // 条码
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            codeEAN.setCode(dataSet.getString("BoxCode_"));
            codeEAN.setX(0.98f);
            codeEAN.setTextAlignment(Element.ALIGN_LEFT);
            // One image object is shared by both barcode cells, which differ only in side padding.
            Image image = codeEAN.createImageWithBarcode(cb, null, null);
            PdfPCell cell3 = new PdfPCell();
            cell3.setPaddingRight(12);
            cell3.setBorder(-1);
            cell3.setImage(image);

            PdfPCell cell4 = new PdfPCell();
            cell4.setPaddingLeft(10);
            cell4.setBorder(-1);
            cell4.setImage(image);

            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(-1);// 设置无边框
            // This blank cell fills the right column of an odd copy so that each table row is
            // complete.
            cell5.setPhrase(new Paragraph("", f8));// 空白单元格

            // Cells fill the two columns left to right, so each pass adds three rows: packaging,
            // barcode, then description, side by side.
            for (var i = 0; i < num; i++) {
                table.addCell(cell7);
                table.addCell(cell8);
                table.addCell(cell3);
                table.addCell(cell4);
                table.addCell(cell1);
                table.addCell(cell2);
            }
            // Prints the single leftover copy in the left column only.
            if (cycleIndex == 1) {
                table.addCell(cell7);
                table.addCell(cell5);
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
