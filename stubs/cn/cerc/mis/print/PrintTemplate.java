// Stand-in for the framework: a PDF report; its page size in millimetres (A4 when none), its margins
// in points (as the label templates set them), the records it prints and how it writes them.
package cn.cerc.mis.print;

import java.io.IOException;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfWriter;

import cn.cerc.db.core.DataSet;

public abstract class PrintTemplate {
    protected DataSet dataSet;
    private String fileName = "report";
    private float pageWidth;
    private float pageHeight;
    private float marginTop = 10;
    private float marginBottom = 10;
    private float marginLeft = 10;
    private float marginRight = 10;

    private final java.util.List<cn.cerc.mis.excel.output.Column> columns = new java.util.ArrayList<>();

    public abstract void output(Document document, PdfWriter writer) throws DocumentException, IOException;

    /** A column of the table the report prints. */
    public void addColumn(cn.cerc.mis.excel.output.Column column) {
        columns.add(column);
    }

    public java.util.List<cn.cerc.mis.excel.output.Column> getColumns() {
        return columns;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public float getPageWidth() {
        return pageWidth;
    }

    public void setPageWidth(float pageWidth) {
        this.pageWidth = pageWidth;
    }

    public float getPageHeight() {
        return pageHeight;
    }

    public void setPageHeight(float pageHeight) {
        this.pageHeight = pageHeight;
    }

    public float getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(float marginTop) {
        this.marginTop = marginTop;
    }

    public float getMarginBottom() {
        return marginBottom;
    }

    public void setMarginBottom(float marginBottom) {
        this.marginBottom = marginBottom;
    }

    public float getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(float marginLeft) {
        this.marginLeft = marginLeft;
    }

    public float getMarginRight() {
        return marginRight;
    }

    public void setMarginRight(float marginRight) {
        this.marginRight = marginRight;
    }
}
