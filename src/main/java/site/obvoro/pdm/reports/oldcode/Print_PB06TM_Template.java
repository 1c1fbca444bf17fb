/*
 * Renders barcode labels as a PDF, two labels side by side, for every record in the base
 * template's data set. The constructor sets the page size, margins and file name, and gives the
 * font size and bar height their starting values. output reads those fields when it runs, so
 * setters must be called before it. For each record it builds a description cell and a barcode
 * cell for each column. It adds them ReportNum_ times in pairs to one two-column table, with a
 * blank right column when the count is odd.
 */
package site.obvoro.pdm.reports.oldcode;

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

public class Print_PB06TM_Template extends PrintTemplate {
	/**
	 * Point size of the description text; 9 unless setFontSize changes it.
	 */
	private float fontSize;
	/**
	 * Height of the EAN bars; 20 unless setBarHeight changes it, drawn inside 30pt barcode cells.
	 */
	private float barHeight;

	public Print_PB06TM_Template() {
		super();
		this.setPageWidth(82);
		this.setPageHeight(20);
		this.setMarginTop(2f);
		this.setMarginBottom(0f);
		this.setMarginLeft(-10f);
		this.setMarginRight(-12f);
		this.setFileName("两列式40*20条码");

		fontSize = 9f;
		barHeight = 20f;
	}

	@Override
	public void output(Document document, PdfWriter writer)
			throws DocumentException, IOException {
		// 生成条码图片
		PdfContentByte cb = writer.getDirectContent();

		// The last argument is false, so this CJK font is not embedded.
		BaseFont bfChinese = BaseFont.createFont("STSong-Light",
				"UniGB-UCS2-H", false);
		Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);

		PdfPTable table = new PdfPTable(2);
		table.getDefaultCell().setMinimumHeight(8f);// 行高
		// These are equal relative widths, so the two columns split the table evenly.
		table.setWidths(new int[] { 41, 41 });

		DataSet dataSet = dataSet();
		// Taken from the head, so each record prints the same number of labels.
		int reportNum = dataSet.head().getInt("ReportNum_"); // 总打印数

		int num = reportNum / 2;
		// Example: ReportNum_ 3 gives num 1 and cycleIndex 1, that is one full pair plus a lone
		// left label. A negative odd count gives -1, so no padding is added.
		int cycleIndex = reportNum % 2;

		dataSet.first();
		while (dataSet.fetch()) {
			String desc = dataSet.getString("Desc_");
			String spec = dataSet.getString("Spec_");
			// Spec_ is joined after a comma only when it is not empty, e.g. "Bolt,M6".
			if (!"".equals(spec)) {
				desc = String.format("%s,%s", desc, spec);
			}

			// 物料描述
			PdfPCell cell1 = new PdfPCell();
			cell1.setPaddingLeft(3f);
			cell1.setFixedHeight(23f);
			cell1.setPaddingRight(8f);
			cell1.setBorder(Rectangle.UNDEFINED);
			cell1.setPhrase(new Paragraph(desc, f8));
			cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
			// Bottom alignment in the 23pt fixed height keeps the text next to the barcode below
			// it.
			cell1.setVerticalAlignment(Element.ALIGN_BOTTOM);

			PdfPCell cell2 = new PdfPCell();
			cell2.setFixedHeight(23f);
			cell2.setPaddingLeft(9f);
			cell2.setBorder(Rectangle.UNDEFINED);
			cell2.setPhrase(new Paragraph(desc, f8));
			cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell2.setVerticalAlignment(Element.ALIGN_BOTTOM);

			// 条码
			BarcodeEAN codeEAN = new BarcodeEAN();
			codeEAN.setBarHeight(barHeight);
			codeEAN.setCode(dataSet.getString("OldBarcode_"));
			codeEAN.setX(0.98f);
			codeEAN.setTextAlignment(Element.ALIGN_LEFT);
			// One barcode image is built per record and shared by both barcode cells.
			Image image = codeEAN.createImageWithBarcode(cb, null, null);
			PdfPCell cell3 = new PdfPCell();
			cell3.setFixedHeight(30f);
			cell3.setPaddingRight(12);
			cell3.setBorder(Rectangle.UNDEFINED);
			cell3.setImage(image);

			PdfPCell cell4 = new PdfPCell();
			cell4.setFixedHeight(30f);// 行高
			cell4.setPaddingLeft(10);
			cell4.setBorder(Rectangle.UNDEFINED);
			cell4.setImage(image);

			// 空行
			PdfPCell cell5 = new PdfPCell();
			cell5.setBorder(Rectangle.UNDEFINED);
			cell5.setPhrase(new Paragraph("", f8));

			// 批量打印
			for (int i = 0; i < num; i++) {
				table.addCell(cell1);
				table.addCell(cell2);
				table.addCell(cell3);
				table.addCell(cell4);
			}
			// 单数行，补一个
			if (cycleIndex == 1) {
				table.addCell(cell1);
				table.addCell(cell5);
				table.addCell(cell3);
				table.addCell(cell5);
			}
		}
		// The table is added only once, after all records, so the rows of every record form one
		// continuous table.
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
