/*
 * Renders barcode labels as a PDF, two labels side by side, for every record in the base
 * template's data set. The constructor sets the page size, margins and file name, and gives the
 * font size and bar height their starting values. output reads those two fields when it runs, so
 * any setter call must come before output. For each record it builds the price, EAN barcode and
 * description cells once. It then adds them ReportNum_ times, in label pairs, to one two-column
 * table that is written to the document at the end.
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

public class Print_PB03TM_Template extends PrintTemplate {

	/**
	 * Point size of the price and description text when output builds its font; 7 unless
	 * setFontSize changes it.
	 */
	private float fontSize;
	/**
	 * Height of the EAN bars handed to BarcodeEAN in output; 12 unless setBarHeight changes it.
	 */
	private float barHeight;

	public Print_PB03TM_Template() {
		super();
		this.setPageWidth(75);
		this.setPageHeight(14);
		this.setMarginTop(0f);
		this.setMarginBottom(0f);
		this.setMarginLeft(-10f);
		this.setMarginRight(-12f);
		this.setFileName("旧条码（35mm*14mm）");

		fontSize = 7f;
		barHeight = 12f;
	}

	@Override
	public void output(Document document, PdfWriter writer)
			throws DocumentException, IOException {
		// 生成条码图片
		PdfContentByte cb = writer.getDirectContent();

		// The last argument is false, so this CJK font is not embedded in the PDF.
		BaseFont bfChinese = BaseFont.createFont("STSong-Light",
				"UniGB-UCS2-H", false);
		Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);

		PdfPTable table = new PdfPTable(2);
		table.getDefaultCell().setMinimumHeight(4f);
		// These are relative widths, so the two columns split the table width equally.
		table.setWidths(new int[] { 41, 41 });

		DataSet dataSet = dataSet();
		// The count is read from the head, so every record prints the same number of labels.
		int reportNum = dataSet.head().getInt("ReportNum_"); // 总打印数
		int num = reportNum / 2;
		// Example: ReportNum_ 5 gives num 2 and cycleIndex 1, that is two full pairs plus one
		// single label, or 5 labels per record. A negative odd count gives -1 here, so no padding
		// row is added.
		int cycleIndex = reportNum % 2;

		dataSet.first();
		while (dataSet.fetch()) {
			String desc = dataSet.getString("Desc_");
			String spec = dataSet.getString("Spec_");
			// Spec_ is appended after a comma only when it is not empty, e.g. "Bolt" and "M6"
			// become "Bolt,M6".
			if (!"".equals(spec)) {
				desc = String.format("%s,%s", desc, spec);
			}

			// 单位售价
			PdfPCell cell7 = new PdfPCell();
			cell7.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell7.setBorder(Rectangle.UNDEFINED);
			// %s on a double prints it with Double.toString, so a price of 12 appears as "12.0".
			cell7.setPhrase(new Paragraph(String.format("单价：%s元",
					dataSet.getDouble("ListUP_")), f8));
			PdfPCell cell8 = new PdfPCell();
			cell8.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell8.setBorder(Rectangle.UNDEFINED);
			cell8.setPaddingLeft(10);
			cell8.setPhrase(new Paragraph(String.format("单价：%s元",
					dataSet.getDouble("ListUP_")), f8));

			// 物料描述
			PdfPCell cell1 = new PdfPCell();
			// The negative top padding shifts the text upward inside the 5pt fixed height.
			cell1.setPaddingTop(-4);
			cell1.setPaddingLeft(3f);
			cell1.setFixedHeight(5f);
			cell1.setPaddingRight(6f);
			cell1.setBorder(Rectangle.UNDEFINED);
			cell1.setPhrase(new Paragraph(desc, f8));
			cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell1.setVerticalAlignment(Element.ALIGN_TOP);
			PdfPCell cell2 = new PdfPCell();
			cell2.setPaddingTop(-4);
			cell2.setFixedHeight(5f);
			cell2.setPaddingLeft(8f);
			cell2.setBorder(Rectangle.UNDEFINED);
			cell2.setPhrase(new Paragraph(desc, f8));
			cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell2.setVerticalAlignment(Element.ALIGN_TOP);

			// 条码
			BarcodeEAN codeEAN = new BarcodeEAN();
			codeEAN.setBarHeight(barHeight);
			codeEAN.setCode(dataSet.getString("OldBarcode_"));
			codeEAN.setX(0.98f);
			codeEAN.setTextAlignment(Element.ALIGN_LEFT);
			// One barcode image is built per record and shared by both barcode cells.
			Image image = codeEAN.createImageWithBarcode(cb, null, null);

			PdfPCell cell3 = new PdfPCell();
			cell3.setPaddingRight(12);
			cell3.setBorder(Rectangle.UNDEFINED);
			cell3.setImage(image);
			PdfPCell cell4 = new PdfPCell();
			cell4.setPaddingLeft(10);
			cell4.setBorder(Rectangle.UNDEFINED);
			cell4.setImage(image);

			// 空行
			PdfPCell cell5 = new PdfPCell();
			cell5.setBorder(Rectangle.UNDEFINED);
			cell5.setPhrase(new Paragraph("", f8));

			// 批量打印
			for (int i = 0; i < num; i++) {
				table.addCell(cell7);
				table.addCell(cell8);
				table.addCell(cell3);
				table.addCell(cell4);
				table.addCell(cell1);
				table.addCell(cell2);
			}
			// 单数行，补一个
			if (cycleIndex == 1) {
				table.addCell(cell7);
				table.addCell(cell5);
				table.addCell(cell3);
				table.addCell(cell5);
				table.addCell(cell1);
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
