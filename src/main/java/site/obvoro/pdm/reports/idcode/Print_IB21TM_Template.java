/*
 * Renders small product labels into a three-column PDF table, one label per copy, each stacking a
 * description, an EAN barcode and a retail price. For each record, output builds per-column
 * description, barcode and price cells, each column with its own padding, and appends them in
 * three-row blocks. The header's ReportNum_ sets the same copy count for every record. A remainder
 * of one or two ends the record's labels with filler cells sized to each row. fontSize and
 * barHeight are read only inside output, so setters must run before it.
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
 * 小条码标签，每行3份，每份依次为产品描述、条码、零售价
 */
public class Print_IB21TM_Template extends PrintTemplate {
    /**
     * Text size for descriptions and prices; the constructor defaults it to 7.
     */
    private float fontSize;
    /**
     * Bar height for each barcode; the constructor defaults it to 36.
     */
    private float barHeight;
    
    public Print_IB21TM_Template() {
        super();
        
        this.setPageWidth(101);
        this.setPageHeight(25);
        
        this.setMarginTop(0);
        this.setMarginBottom(0);
        this.setMarginLeft(-10);
        this.setMarginRight(-12);
        
        this.setFileName("\u5c0f\u6761\u7801(32*25)");
        fontSize=7;//字体大小
        barHeight=36;//条码高度
    }

