/*
 * Renders price-free product barcode labels into a three-column PDF table, one label per copy,
 * each showing an EAN barcode above a description. For each record, output builds three barcode
 * cells and three description cells, each column with its own padding, and appends them in two-row
 * blocks. A non-zero IDCodeNum in the record replaces the header's ReportNum_ as that record's
 * copy count. Full groups of three fill whole blocks, and a remainder of one or two ends the
 * record with blank filler cells. fontSize and barHeight are read only inside output, so setters
 * must be called before it.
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
 * 商品条码标签（无价格），每行3份，每份依次为条码、产品描述
 */
public class Print_IB20TM_Template extends PrintTemplate {
    /**
     * Description text size; the constructor defaults it to 7.
     */
    private float fontSize;
    /**
     * Bar height for each barcode; the constructor defaults it to 28.
     */
    private float barHeight;
    
    public Print_IB20TM_Template() {
        super();
        
        this.setPageWidth(101);
        this.setPageHeight(25);
        
        this.setMarginTop(4);
        this.setMarginBottom(0);
        this.setMarginLeft(-18);
        this.setMarginRight(-18);
        
        this.setFileName("\u5546\u54c1\u6761\u7801(\u4e2d\u5c3a\u5bf8\uff1a3.2*2.5)-\u65e0\u4ef7\u683c");
        fontSize=7;//字体大小
        barHeight=28;//条码高度
    }

    /**
     * Builds one table for all records and adds it to the document only after the loop. Each group
     * of six addCell calls fills two rows of three columns.
     */
    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        // 获取承载对象 
        PdfContentByte cb = writer.getDirectContent();

        // 创建中文字体，避免中文不显示
        BaseFont bfChinese = BaseFont.createFont("STSong-Light","UniGB-UCS2-H",BaseFont.NOT_EMBEDDED);
        Font f8 = new Font(bfChinese,fontSize,Font.NORMAL);
        
        // 创建表格，3列
        PdfPTable table = new PdfPTable(3);  
        table.getDefaultCell().setMinimumHeight(4);
        
        // 设置表格每一列的宽度比例 
        table.setWidths(new int[] {41,41,41});  

        DataSet ds=this.dataSet();
        int reportNum = ds.head().getInt("ReportNum_"); // 需要打印多少份
        // These values are overwritten for each record inside the loop before they are used.
        int num=reportNum/3; //排满的行数
        int cycle=reportNum%3;//最后一行不满时的份数
        
        ds.first(); 
        
