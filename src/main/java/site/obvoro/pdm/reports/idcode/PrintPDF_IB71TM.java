/*
 * Prints barcode labels two across on a 100 by 50 page. Each label is a price line, an EAN barcode
 * and the name with spec, with no advert line. The copy count is worked out per row: the head's
 * ReportNum_ is the default, and the row's IDCodeNum overrides it when nonzero. That count is
 * split into pairs, each added as a full table row with the same part on both sides, and an odd
 * copy is completed with blank cells. The single two-column table is added to the document after
 * the last row.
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
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode;
import com.itextpdf.text.pdf.BarcodeEAN;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

public class PrintPDF_IB71TM extends PrintTemplate {
	/**
	 * One size for every text cell here, the price line included, so setFontSize before output()
	 * rescales all label text.
	 */
	private float fontSize;
	private float barHeight;

	public PrintPDF_IB71TM() {
		// 宽*高
		this.setPageWidth(100);
		this.setPageHeight(50);

		this.setMarginTop(5F);
		this.setMarginBottom(-5F);
		this.setMarginLeft(-30F);
		this.setMarginRight(-30F);
		
		this.setFileName("打印内部条码");
		
		this.fontSize = 12f;
		this.barHeight = 40f;
	}

	@Override
	public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
		PdfContentByte cb = writer.getDirectContent();
		// 宋体
		BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);

		// 多行注释，多个Cell,自适应打印行数
		PdfPTable table = new PdfPTable(2);// 2列
		table.getDefaultCell().setMinimumHeight(10);
		table.setWidths(new int[] {50, 50});
		// Declared before the head is read, so the count here comes from the local DataSet
		// returned by dataSet().
		DataSet dataSet = dataSet();
		int ReportNum = dataSet.head().getInt("ReportNum_");
		int num = ReportNum/2;
		int cycleIndex = ReportNum%2;

		// 设置字体
		Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);
		
		dataSet.first();
		while (dataSet.fetch()) {
			
			// A nonzero IDCodeNum replaces the count for this row only; a row with 0 prints
			// ReportNum_.
			ReportNum = dataSet.head().getInt("ReportNum_");
			if(dataSet.getInt("IDCodeNum") != 0) {
				ReportNum = dataSet.getInt("IDCodeNum");
			}
			// For example, IDCodeNum 3 gives num 1 and cycleIndex 1: one paired row, then one row
			// with blanks on the right. IDCodeNum 0 with ReportNum_ 4 gives two paired rows.
			num = ReportNum/2;
			cycleIndex = ReportNum%2;

			// 品名规格
			String codeDesc = dataSet.getString("Desc_");
			String spec = dataSet.getString("Spec_");
			if (!"".equals(spec)) {
				codeDesc = String.format("%s,%s", codeDesc, spec);
			}

			// 统一价
			String listUP = dataSet.getString("ListUP_");
			PdfPCell cellListUp = new PdfPCell();// 单元格
			cellListUp.setBorder(Rectangle.UNDEFINED);// 设置隐藏边框
			cellListUp.setPhrase(new Paragraph(String.format("统一售价：%s元", listUP), f8));
			cellListUp.setHorizontalAlignment(Element.ALIGN_CENTER);// 设置居中
			cellListUp.setFixedHeight(20);
			
			// 条形码图片
			Barcode codeEAN = new BarcodeEAN();
			codeEAN.setBarHeight(barHeight);
			codeEAN.setCode(dataSet.getString("Code_"));
			codeEAN.setX(0.98f);
			codeEAN.setTextAlignment(Element.ALIGN_CENTER);
			Image iTextImage = codeEAN.createImageWithBarcode(cb, null, null);
			PdfPCell cellImage = new PdfPCell();
			cellImage.setBorder(Rectangle.UNDEFINED);
			cellImage.setImage(iTextImage);
			cellImage.setFixedHeight(70);
			cellImage.setPaddingLeft(5);
			cellImage.setPaddingRight(10);
			
			// 品名
			PdfPCell cellDesc = new PdfPCell();
			cellDesc.setBorder(Rectangle.UNDEFINED);
			cellDesc.setPhrase(new Paragraph(codeDesc, f8));
			cellDesc.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
			cellDesc.setFixedHeight(40);
			cellDesc.setPaddingTop(-2);
			
			//单元格(Null)
			PdfPCell listUpNull = new PdfPCell();
			listUpNull.setBorder(Rectangle.UNDEFINED);
			listUpNull.setPhrase(new Paragraph("", f8));
			listUpNull.setHorizontalAlignment(Element.ALIGN_CENTER);
			listUpNull.setFixedHeight(15);
			
			PdfPCell imageNull = new PdfPCell();
			imageNull.setPaddingLeft(5);
			imageNull.setBorder(Rectangle.UNDEFINED);
			imageNull.setPhrase(new Paragraph("", f8));
			imageNull.setFixedHeight(35);
			
			PdfPCell descNull = new PdfPCell();
			descNull.setPaddingLeft(10);
			descNull.setBorder(Rectangle.UNDEFINED);
			descNull.setPhrase(new Paragraph("", f8));
			descNull.setVerticalAlignment(Element.ALIGN_CENTER);
			descNull.setHorizontalAlignment(Element.ALIGN_CENTER);
			descNull.setFixedHeight(20);

			// Each pass adds three table rows with fixed heights 20, 70 and 40. Every part appears
			// twice, so both labels in the row show this item.
			for (int i = 0; i < num; i++) {
				// 统一价
				table.addCell(cellListUp);
				table.addCell(cellListUp);
				
				// 条形码
				table.addCell(cellImage);
				table.addCell(cellImage);

				// 品名
				table.addCell(cellDesc); 
				table.addCell(cellDesc); 

			}
			
			//针对剩下的一个标签的处理
			if(cycleIndex == 1) {
				//统一价
				table.addCell(cellListUp);
				table.addCell(listUpNull);
				
				//条形码
				table.addCell(cellImage);
				table.addCell(imageNull);
				
				//品名
				table.addCell(cellDesc); 
				table.addCell(descNull); 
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
