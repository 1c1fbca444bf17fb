/*
 * Renders barcode labels as a PDF, three labels across, for every record in the base template's
 * data set. The constructor sets the page size, margins and file name, and gives the font size and
 * bar height their starting values. output reads both fields when it runs, so setters must be
 * called before it. For each record it builds three copies each of the description, barcode and
 * price cells, with different paddings per column. It adds them ReportNum_ times to one
 * three-column table, then pads any final partial row with blank cells of matching heights.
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

public class Print_PB05TM_Template extends PrintTemplate {

	/**
	 * Point size of the description and price text; 7 unless setFontSize changes it.
	 */
	private float fontSize;
	/**
	 * Height of the EAN bars; 36 unless setBarHeight changes it. The barcode cells themselves are
	 * fixed at 33pt.
	 */
	private float barHeight;

	public Print_PB05TM_Template() {
		super();
		this.setPageWidth(101);
		this.setPageHeight(25);
		this.setMarginTop(0f);
		this.setMarginBottom(0f);
		this.setMarginLeft(-10f);
		this.setMarginRight(-12f);
		this.setFileName("旧条码（3.2*2.5）");

		fontSize = 7f;
		barHeight = 36f;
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
		PdfPTable table = new PdfPTable(3);// 3列
		table.getDefaultCell().setMinimumHeight(4f);
		// These are equal relative widths, so each column takes a third of the table.
		table.setWidths(new int[] { 41, 41, 41 });

		DataSet dataSet = dataSet();
		// Read from the head, so every record prints the same label count.
		int reportNum = dataSet.head().getInt("ReportNum_"); // 总打印数
		int num = reportNum / 3;
		// Example: ReportNum_ 7 gives num 2 and cycleIndex 1, so two full rows of three plus one
		// single label make 7. ReportNum_ 8 gives cycleIndex 2 and a final row of two.
		int cycleIndex = reportNum % 3;

		dataSet.first();
		while (dataSet.fetch()) {
			String desc = dataSet.getString("Desc_");
			String spec = dataSet.getString("Spec_");
			// Spec_ is joined after a comma only when it is not empty, e.g. "Bolt" and "M6" give
			// "Bolt,M6".
			if (!"".equals(spec)) {
				desc = String.format("%s,%s", desc, spec);
			}

			// 单位售价
			PdfPCell cell7 = new PdfPCell();
			// The three price cells share the 13pt height and differ only in left padding, which
			// shifts the text differently in each column.
			cell7.setFixedHeight(13f);
			cell7.setPaddingLeft(-14f);
			cell7.setPaddingTop(-3f);
			cell7.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell7.setBorder(Rectangle.UNDEFINED);
			// %s on a double uses Double.toString, so a price of 12 prints as "12.0".
			cell7.setPhrase(new Paragraph(String.format("全国统一零售价%s元",
					dataSet.getDouble("ListUP_")), f8));
			PdfPCell cell8 = new PdfPCell();
			cell8.setFixedHeight(13f);
			cell8.setPaddingTop(-3f);
			cell8.setPaddingLeft(-2f);
			cell8.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell8.setBorder(Rectangle.UNDEFINED);
			cell8.setPhrase(new Paragraph(String.format("全国统一零售价%s元",
					dataSet.getDouble("ListUP_")), f8));
			PdfPCell cell10 = new PdfPCell();
			cell10.setFixedHeight(13f);
			cell10.setPaddingTop(-3f);
			cell10.setPaddingLeft(8f);
			cell10.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell10.setBorder(Rectangle.UNDEFINED);
			cell10.setPhrase(new Paragraph(String.format("全国统一零售价%s元",
					dataSet.getDouble("ListUP_")), f8));

			// 物料描述
			PdfPCell cell1 = new PdfPCell();
			cell1.setPaddingLeft(0f);
			// The description cells are bottom-aligned in an 18pt fixed height, so short text sits
			// just above the barcode row.
			cell1.setFixedHeight(18f);
			cell1.setPaddingRight(13f);
			cell1.setBorder(Rectangle.UNDEFINED);
			cell1.setPhrase(new Paragraph(desc, f8));
			cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell1.setVerticalAlignment(Element.ALIGN_BOTTOM);
			PdfPCell cell2 = new PdfPCell();
			cell2.setFixedHeight(18f);
			cell2.setPaddingLeft(6f);
			cell2.setPaddingRight(11f);
			cell2.setBorder(Rectangle.UNDEFINED);
			cell2.setPhrase(new Paragraph(desc, f8));
			cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell2.setVerticalAlignment(Element.ALIGN_BOTTOM);
			PdfPCell cell6 = new PdfPCell();
			cell6.setFixedHeight(18f);
			cell6.setPaddingLeft(12);
			cell6.setBorder(Rectangle.UNDEFINED);
			cell6.setPhrase(new Paragraph(desc, f8));
			cell6.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell6.setVerticalAlignment(Element.ALIGN_BOTTOM);

			// 条码
			BarcodeEAN codeEAN = new BarcodeEAN();
			codeEAN.setBarHeight(barHeight);
			codeEAN.setCode(dataSet.getString("OldBarcode_"));
			codeEAN.setX(0.98f);
			codeEAN.setTextAlignment(Element.ALIGN_LEFT);
			// One barcode image is built per record and shared by all three barcode cells.
			Image image = codeEAN.createImageWithBarcode(cb, null, null);
			PdfPCell cell3 = new PdfPCell();
			cell3.setFixedHeight(33f);
			cell3.setPaddingRight(11);
			cell3.setBorder(Rectangle.UNDEFINED);
			cell3.setImage(image);

			PdfPCell cell4 = new PdfPCell();
			cell4.setFixedHeight(33f);
			cell4.setPaddingLeft(7f);
			cell4.setPaddingRight(7f);
			cell4.setBorder(Rectangle.UNDEFINED);
			cell4.setImage(image);

			PdfPCell cell9 = new PdfPCell();
			cell9.setFixedHeight(33f);
			cell9.setPaddingLeft(13f);
			cell9.setBorder(Rectangle.UNDEFINED);
			cell9.setImage(image);

			// 空行
			PdfPCell cell5 = new PdfPCell();
			cell5.setFixedHeight(33f);
			cell5.setBorder(Rectangle.UNDEFINED);
			cell5.setPhrase(new Paragraph("", f8));
			PdfPCell cell11 = new PdfPCell();
			cell11.setFixedHeight(18f);
			cell11.setBorder(Rectangle.UNDEFINED);
			cell11.setPhrase(new Paragraph("", f8));

			PdfPCell cell12 = new PdfPCell();
			cell12.setFixedHeight(13f);
			cell12.setBorder(Rectangle.UNDEFINED);
			cell12.setPhrase(new Paragraph("", f8));

			// 批量打印
			for (int i = 0; i < num; i++) {
				table.addCell(cell1);
				table.addCell(cell2);
				table.addCell(cell6);
				table.addCell(cell3);
				table.addCell(cell4);
				table.addCell(cell9);
				table.addCell(cell7);
				table.addCell(cell8);
				table.addCell(cell10);

			}
			// 单数行，补一个
			if (cycleIndex == 1) {
				table.addCell(cell1);
				table.addCell(cell11);
				table.addCell(cell11);
				table.addCell(cell3);
				table.addCell(cell5);
				table.addCell(cell5);
				table.addCell(cell7);
				table.addCell(cell12);
				table.addCell(cell12);
			} else if (cycleIndex == 2) {
				table.addCell(cell1);
				table.addCell(cell2);
				table.addCell(cell11);
				table.addCell(cell3);
				table.addCell(cell4);
				table.addCell(cell5);
				table.addCell(cell7);
				table.addCell(cell8);
				table.addCell(cell12);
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
