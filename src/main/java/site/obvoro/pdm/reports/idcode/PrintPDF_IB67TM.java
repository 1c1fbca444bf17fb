/*
 * Prints barcode labels two across on an 82 by 30 page. Each label is a price line, an EAN
 * barcode, the name with spec and a right-aligned advert line. output() splits the head's copy
 * count into full pairs and one possible leftover. For each row it adds every label part twice, so
 * the two columns show the same item side by side. A leftover copy is paired with blank
 * placeholder cells. All rows feed one two-column table added at the end, and the setters take
 * effect only if called before output().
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

public class PrintPDF_IB67TM extends PrintTemplate {
	private float fontSize;
	private float barHeight;

	public PrintPDF_IB67TM() {
		// 宽*高
		this.setPageWidth(82);
		this.setPageHeight(30);

		this.setMarginTop(0F);
		this.setMarginBottom(-5F);
		this.setMarginLeft(-30F);
		this.setMarginRight(-30F);
		
		this.setFileName("打印内部条码");
		
		this.fontSize = 9f;
		this.barHeight = 20f;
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
		
		// This resolves to the inherited dataSet member, because the local of the same name is
		// declared further down. The pair split below is computed once and used for all rows.
		int ReportNum = dataSet.head().getInt("ReportNum_");
		// For example, ReportNum_ 5 gives num 2 and cycleIndex 1, so five labels print as two
		// paired rows plus one half-filled row; ReportNum_ 4 gives 2 and 0.
		int num = ReportNum/2;
		int cycleIndex = ReportNum%2;

		// 设置字体
		Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);
		// Price text always uses 9 points; fontSize drives only the name, advert and placeholder
		// cells.
		Font f9_b = new Font(bfChinese, 9f, Font.NORMAL);

		DataSet dataSet = this.dataSet();
		dataSet.first();
		while (dataSet.fetch()) {

			// 品名规格
			String codeDesc = dataSet.getString("Desc_");
			String spec = dataSet.getString("Spec_");
			// With a non-empty spec, Desc_ "Pen" and Spec_ "0.5mm" become "Pen,0.5mm".
			if (!"".equals(spec)) {
				codeDesc = String.format("%s,%s", codeDesc, spec);
			}

			// 统一价
			String listUP = dataSet.getString("ListUP_");
			PdfPCell cellListUp = new PdfPCell();// 单元格
			cellListUp.setBorder(Rectangle.UNDEFINED);// 设置隐藏边框
			cellListUp.setPhrase(new Paragraph(String.format("统一售价：%s元", listUP), f9_b));
			cellListUp.setHorizontalAlignment(Element.ALIGN_CENTER);// 设置居中
			cellListUp.setFixedHeight(15);
			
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
			cellImage.setFixedHeight(40);
			cellImage.setPaddingLeft(5);
			cellImage.setPaddingRight(10);
			
			// 品名
			PdfPCell cellDesc = new PdfPCell();
			cellDesc.setBorder(Rectangle.UNDEFINED);
			cellDesc.setPhrase(new Paragraph(codeDesc, f8));
			cellDesc.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
			cellDesc.setFixedHeight(20);
			cellDesc.setPaddingTop(-4);
			
			// 广告
			PdfPCell cellAD = new PdfPCell();
			cellAD.setBorder(Rectangle.UNDEFINED);
			cellAD.setPhrase(new Paragraph(dataSet.head().getString("Ad_"), f8));
			cellAD.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cellAD.setFixedHeight(10);
			cellAD.setPaddingTop(-2);
			cellAD.setPaddingRight(5);
			
			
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
			
			PdfPCell adNull = new PdfPCell();
			adNull.setBorder(Rectangle.UNDEFINED);
			adNull.setPhrase(new Paragraph("", f8));
			adNull.setHorizontalAlignment(Element.ALIGN_CENTER);
			adNull.setFixedHeight(10);
			adNull.setPaddingTop(-2);
			
			// A table row takes two cells, so adding each part twice puts the same part in the
			// left and right labels. One pass makes four table rows.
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

				// 广告
				table.addCell(cellAD);
				table.addCell(cellAD);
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
				
				//广告
				table.addCell(cellAD);
				table.addCell(adNull);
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
