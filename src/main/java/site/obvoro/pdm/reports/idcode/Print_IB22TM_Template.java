/*
 * Builds a two-column PDF sheet of price labels. Each data record yields ReportNum_ copies of a
 * label with three rows: description, EAN barcode image, and a retail-price line. output reads
 * ReportNum_ once from the head. For each record it builds the cells and appends them to one
 * PdfPTable in row order, pairing labels across the two columns. An odd last label is padded with
 * blank cells. fontSize and barHeight are read only inside output, so the setters must run before
 * it.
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
 * 零售价条码打印模板 双列
 */
public class Print_IB22TM_Template extends PrintTemplate {
	/**
	 * Point size for the description font f9, 9 by default; the price line uses its own fixed size
	 * of 12.
	 */
	private float fontSize;
	/**
	 * Bar height passed to BarcodeEAN for every label in the sheet.
	 */
	private float barHeight;

	public Print_IB22TM_Template() {
		setPageWidth(94);
		setPageHeight(35);
		setMarginTop(0.0f);
		setMarginBottom(0.0f);
		setMarginLeft(-10.0f);
		setMarginRight(-12.0f);
		setFileName("杆条码");
		fontSize = 9;
		barHeight = 31;
	}

	@Override
	public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
		PdfContentByte cb = writer.getDirectContent();
		// STSong-Light with UniGB-UCS2-H is iText's built-in Chinese font, needed for the Chinese
		// price text; NOT_EMBEDDED leaves the glyphs out of the file.
		BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
		Font f9 = new Font(bfChinese, fontSize, Font.NORMAL);
		Font f12 = new Font(bfChinese, 12, Font.NORMAL);
		// 创建一个列数为2的表格
		PdfPTable table = new PdfPTable(2);
		// 设置表格高度
		table.getDefaultCell().setMinimumHeight(8);
		// 设置表格列宽比例
		table.setWidths(new int[] { 41, 41});
		DataSet dataSet = this.dataSet();
		// ReportNum_ comes from the head, so every record prints the same number of labels. For
		// example, 5 gives num 2 and cycleIndex 1: two full pairs plus one lone label, five in
		// all. Zero or a negative count prints nothing for the record.
		int reportNum = dataSet.head().getInt("ReportNum_");
		int num = reportNum / 2;// 循环次数
		int cycleIndex = reportNum % 2;// 最后一行布局控制
		dataSet.first();
		while (dataSet.fetch()) {
			String desc = dataSet.getString("Desc_");
			String spec = dataSet.getString("Spec_");
			if (!"".equals(spec)) {
				// A non-empty Spec_ is appended after a comma, so Desc_ "Pen" with Spec_ "0.5mm"
				// becomes "Pen,0.5mm".
				desc = String.format("%s,%s", desc, spec);
			}
			// 货名规格
			PdfPCell cell1 = new PdfPCell();
			cell1.setFixedHeight(33);
			cell1.setPaddingRight(6);
			cell1.setBorder(-1);
			cell1.setPhrase(new Paragraph(desc, f9));
			cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell1.setVerticalAlignment(Element.ALIGN_BOTTOM);

			PdfPCell cell2 = new PdfPCell();
			cell2.setFixedHeight(33);
			cell2.setPaddingLeft(7);
			cell2.setBorder(-1);
			cell2.setPhrase(new Paragraph(desc, f9));
			cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell2.setVerticalAlignment(Element.ALIGN_BOTTOM);

			// 条形码
			BarcodeEAN codeEAN = new BarcodeEAN();
			codeEAN.setBarHeight(barHeight);// 设置条码高度
			codeEAN.setCode(dataSet.getString("Code_")); // 条码编号
			codeEAN.setX(0.98f);// 设置线宽
			codeEAN.setTextAlignment(Element.ALIGN_LEFT);
			// One image is built per record and shared by the left and right barcode cells; the
			// null colour arguments leave colours to iText's defaults.
			Image image = codeEAN.createImageWithBarcode(cb, null, null);

			// 条码图像
			PdfPCell cell3 = new PdfPCell();
			cell3.setPaddingRight(12);
			cell3.setBorder(-1);
			cell3.setImage(image);

			PdfPCell cell4 = new PdfPCell();
			cell4.setPaddingLeft(10);
			cell4.setBorder(-1);
			cell4.setImage(image);

			// 全国统一零售价（单独一行显示）
			PdfPCell cell6 = new PdfPCell();
			cell6.setPaddingTop(-3);
			cell6.setPaddingLeft(-3);
			cell6.setBorder(-1);
			// %s formats the double through its Java string form, so ListUP_ 12.5 prints as 12.5
			// and 12 prints as 12.0.
			cell6.setPhrase(new Paragraph(String.format("全国统一零售价%s元", dataSet.getDouble("ListUP_")), f12));
			cell6.setHorizontalAlignment(Element.ALIGN_LEFT);

			PdfPCell cell7 = new PdfPCell();
			cell7.setPaddingTop(-3);
			cell7.setPaddingLeft(6);
			cell7.setBorder(-1);
			cell7.setPhrase(new Paragraph(String.format("全国统一零售价%s元", dataSet.getDouble("ListUP_")), f12));
			cell7.setHorizontalAlignment(Element.ALIGN_LEFT);

			// 空格
			PdfPCell cell5 = new PdfPCell();
			cell5.setBorder(-1);
			cell5.setPhrase(new Paragraph("", f9));
			// 循环插入数据
			for (int i = 0; i < num; i++) {
				table.addCell(cell1);
				table.addCell(cell2);

				table.addCell(cell3);
				table.addCell(cell4);

				table.addCell(cell6);
				table.addCell(cell7);
			}

			// An odd count puts the last label in the left column, and cell5 fills the right cell
			// of each of its three rows, since iText lays out only complete table rows.
			if (cycleIndex == 1) {
				table.addCell(cell1);
				table.addCell(cell5);

				table.addCell(cell3);
				table.addCell(cell5);

				table.addCell(cell6);
				table.addCell(cell5);
			}
		}

		document.add(table);
	}

	public float getBarHeight() {
		return barHeight;
	}

	/**
	 * The new height is used from the next output call, where the barcode is built.
	 */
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
