/*
 * Renders price-free product barcode labels into a two-column PDF table, one label per copy, each
 * showing an EAN barcode above a description. For each record, output builds a barcode cell and a
 * description cell per column and appends them in two-row blocks. The copy count is chosen per
 * record: a non-zero IDCodeNum in the record wins, otherwise the header's ReportNum_ applies. An
 * odd count ends that record with a block whose right column is blank. fontSize and barHeight are
 * read only inside output, so setters must run before it.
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
 * 商品条码标签（无价格），每行2份，每份依次为条码、产品描述
 */
public class Print_IB19TM_Template extends PrintTemplate {
    /**
     * Description text size; the constructor defaults it to 11.
     */
    private float fontSize;
    /**
     * Bar height for each barcode; the constructor defaults it to 28.
     */
    private float barHeight;
    
    public Print_IB19TM_Template() {
        super();
        
        this.setPageWidth(100);
        this.setPageHeight(50);
        
        this.setMarginTop(5);
        this.setMarginBottom(0);
        this.setMarginLeft(-10);
        this.setMarginRight(-12);
        
        this.setFileName("\u5546\u54c1\u6761\u7801(\u5927\u5c3a\u5bf8\uff1a5.0*5.0)-\u65e0\u4ef7\u683c");
        fontSize=11;//字体大小
        barHeight=28;//条码高度
    }

    /**
     * Builds one table for all records and adds it to the document once, at the end. Each group of
     * four addCell calls fills two rows of two columns.
     */
    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        // 获取承载对象 
        PdfContentByte cb = writer.getDirectContent();

        // 创建中文字体，避免中文不显示
        BaseFont bfChinese = BaseFont.createFont("STSong-Light","UniGB-UCS2-H",BaseFont.NOT_EMBEDDED);
        Font f8 = new Font(bfChinese,fontSize,Font.NORMAL);
        
        // 创建表格，2列
        PdfPTable table = new PdfPTable(2);  
        table.getDefaultCell().setMinimumHeight(8);
        
        // 设置表格每一列的宽度比例 
        table.setWidths(new int[] {41,41});  

        DataSet ds=this.dataSet();
        // Header default. The num and cycle derived here are recomputed for each record inside the
        // loop.
        int reportNum = ds.head().getInt("ReportNum_"); // 需要打印多少份
        int num=reportNum/2; //排满的行数
        int cycle=reportNum%2;//最后一行不满时的份数
        
        ds.first(); 
        
        while(ds.fetch()){
            // 记录中指定了份数时以记录为准
            if(ds.getInt("IDCodeNum")!=0){
                int idCodeNum=ds.getInt("IDCodeNum");
                num=idCodeNum/2;
                cycle=idCodeNum%2;
            } else {
                num=reportNum/2;
                cycle=reportNum%2;
            }
            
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
            c1.setPaddingLeft(3);
            // The fixed height of 65 on the left cell sets the description row's height; the right
            // twin c2 has none.
            c1.setFixedHeight(65);
            c1.setPaddingRight(6);
            c1.setBorder(-1);
            c1.setPhrase(new Paragraph(desc,f8));
            // Alignment 1 is Element.ALIGN_CENTER.
            c1.setHorizontalAlignment(1);
            c1.setVerticalAlignment(PdfPCell.ALIGN_TOP);
            // 创建另一个产品描述单元格，并设置表格超出部分的内边距
            PdfPCell c2=new PdfPCell();
            c2.setPaddingLeft(9);
            c2.setBorder(-1);
            c2.setPhrase(new Paragraph(desc,f8));
            c2.setHorizontalAlignment(1);
            c2.setVerticalAlignment(PdfPCell.ALIGN_TOP);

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
            cImg.setPaddingRight(12);
            cImg.setBorder(-1);
            cImg.setImage(imageB);
            
            // 创建另一个条形码图片的单元格
            PdfPCell cImg1=new PdfPCell();
            cImg1.setPaddingLeft(10);
            cImg1.setBorder(-1);
            cImg1.setImage(imageB);

            // 创建空单元格，用于填充空位置
            PdfPCell ce=new PdfPCell();
            // Filler for the right column on an odd count, so the next record's block starts in
            // the left column.
            ce.setBorder(-1);
            ce.setPhrase(new Paragraph("",f8));
            
            // 循环填入表格数据
            for (int i = 0; i < num; i++) { 
                // Each pass prints two labels: barcodes across one row and descriptions across the
                // next.
                table.addCell(cImg);// 添加条形码图片的单元格
                table.addCell(cImg1);// 添加另一个条形码图片的单元格
                table.addCell(c1);// 添加产品描述单元格
                table.addCell(c2);// 添加另一个产品描述单元格
            }
            // 如果数量为奇数，填入多余的一份数据
            if(cycle==1){
               // Last label in the left column, with ce in both right-column slots to keep rows
               // aligned.
               table.addCell(cImg);// 添加条形码图片的单元格
               table.addCell(ce);// 添加空单元格，用于填充空位置
               table.addCell(c1);// 添加产品描述单元格
               table.addCell(ce);// 添加另一个空单元格，用于填充空位置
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
