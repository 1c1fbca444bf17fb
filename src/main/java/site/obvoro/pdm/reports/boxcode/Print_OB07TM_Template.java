/*
 * Prints EAN box-code labels two across as a PDF table, repeating each record's label ReportNum_
 * times. The constructor sets the page geometry, the file name, the font size and the bar height.
 * output uses fontSize and barHeight when it runs, so the setters only matter before that call.
 * For each record, output builds one description and one barcode image and adds row pairs:
 * description row above barcode row. An odd copy count ends with a half-filled pair padded by
 * blank cells, and the table is added to the document once.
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

//35*15双列式条码(两列）
public class Print_OB07TM_Template extends PrintTemplate {
	/**
	 * Description point size and barcode height; both are read only inside output.
	 */
	private float fontSize;
	private float barHeight;
	
	public Print_OB07TM_Template() {
		setPageWidth(72);
		setPageHeight(15);
		setMarginTop(0);
		setMarginBottom(0);
		setMarginLeft(-10f);
		setMarginRight(-12f);
		setFileName("两列式35*15条码");//设置文件名称
		// 字体大小
		this.fontSize = 7;
		// 条码的高度
		this.barHeight = 20;
	}
	
	@Override
	public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
		PdfContentByte cb = writer.getDirectContent();
		// A CJK font with a Unicode CMap so Chinese descriptions render; the false flag keeps it
		// unembedded.
		BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H",false);
		Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);
		PdfPTable table = new PdfPTable(2); //指定一个有两列的表单
		table.getDefaultCell().setMinimumHeight(8); //单元格的最小高度
		table.setWidths(new int[] { 41, 41 }); //两列的宽度

		DataSet dataSet = dataSet();
        // The copy count comes from the head, so every record prints the same number of labels;
        // zero or less prints none.
        int reportNum = dataSet.head().getInt("ReportNum_");
        // Example: ReportNum_ 3 gives num 1 and cycleIndex 1, so one full pair plus a single
        // label.
        int num = reportNum / 2; //整行条码的行数
        int cycleIndex = reportNum % 2; //判断最后是否剩余单个条码
        dataSet.first();
        // Each record gets its own cells and barcode image, added after the earlier records' rows.
        while (dataSet.fetch()) { 
        	String desc = dataSet.getString("Desc_"); //获取描述
            String spec = dataSet.getString("Spec_"); //获取规格
            // Spec_ is joined after a comma only when non-empty, e.g. "Nut" and "M8" become
            // "Nut,M8".
            if (!"".equals(spec)) {
            	desc = String.format("%s,%s", desc, spec);
            }
            //定义文字1单元格样式
            PdfPCell cell1 = new PdfPCell();
            cell1.setPaddingLeft(-1f); //设置距离左侧的距离
            // Both text cells are fixed at 18 and bottom-aligned, so descriptions sit directly
            // over the barcode row.
            cell1.setFixedHeight(18.0F); //单元格高度
            cell1.setPaddingRight(8f); //设置距离右侧的距离
            cell1.setBorder(-1);
            cell1.setPhrase(new Paragraph(desc, f8)); //把文字1加到单元格
            cell1.setHorizontalAlignment(Element.ALIGN_CENTER); //设置水平居中样式
            cell1.setVerticalAlignment(Element.ALIGN_BOTTOM); //设置底部对齐样式
            
            //定义文字2单元格样式
            PdfPCell cell2 = new PdfPCell();
            cell2.setFixedHeight(18.0F); //单元格高度
            cell2.setPaddingLeft(9f); //设置距离左侧的距离
            cell2.setBorder(-1);
            cell2.setPhrase(new Paragraph(desc, f8)); //把文字2加到单元格
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER); //设置水平居中样式
            cell2.setVerticalAlignment(Element.ALIGN_BOTTOM); //设置底部对齐样式
            
            //定义生成的条形码
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);//条码的高度
            codeEAN.setCode(dataSet.getString("BoxCode_")); //条码的数据
            // Narrowest bar width; together with barHeight it sets the image size.
            codeEAN.setX(0.98f);
            codeEAN.setTextAlignment(Element.ALIGN_LEFT); //设置显示条码下方文字左对齐
            // Default colours via the null arguments; one image is reused by both barcode cells of
            // this record.
            Image image = codeEAN.createImageWithBarcode(cb, null, null);
            
            //定义条码1单元格样式
            PdfPCell cell3 = new PdfPCell();
            // The barcode cells share a fixed height of 24, keeping each barcode row uniform.
            cell3.setFixedHeight(24f); //单元格高度
            cell3.setPaddingRight(12.0F); //设置距离右侧的距离
            cell3.setBorder(-1);
            cell3.setImage(image); //加载条码
            
            //定义条码2单元格样式
            PdfPCell cell4 = new PdfPCell();
            cell4.setFixedHeight(24f); //单元格高度
            cell4.setPaddingLeft(10.0F); //设置距离左侧的距离
            cell4.setBorder(-1);
            cell4.setImage(image); //加载条码
            
            //定义空值单元格样式
            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(-1);
            cell5.setPhrase(new Paragraph("", f8)); //把文字加到单元格
            
            // Each pass prints two labels: descriptions first, then barcodes.
            for (int i = 0; i < num; i++) {
                table.addCell(cell1);
                table.addCell(cell2);
                table.addCell(cell3);
                table.addCell(cell4);
            }
            // An odd remainder puts one label on the left and blanks on the right, so the next
            // record starts at column one.
            if (cycleIndex == 1) {
                table.addCell(cell1);
                table.addCell(cell5);
                table.addCell(cell3);
                table.addCell(cell5);
            }
        }	
        // One add after the loop places every record's labels in the document.
        document.add(table); //加到PDF
	}
	public float getBarHeight() {
		return barHeight;
	}
	public void setBarHeight(float barHeight) {
		// Affects only later output calls, where barcodes are rebuilt with this height.
		this.barHeight = barHeight;
	}
	public float getFontSize() {
		return fontSize;
	}
	public void setFontSize(float fontSize) {
		// Read when output builds its font, so only later calls see the new size.
		this.fontSize = fontSize;
	}
}
