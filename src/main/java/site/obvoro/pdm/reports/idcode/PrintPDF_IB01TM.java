/*
 * Prints product barcode labels one per row. For each data row it builds one EAN barcode image of
 * Code_ with centred digits and adds that cell ReportNum_ times to a one-column table. The table
 * is added to the document after all rows are processed. The constructor sets the page size,
 * margins and the bar height that output reads.
 */
package site.obvoro.pdm.reports.idcode;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BarcodeEAN;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

/**
 * 19*9商品条码
 */
public class PrintPDF_IB01TM extends PrintTemplate {
    private float fontSize;
    private float barHeight;

    public PrintPDF_IB01TM() {
        setPageWidth(19);
        setPageHeight(9);
        setMarginTop(0);
        setMarginBottom(0);
        setMarginLeft(-8);
        setMarginRight(-7);
        setFileName("打印商品条码");
        this.barHeight = 30;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException {
        PdfContentByte cb = writer.getDirectContent();
        // ReportNum_ from the head applies to every record: 3 prints each barcode three times in a
        // row, and zero or less prints none.
        int reportNum = this.dataSet.head().getInt("ReportNum_");
        PdfPTable table = new PdfPTable(1);
        table.getDefaultCell().setMinimumHeight(5);
        // A single relative width, so the one column takes the full table width.
        table.setWidths(new int[]{120});
        DataSet dataSet = this.dataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            //生成条形码
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(this.barHeight);
            codeEAN.setCode(dataSet.getString("Code_"));
            // setX is the narrowest bar width; a larger value widens the whole barcode.
            codeEAN.setX((float) 0.98);
            codeEAN.setTextAlignment(Element.ALIGN_CENTER);
            Image barcode = codeEAN.createImageWithBarcode(cb, null, null);
            PdfPCell cellImage = new PdfPCell();
            cellImage.setBorder(Rectangle.UNDEFINED);
            cellImage.setImage(barcode);
            for (int i = 0; i < reportNum; i++) {
                table.addCell(cellImage);
            }
        }
        //加入到文档
        document.add(table);

    }

    public float getBarHeight() {
        return barHeight;
    }

    /**
     * output reads this for every barcode, so a change applies from the next output call.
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
