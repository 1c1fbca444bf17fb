/*
 * Prints the same kind of one-column barcode label sheet on a 50 by 40 page, with three parts per
 * label and no advert line. output() reads the copy count from the head once. For each row it
 * builds the price, EAN barcode and name cells and adds them ReportNum_ times to one table, which
 * goes into the document after the loop. fontSize and barHeight are read inside output(), so
 * setter changes must come before it runs.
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
import com.itextpdf.text.pdf.BarcodeEAN;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

public class PrintPDF_IB66TM extends PrintTemplate {
	private float fontSize;
	private float barHeight;


	public PrintPDF_IB66TM() {
		// 宽*高
		this.setPageWidth(50);
		this.setPageHeight(40);

		this.setMarginTop(5f);
		this.setMarginBottom(0f);
		this.setMarginLeft(-10f);
		this.setMarginRight(-10f);
		this.setFileName("打印内部条码");
		
		this.fontSize = 10f;
		this.barHeight = 30f;
	}

	@Override
	public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
		PdfContentByte cb = writer.getDirectContent();
		// 宋体
		BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
		
		// The local dataSet is declared further down, so this reads the head through the inherited
		// member. The same count is used for every row.
		int ReportNum = dataSet.head().getInt("ReportNum_");
		
		// 多行注释，多个Cell,自适应打印行数
		PdfPTable table = new PdfPTable(1);// 1列
		table.getDefaultCell().setMinimumHeight(5);
		table.setWidths(new int[] {120});

		// 设置字体
		Font f10 = new Font(bfChinese, fontSize, Font.NORMAL);
		// The price line always uses this fixed 11-point font, so setFontSize changes only the
		// name text.
		Font f11_b = new Font(bfChinese, 11f, Font.NORMAL);

		DataSet dataSet = this.dataSet();
		dataSet.first();
		while (dataSet.fetch()) {

			// 品名规格
			String code = dataSet.getString("Desc_");
			String spec = dataSet.getString("Spec_");
			// An empty spec keeps the name alone; a non-empty one is appended after a comma, as in
			// "Pen,0.5mm".
			if (!"".equals(spec)) {
				code = String.format("%s,%s", code, spec);
			}

			// 统一价
			String listUP = dataSet.getString("ListUP_");
			PdfPCell cellListUp = new PdfPCell();// 单元格
			cellListUp.setBorder(Rectangle.UNDEFINED);// 设置隐藏边框
			cellListUp.setPhrase(new Paragraph(String.format("统一价：%s元", listUP), f11_b));
			cellListUp.setHorizontalAlignment(Element.ALIGN_CENTER);// 设置居中
			cellListUp.setFixedHeight(15);
			
			//条形码图片
			BarcodeEAN codeEAN = new BarcodeEAN();
			codeEAN.setBarHeight(barHeight);
			codeEAN.setCode(dataSet.getString("Code_"));
			codeEAN.setX(0.98f);
			codeEAN.setTextAlignment(Element.ALIGN_CENTER);
			Image iTextImage = codeEAN.createImageWithBarcode(cb, null, null);
			PdfPCell cellImage = new PdfPCell();
			cellImage.setBorder(Rectangle.UNDEFINED);
			cellImage.setImage(iTextImage);
			cellImage.setPaddingLeft(5);
			cellImage.setFixedHeight(50);
			
			//品名
			PdfPCell cellDesc = new PdfPCell();
			cellDesc.setBorder(Rectangle.UNDEFINED);
			cellDesc.setPhrase(new Paragraph(code, f10));
			cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
			cellDesc.setFixedHeight(40);
			

			// One label is 15+50+40 = 105 in fixed cell height. A ReportNum_ of zero or less adds
			// nothing for the row, so with every row skipped the table holds no cells.
			for (int i = 0; i < ReportNum; i++) {
				// 统一价
				table.addCell(cellListUp);
				
				// 条形码
				table.addCell(cellImage);

				// 品名
				table.addCell(cellDesc); 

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
