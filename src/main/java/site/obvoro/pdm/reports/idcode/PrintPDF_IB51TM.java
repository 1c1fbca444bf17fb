/*
 * Lays out barcode labels in one column, one label block per data row, repeated as many times as
 * the head's count. The constructor fixes the page size, margins, file name, default font size and
 * bar height. output() reads fontSize and barHeight only when it runs, so setter calls must come
 * before it. For each fetched row it builds four borderless cells in this order: price line, EAN
 * barcode image, name with spec, and the head's advert text. It appends them to one table, which
 * is added to the document once after the last row.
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

public class PrintPDF_IB51TM extends PrintTemplate {
	/**
	 * Point size of the single font used by the price, name and advert cells; 8 unless setFontSize
	 * is called before output().
	 */
	private float fontSize;
	private float barHeight;

	public PrintPDF_IB51TM() {
		// 宽*高
		this.setPageWidth(40);
		this.setPageHeight(30);

		this.setMarginTop(5f);
		this.setMarginBottom(0f);
		this.setMarginLeft(-5f);
		this.setMarginRight(-5f);
		
		this.setFileName("打印内部条码");
		
		this.fontSize = 8f;
		this.barHeight = 25f;
	}

	// 打印PDF时调用此章，使用iText技术输出
	@Override
	public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
		PdfContentByte cb = writer.getDirectContent();
		// 宋体
		BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);

		// 多行注释，多个Cell,自适应打印行数
		PdfPTable table = new PdfPTable(1);// 1列
		table.getDefaultCell().setMinimumHeight(5);
		table.setWidths(new int[]{120});

		// 设置字体
		Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);

		// The local dataSet is declared only below, so this name resolves to the inherited dataSet
		// member. The count applies to every row, and zero or less adds no cells for any row.
		int ReportNum = dataSet.head().getInt("ReportNum_");

		DataSet dataSet = this.dataSet();
		dataSet.first();
		while (dataSet.fetch()) {

			// 品名规格
			String code = dataSet.getString("Desc_");
			String spec = dataSet.getString("Spec_");
			// An empty spec leaves the name unchanged; otherwise Desc_ "Pen" with Spec_ "0.5mm"
			// becomes "Pen,0.5mm".
			if (!"".equals(spec)) {
				code = String.format("%s,%s", code, spec);
			}

			// 统一价
			String listUP = dataSet.getString("ListUP_");
			PdfPCell cellListUp = new PdfPCell();// 单元格
			cellListUp.setBorder(Rectangle.UNDEFINED);// 设置隐藏边框
			cellListUp.setPhrase(new Paragraph(String.format("统一价：%s元", listUP), f8));
			cellListUp.setHorizontalAlignment(Element.ALIGN_CENTER);// 设置居中,文字在正中
			cellListUp.setFixedHeight(15);

			// 条形码图片
			BarcodeEAN codeEAN = new BarcodeEAN();
			codeEAN.setBarHeight(barHeight);
			codeEAN.setCode(dataSet.getString("Code_"));
			codeEAN.setX(0.98f);
			codeEAN.setTextAlignment(Element.ALIGN_LEFT);
			Image iTextImage = codeEAN.createImageWithBarcode(cb, null, null);
			PdfPCell cellImage = new PdfPCell();
			cellImage.setBorder(Rectangle.UNDEFINED);
			cellImage.setImage(iTextImage);
			cellImage.setFixedHeight(35);

			// 品名
			PdfPCell cellDesc = new PdfPCell();
			cellDesc.setBorder(Rectangle.UNDEFINED);
			cellDesc.setPhrase(new Paragraph(code, f8));
			cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
			cellDesc.setFixedHeight(20);
			cellDesc.setPaddingTop(-3);

			// 广告
			PdfPCell cellAD = new PdfPCell();
			cellAD.setBorder(Rectangle.UNDEFINED);
			cellAD.setPhrase(new Paragraph(dataSet.head().getString("Ad_"), f8));
			cellAD.setHorizontalAlignment(Element.ALIGN_CENTER);
			cellAD.setFixedHeight(10);
			cellAD.setPaddingTop(-2);

			// Each copy adds the four cells as four table rows, so one label stacks fixed heights
			// 15+35+20+10 = 80, and a ReportNum_ of 3 stacks three identical blocks for this item.
			for (int i = 0; i < ReportNum; i++) {
				// 统一价
				table.addCell(cellListUp);

				// 条形码
				table.addCell(cellImage);

				// 品名
				table.addCell(cellDesc);

				// 广告
				table.addCell(cellAD);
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
