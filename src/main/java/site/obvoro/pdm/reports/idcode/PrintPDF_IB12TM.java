/*
 * Builds a PDF of product labels. For each row fetched from the template's data set, it stacks
 * eight borderless cells in a one-column table, running from the company name down to an EAN
 * barcode and a remark line. The constructor sets the page size, margins and file name through the
 * inherited template setters and seeds fontSize and barHeight. output() reads both fields, so any
 * change made through the setters must come before output() runs. The table is added to the
 * document once, after the last row.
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

//titile:商品条码卡
public class PrintPDF_IB12TM extends PrintTemplate {

    /**
     * Point size of the only text font. It is read once at the top of output(), so every cell
     * shares it.
     */
    private float fontSize;
    /**
     * Bar height given to each EAN barcode built in output().
     */
    private float barHeight;

    public PrintPDF_IB12TM() {
        // 页的宽度
        setPageWidth(50);
        // 页的高度
        setPageHeight(80);
        // 页的上边距
        setMarginTop(10);
        // 页的下边距
        setMarginBottom(0);
        // 页的左边界
        setMarginLeft(-10);
        // 页的右边界
        setMarginRight(-10);
        // pdf文件名
        setFileName("打印商品条码");
        fontSize = 10;
        barHeight = 35;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        // Non-embedded CJK font (the false argument), so the Chinese labels and data can render.
        // One instance serves every cell.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);

        // Number of copies per fetched row. Each row's cells are added this many times, so 0 or a
        // negative value adds no cells and the table stays empty.
        int ReportNum_ = this.dataSet.head().getInt("ReportNum_");
        // 获得表格对象
        PdfPTable table = new PdfPTable(1);// 表格共1列
        // 设置表格的默认单元格高度
        table.getDefaultCell().setMinimumHeight(5F);
        // With a single column, the relative width 120 sets no proportion, and the one column
        // takes the whole table width.
        int[] widths = new int[] { 120 };
        table.setWidths(widths);
        Font f10 = new Font(bfChinese, fontSize, Font.NORMAL);

        DataSet dataSet = this.dataSet();
        // Read from the head once, outside the loop, so every label carries the same company name.
        String corpName = dataSet.head().getString("CorpName_");
        // Positions the data set before the fetch() loop. Each pass builds its cells only from the
        // current row's fields.
        dataSet.first();
        while (dataSet.fetch()) {
            // 公司名
            PdfPCell cellCorpName = new PdfPCell();
            cellCorpName.setBorder(-1);
            cellCorpName.setPhrase(new Paragraph(corpName, f10));
            cellCorpName.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellCorpName.setFixedHeight(15);

            // 分割线
            PdfPCell divideLine = new PdfPCell();
            divideLine.setBorder(-1);
            divideLine.setPhrase(new Paragraph("————————————", f10));
            divideLine.setHorizontalAlignment(Element.ALIGN_CENTER);
            divideLine.setFixedHeight(15);

            // 描述
            PdfPCell desc = new PdfPCell();
            desc.setBorder(-1);
            desc.setPhrase(new Paragraph(String.format("品名：%s", dataSet.getString("Desc_")), f10));
            desc.setHorizontalAlignment(Element.ALIGN_LEFT);
            desc.setFixedHeight(15);

            // 规格
            PdfPCell spec = new PdfPCell();
            spec.setBorder(-1);
            spec.setPhrase(new Paragraph(String.format("规格：%s", dataSet.getString("Spec_")), f10));
            // Unlike the other text cells, this one gets no fixed height, so its row height
            // follows the wrapped Spec_ text.
            spec.setHorizontalAlignment(Element.ALIGN_LEFT);

            // 单位
            PdfPCell unit = new PdfPCell();
            unit.setBorder(-1);
            unit.setPhrase(new Paragraph(String.format("单位：%s", dataSet.getString("Unit_")), f10));
            unit.setHorizontalAlignment(Element.ALIGN_LEFT);
            unit.setFixedHeight(15);

            // 统一零售价
            PdfPCell listUp = new PdfPCell();
            listUp.setBorder(-1);
            listUp.setPhrase(new Paragraph(String.format("统一价：%s元", dataSet.getString("ListUP_")), f10));
            listUp.setHorizontalAlignment(Element.ALIGN_CENTER);
            listUp.setFixedHeight(15);

            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            // The barcode value comes unchanged from Code_, and its digits print centred under the
            // bars.
            codeEAN.setCode(dataSet.getString("Code_"));
            codeEAN.setX(0.98F);
            codeEAN.setTextAlignment(Element.ALIGN_CENTER);
            // Draws the bars into an Image through the writer's direct content. The two nulls keep
            // the default bar and text colours.
            Image barcode = codeEAN.createImageWithBarcode(cb, null, null);
            PdfPCell cellImage = new PdfPCell();
            cellImage.setBorder(-1);
            cellImage.setImage(barcode);
            cellImage.setPaddingLeft(1F);
            cellImage.setFixedHeight(60);

            // 备注
            PdfPCell remark = new PdfPCell();
            remark.setBorder(-1);
            remark.setPhrase(new Paragraph("备注：", f10));
            remark.setHorizontalAlignment(Element.ALIGN_LEFT);
            remark.setPaddingTop(5F);
            remark.setFixedHeight(40);

            // Adds the eight cells from top to bottom. With one column each cell is its own row,
            // so one label is eight rows; for example, 2 fetched rows with ReportNum_ 3 give 6
            // labels and 48 rows.
            for (int i = 0; i < ReportNum_; i++) {
                table.addCell(cellCorpName);
                table.addCell(divideLine);
                table.addCell(desc);
                table.addCell(spec);
                table.addCell(unit);
                table.addCell(listUp);
                table.addCell(cellImage);
                table.addCell(remark);
            }
        }
        // Added once, after all rows, so nothing reaches the document until the loop has finished.
        document.add(table);// 在文档内加上表格
    }

    public float getBarHeight() {
        return barHeight;
    }

    /**
     * Affects only output() calls made after it.
     */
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