    /**
     * Builds one table for all records and adds it to the document once, at the end. Each group of
     * nine addCell calls fills three rows of three columns: descriptions, then barcodes, then
     * prices.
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

        DataSet dataSet=this.dataSet();
        // Read once from the header, so every record gets the same count and no per-record
        // override exists here. Example: 7 gives num = 2 and cycle = 1, that is, two full blocks
        // plus one label in the left column.
        int reportNum = dataSet.head().getInt("ReportNum_"); // 需要打印多少份
        int num=reportNum/3; //排满的行数
        int cycle=reportNum%3;//最后一行不满时的份数
        
        dataSet.first(); 
        
        while(dataSet.fetch()){
            
            // 获取产品描述信息
            String desc=dataSet.getString("Desc_");
            String spec=dataSet.getString("Spec_");
            // Spec_ is joined with a comma only when it is non-empty, e.g. "Cup" and "500ml"
            // become "Cup,500ml".
            if(!"".equals(spec)) {
                desc=String.format("%s,%s",desc, spec);
            }
            // 创建统一价格列表单元格
            PdfPCell c0=new PdfPCell();
            // Every price-row cell is fixed at 13 high, as is the cl filler, so a partly filled
            // price row keeps its height.
            c0.setFixedHeight(13);
            c0.setPaddingLeft(-14);
            c0.setPaddingTop(-3);
            c0.setHorizontalAlignment(1);
            c0.setBorder(-1);
            // ListUP_ is read as a double and formatted with %s, so it prints in Double's text
            // form: 12.5 shows as 12.5 and 12 shows as 12.0.
            c0.setPhrase(new Paragraph(String.format("\u5168\u56fd\u7edf\u4e00\u96f6\u552e\u4ef7%s\u5143", dataSet.getDouble("ListUP_")),f8));
            // 创建另外一个统一价格列表单元格
            PdfPCell c8=new PdfPCell();
            c8.setFixedHeight(13);
            c8.setPaddingTop(-3);
            c8.setPaddingLeft(-2);
            c8.setHorizontalAlignment(1);
            c8.setBorder(-1);
            c8.setPhrase(new Paragraph(String.format("\u5168\u56fd\u7edf\u4e00\u96f6\u552e\u4ef7%s\u5143", dataSet.getDouble("ListUP_")),f8));
            // 创建另外一个统一价格列表单元格
            PdfPCell c9=new PdfPCell();
            c9.setFixedHeight(13);
            c9.setPaddingTop(-3);
            c9.setPaddingLeft(8);
            c9.setHorizontalAlignment(1);
            c9.setBorder(-1);
            c9.setPhrase(new Paragraph(String.format("\u5168\u56fd\u7edf\u4e00\u96f6\u552e\u4ef7%s\u5143", dataSet.getDouble("ListUP_")),f8));
            
            // 创建产品描述单元格，并设置表格超出部分的内边距
            PdfPCell c1=new PdfPCell();
            c1.setPaddingLeft(0);
            // Description cells are 18 high with bottom-aligned text, so the text sits directly
            // above the barcode row.
            c1.setFixedHeight(18);
            c1.setPaddingRight(13);
            c1.setBorder(-1);
            c1.setPhrase(new Paragraph(desc,f8));
            // Alignment 1 is Element.ALIGN_CENTER.
            c1.setHorizontalAlignment(1);
            c1.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            // 创建另一个产品描述单元格，并设置表格超出部分的内边距
            PdfPCell c2=new PdfPCell();
            c2.setFixedHeight(18);
            c2.setPaddingLeft(6);
            c2.setPaddingRight(11);
            c2.setBorder(-1);
            c2.setPhrase(new Paragraph(desc,f8));
            c2.setHorizontalAlignment(1);
            c2.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            // 创建另一个产品描述单元格，并设置表格超出部分的内边距
            PdfPCell c7=new PdfPCell();
            c7.setFixedHeight(18);
            c7.setPaddingLeft(12);
            c7.setBorder(-1);
            c7.setPhrase(new Paragraph(desc,f8));
            c7.setHorizontalAlignment(1);
            c7.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            
            // 创建条形码，并设置条形码和条形码下方文字的格式 
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            // BarcodeEAN defaults to EAN-13, so Code_ is expected in that format.
            codeEAN.setCode(dataSet.getString("Code_"));
            codeEAN.setX(0.98f); // 竖条形码线条的粗细程度
            codeEAN.setTextAlignment(Element.ALIGN_LEFT); // 条形码下方文字左对齐
            
            // 创建条形码图片对象
            Image imageB = codeEAN.createImageWithBarcode(cb, null, null);  
            
            // 创建条形码图片的单元格
            PdfPCell cImg=new PdfPCell();
            // The barcode row is fixed at 33 high, taller than the 28 of the bar-height default,
            // to leave room for the digits printed under the bars.
            cImg.setFixedHeight(33);
            cImg.setPaddingRight(11);
            cImg.setBorder(-1);
            cImg.setImage(imageB);
            // 创建另一个条形码图片的单元格
            PdfPCell cImg1=new PdfPCell();
            cImg1.setFixedHeight(33);
            cImg1.setPaddingLeft(7);
            cImg1.setPaddingRight(7);
            cImg1.setBorder(-1);
            cImg1.setImage(imageB);
            // 创建另一个条形码图片的单元格
            PdfPCell cImg2=new PdfPCell();
            cImg2.setFixedHeight(33);
            cImg2.setPaddingLeft(13);
            cImg2.setBorder(-1);
            cImg2.setImage(imageB);

            // 创建空单元格，用于填充空位置
            PdfPCell ce=new PdfPCell();
            // ce, cv and cl are blanks for the barcode, description and price rows, and each
            // copies its row's fixed height (33, 18, 13) so rows stay even.
            ce.setFixedHeight(33);
            ce.setBorder(-1);
            ce.setPhrase(new Paragraph("",f8));
            // 创建另一个空单元格，用于填充空位置
            PdfPCell cv=new PdfPCell();
            cv.setFixedHeight(18);
            cv.setBorder(-1);
            cv.setPhrase(new Paragraph("",f8));
            // 创建另一个空单元格，用于填充空位置
            PdfPCell cl=new PdfPCell();
            cl.setFixedHeight(13);
            cl.setBorder(-1);
            cl.setPhrase(new Paragraph("",f8));
            
            // 循环填入表格数据
            for (int i = 0; i < num; i++) { 
                // Each pass adds three labels. The row order (description, barcode, price) must
                // match the partial blocks below, or later labels would stack out of order.
                table.addCell(c1);// 添加产品描述单元格
                table.addCell(c2);// 添加另一个产品描述单元格
                table.addCell(c7);// 添加另一个产品描述单元格
                table.addCell(cImg);// 添加条形码图片的单元格
                table.addCell(cImg1);// 添加另一个条形码图片的单元格
                table.addCell(cImg2);// 添加另一个条形码图片的单元格
                table.addCell(c0);// 添加统一价格列表单元格
                table.addCell(c8);// 添加统一价格列表单元格
                table.addCell(c9);// 添加统一价格列表单元格
            }

            // 如果数量不是3的倍数，填入多余的数据
            if(cycle==1){
                // Remainder of one: only the left column gets a label, and two row-specific
                // fillers per row keep the next record's block starting in the left column.
                table.addCell(c1);// 添加产品描述单元格
                table.addCell(cv);// 添加另一个空单元格，用于填充空位置
                table.addCell(cv);// 添加另一个空单元格，用于填充空位置
                table.addCell(cImg);// 添加条形码图片的单元格
                table.addCell(ce);// 添加空单元格，用于填充空位置
                table.addCell(ce);// 添加空单元格，用于填充空位置
                table.addCell(c0);// 添加统一价格列表单元格
                table.addCell(cl);// 添加另一个空单元格，用于填充空位置
                table.addCell(cl);// 添加另一个空单元格，用于填充空位置
            } else if(cycle==2){
                // Remainder of two: the left and middle columns are filled and one filler per row
                // goes on the right. A negative count yields a negative cycle, which matches
                // neither branch.
                table.addCell(c1);// 添加产品描述单元格
                table.addCell(c2);// 添加另一个产品描述单元格
                table.addCell(cv);// 添加另一个空单元格，用于填充空位置
                table.addCell(cImg);// 添加条形码图片的单元格
                table.addCell(cImg1);// 添加另一个条形码图片的单元格
                table.addCell(ce);// 添加空单元格，用于填充空位置
                table.addCell(c0);// 添加统一价格列表单元格
                table.addCell(c8);// 添加统一价格列表单元格
                table.addCell(cl);// 添加另一个空单元格，用于填充空位置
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

    /**
     * Affects only later output calls, which read fontSize when they build the shared font.
     */
    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }
}