        while(ds.fetch()){
            // 记录中指定了份数时以记录为准
            reportNum = ds.head().getInt("ReportNum_");
            if(ds.getInt("IDCodeNum")!=0){
                reportNum=ds.getInt("IDCodeNum");
            }
            num=reportNum/3;
            cycle=reportNum%3;
            
            // 获取产品描述信息
            String desc=ds.getString("Desc_");
            String spec=ds.getString("Spec_");
            // Spec_ is joined with a comma only when it is non-empty, e.g. "Cup" and "500ml"
            // become "Cup,500ml".
            if(!"".equals(spec)) {
                desc=String.format("%s,%s",desc, spec);
            }
            
            // 创建产品描述单元格，并设置表格超出部分的内边距
            PdfPCell c1=new PdfPCell();
            // All three description cells and the cv filler share the -2 top padding and the fixed
            // height of 30, so a blank slot in the description row matches a filled one.
            c1.setPaddingTop(-2);
            c1.setFixedHeight(30);
            c1.setPaddingRight(12);
            c1.setBorder(-1);
            c1.setPhrase(new Paragraph(desc,f8));
            // Alignment 1 is Element.ALIGN_CENTER.
            c1.setHorizontalAlignment(1);
            c1.setVerticalAlignment(PdfPCell.ALIGN_TOP);
            // 创建另一个产品描述单元格，并设置表格超出部分的内边距
            PdfPCell c2=new PdfPCell();
            c2.setPaddingTop(-2);
            c2.setFixedHeight(30);
            c2.setPaddingLeft(6);
            c2.setPaddingRight(7);
            c2.setBorder(-1);
            c2.setPhrase(new Paragraph(desc,f8));
            c2.setHorizontalAlignment(1);
            c2.setVerticalAlignment(PdfPCell.ALIGN_TOP);
            // 创建另一个产品描述单元格，并设置表格超出部分的内边距
            PdfPCell c7=new PdfPCell();
            c7.setPaddingTop(-2);
            c7.setFixedHeight(30);
            c7.setPaddingLeft(12);
            c7.setBorder(-1);
            c7.setPhrase(new Paragraph(desc,f8));
            c7.setHorizontalAlignment(1);
            c7.setVerticalAlignment(PdfPCell.ALIGN_TOP);
            
            // 创建条形码，并设置条形码和条形码下方文字的格式 
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            // BarcodeEAN defaults to EAN-13, so Code_ is expected in that format.
            codeEAN.setCode(ds.getString("Code_"));
            codeEAN.setX(0.98f); // 竖条形码线条的粗细程度
            codeEAN.setTextAlignment(Element.ALIGN_LEFT); // 条形码下方文字左对齐
            
            // 创建条形码图片对象
            Image imageB = codeEAN.createImageWithBarcode(cb, null, null);  
            
            // 创建条形码图片的单元格
            PdfPCell cImg=new PdfPCell();
            // Every barcode-row cell, including the ce filler, is fixed at 30 high, so the row
            // keeps its height when a filler replaces a label.
            cImg.setFixedHeight(30);
            cImg.setPaddingRight(0);
            cImg.setBorder(-1);
            cImg.setImage(imageB);
            // 创建另一个条形码图片的单元格
            PdfPCell cImg1=new PdfPCell();
            cImg1.setFixedHeight(30);
            cImg1.setPaddingLeft(7);
            cImg1.setPaddingRight(7);
            cImg1.setBorder(-1);
            cImg1.setImage(imageB);
            // 创建另一个条形码图片的单元格
            PdfPCell cImg2=new PdfPCell();
            cImg2.setFixedHeight(30);
            cImg2.setPaddingLeft(13);
            cImg2.setBorder(-1);
            cImg2.setImage(imageB);

            // 创建空单元格，用于填充空位置
            PdfPCell ce=new PdfPCell();
            // ce stands in for barcode-row slots and cv for description-row slots; each copies the
            // fixed height of the row it fills.
            ce.setFixedHeight(30);
            ce.setBorder(-1);
            ce.setPhrase(new Paragraph("",f8));
            
            PdfPCell cv=new PdfPCell();
            cv.setPaddingTop(-2);
            cv.setFixedHeight(30);
            cv.setBorder(-1);
            cv.setPhrase(new Paragraph("",f8));
            PdfPCell cl=new PdfPCell();
            cl.setBorder(-1);
            cl.setPhrase(new Paragraph("",f8));
            
            // 循环填入表格数据
            for (int i = 0; i < num; i++) { 
                // Each pass adds three labels: barcodes across one row and descriptions across the
                // next. With num = 3 this adds 18 cells.
                table.addCell(cImg);// 添加条形码图片的单元格
                table.addCell(cImg1);// 添加另一个条形码图片的单元格
                table.addCell(cImg2);// 添加另一个条形码图片的单元格
                table.addCell(c1);// 添加产品描述单元格
                table.addCell(c2);// 添加另一个产品描述单元格
                table.addCell(c7);// 添加另一个产品描述单元格
            }
            // 如果数量不是3的倍数，填入多余的数据
            if(cycle==1){
                // Remainder of one: only the left column gets a label, and two fillers per row
                // make sure the next record starts in the left column.
                table.addCell(cImg);// 添加条形码图片的单元格
                table.addCell(ce);// 添加空单元格，用于填充空位置
                table.addCell(ce);// 添加空单元格，用于填充空位置
                table.addCell(c1);// 添加产品描述单元格
                table.addCell(cv);// 添加另一个空单元格，用于填充空位置
                table.addCell(cv);// 添加另一个空单元格，用于填充空位置
            } else if(cycle==2){
                // Remainder of two: the left and middle columns are filled and one filler goes on
                // the right. A negative count yields a negative cycle, which matches neither
                // branch.
                table.addCell(cImg);// 添加条形码图片的单元格
                table.addCell(cImg1);// 添加另一个条形码图片的单元格
                table.addCell(ce);// 添加空单元格，用于填充空位置
                table.addCell(c1);// 添加产品描述单元格
                table.addCell(c2);// 添加另一个产品描述单元格
                table.addCell(cv);// 添加另一个空单元格，用于填充空位置
            }
        } 

        // 将表格添加到Document对象中
        document.add(table);
    }

    public float getBarHeight() {
        return barHeight;
    }

    /**
     * Affects only later output calls, which read barHeight when they create each barcode.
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
