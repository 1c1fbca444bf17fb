/*
 * Produces EAN box-code labels three across as a PDF table, with ReportNum_ copies of each
 * record's label. The constructor fixes the page geometry, the file name, the font size and the
 * bar height, which output reads at run time. For each record, output builds one description and
 * one barcode image, then adds a description row followed by a barcode row for each full group of
 * three. A remainder of one or two labels is padded with blank cells so the record still fills
 * whole rows. All records go into one table that is added to the document at the end.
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

//25*10三列式条码（3 列）
public class Print_OB06TM_Template extends PrintTemplate{
	/**
	 * Description font size and barcode bar height, read only when output runs.
	 */
	private float fontSize;
	private float barHeight;

	public Print_OB06TM_Template() {
		setPageWidth(78);
		setPageHeight(10);
		setMarginTop(0);
		setMarginBottom(0);
		setMarginLeft(-20f);
		setMarginRight(-16f);
		setFileName("三列式25*10条码");//设置文件名称
		this.fontSize = 6;//字体大小
		this.barHeight = 14;//条码的高度
	}
	
	@Override
	public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
		PdfContentByte cb = writer.getDirectContent();
		// A CJK font with a Unicode CMap so Chinese descriptions render; false leaves it
		// unembedded.
		BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H",false);
		Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);
		PdfPTable table = new PdfPTable(3); //指定一个有三列的表单
		// Minimum height for cells that have no fixed height of their own, such as the barcode
		// filler cell5.
		table.getDefaultCell().setMinimumHeight(4); //单元格的最小高度
		table.setWidths(new int[] { 41, 41, 41 }); //三列的宽度

		DataSet dataSet = dataSet();
        // The same copy count drives every record; zero or a negative value adds nothing for any
        // record.
        int reportNum = dataSet.head().getInt("ReportNum_");
        // Example: ReportNum_ 7 gives num 2 and cycleIndex 1, so 6 labels in full rows plus 1
        // more; 8 would leave cycleIndex 2.
        int num = reportNum / 3; //整行条码的行数
        int cycleIndex = reportNum % 3; //最后一行剩余的条码数量
        dataSet.first();
        // Each record builds fresh cells and its own barcode, appended to the shared table.
        while (dataSet.fetch()) { 
        	String desc = dataSet.getString("Desc_"); //获取描述
            String spec = dataSet.getString("Spec_"); //获取规格
            // Spec_ is joined with a comma only when non-empty, so an empty spec prints the
            // description alone.
            if (!"".equals(spec)) {
            	desc = String.format("%s,%s", desc, spec);
            }
            //定义文字1单元格样式
            PdfPCell cell1 = new PdfPCell();
            cell1.setPaddingLeft(0f); //设置距离左侧的距离
            // Each text cell is fixed at 10 and bottom-aligned, holding the description row at one
            // height.
            cell1.setFixedHeight(10f); //单元格高度
            cell1.setPaddingRight(13f); //设置距离右侧的距离
            cell1.setBorder(-1);
            cell1.setPhrase(new Paragraph(desc, f8)); //把文字1加到单元格
            cell1.setHorizontalAlignment(Element.ALIGN_CENTER); //设置水平居中样式
            cell1.setVerticalAlignment(Element.ALIGN_BOTTOM); //设置底部对齐样式
            
            //定义文字2单元格样式
            PdfPCell cell2 = new PdfPCell();
            cell2.setFixedHeight(10f); //单元格高度
            cell2.setPaddingLeft(6f); //设置距离左侧的距离
            cell2.setPaddingRight(7f); //设置距离右侧的距离
            cell2.setBorder(-1);
            cell2.setPhrase(new Paragraph(desc, f8)); //把文字2加到单元格
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER); //设置水平居中样式
            cell2.setVerticalAlignment(Element.ALIGN_BOTTOM); //设置底部对齐样式
            
            //定义文字3单元格样式
            PdfPCell cell6 = new PdfPCell();
            cell6.setFixedHeight(10f); //单元格高度
            cell6.setPaddingLeft(12f); //设置距离左侧的距离
            cell6.setBorder(-1);
            cell6.setPhrase(new Paragraph(desc, f8)); //把文字3加到单元格
            cell6.setHorizontalAlignment(Element.ALIGN_CENTER); //设置水平居中样式
            cell6.setVerticalAlignment(Element.ALIGN_BOTTOM); //设置底部对齐样式
            
            //定义生成的条形码
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);//条码的高度
            codeEAN.setCode(dataSet.getString("BoxCode_")); //条码的数据
            codeEAN.setX(0.98f);
            codeEAN.setTextAlignment(Element.ALIGN_LEFT); //设置显示条码下方文字左对齐
            // Null colours give the default colour; one image is shared by all three barcode cells
            // of the record.
            Image image = codeEAN.createImageWithBarcode(cb, null, null);
            
            //定义条码1单元格样式
            PdfPCell cell3 = new PdfPCell();
            // Padding is set per column (right only, both sides, left only); swapping the barcode
            // cells between columns would shift where each barcode sits.
            cell3.setPaddingRight(11f); //设置距离右侧的距离
            cell3.setBorder(-1);
            cell3.setImage(image); //加载条码
            
            //定义条码2单元格样式
            PdfPCell cell4 = new PdfPCell();
            cell4.setPaddingLeft(7f); //设置距离左侧的距离
            cell4.setPaddingRight(7f); //设置距离右侧的距离
            cell4.setBorder(-1);
            cell4.setImage(image); //加载条码
            
            //定义条码3单元格样式
            PdfPCell cell9 = new PdfPCell();
            cell9.setPaddingLeft(13f); //设置距离左侧的距离
            cell9.setBorder(-1);
            cell9.setImage(image); //加载条码
            
            //定义空值单元格样式
            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(-1);
            cell5.setPhrase(new Paragraph("", f8)); //把文字加到单元格
            
            // Filler for the description row, fixed at 10 like the text cells so the short row
            // keeps the same height.
            PdfPCell cell11 = new PdfPCell();
            cell11.setFixedHeight(10f); //单元格高度
            cell11.setBorder(-1);
            cell11.setPhrase(new Paragraph("", f8)); //把文字加到单元格
            
            // Each pass writes three labels: a description row, then a barcode row.
            for (int i = 0; i < num; i++) {
                table.addCell(cell1);
                table.addCell(cell2);
                table.addCell(cell6);
                table.addCell(cell3);
                table.addCell(cell4);
                table.addCell(cell9);
            }
            // One leftover label: the left column gets it and the other two columns get blanks in
            // both rows.
            if (cycleIndex == 1) {
                table.addCell(cell1);
                table.addCell(cell11);
                table.addCell(cell11);
                table.addCell(cell3);
                table.addCell(cell5);
                table.addCell(cell5);
            } else if (cycleIndex == 2) {
                table.addCell(cell1);
                table.addCell(cell2);
                table.addCell(cell11);
                table.addCell(cell3);
                table.addCell(cell4);
                table.addCell(cell5);
            }
        }	
        // Added once after the loop, so every record shares one table.
        document.add(table); //加到PDF
	}
	public float getBarHeight() {
		return barHeight;
	}
	public void setBarHeight(float barHeight) {
		// Affects later output calls only; each call builds new barcodes with this height.
		this.barHeight = barHeight;
	}
	public float getFontSize() {
		return fontSize;
	}
	public void setFontSize(float fontSize) {
		// Read when output builds its font, so this setter affects only later output calls.
		this.fontSize = fontSize;
	}
}
