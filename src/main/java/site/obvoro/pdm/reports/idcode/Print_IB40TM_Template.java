/*
 * Builds a two-column PDF sheet of barcode labels without a price. Each record yields ReportNum_
 * labels, each a description row above an EAN barcode row, and each pair of labels is followed by
 * a full-width spacer row. output reads ReportNum_ once from the head and pairs labels across the
 * columns of one PdfPTable. An odd last label is completed with blank cells. fontSize and
 * barHeight are read only inside output.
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
 * 杆条码 双列 打印模板
 */
public class Print_IB40TM_Template extends PrintTemplate {
	/**
	 * Point size for the description font f8, 9 by default.
	 */
	private float fontSize;
	/**
	 * Bar height handed to BarcodeEAN, 28 by default.
	 */
	private float barHeight;

	public Print_IB40TM_Template() {
		setPageWidth(94);
		setPageHeight(35);
		setMarginTop(10.0f);
		setMarginBottom(0.0f);
		setMarginLeft(-10.0f);
		setMarginRight(-12.0f);
		setFileName("杆条码(无单价)");
		fontSize = 9;
		barHeight = 28;
	}

	@Override
	public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
		PdfContentByte cb = writer.getDirectContent();
		BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
		Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);
		// 创建一个列数为2的表格
		PdfPTable table = new PdfPTable(2);
		// 设置表格高度
		table.getDefaultCell().setMinimumHeight(8);
		// 设置表格列宽比例
		table.setWidths(new int[] { 41, 41});
		DataSet dataSet = this.dataSet();
		int reportNum = dataSet.head().getInt("ReportNum_");
		// For example, ReportNum_ 3 gives num 1 and cycleIndex 1: one pair, then a lone left
		// label, three per record. Zero prints nothing.
		int num = reportNum / 2;// 循环次数
		int cycleIndex = reportNum % 2;// 最后一行布局控制
		dataSet.first();
		while (dataSet.fetch()) {
			String desc = dataSet.getString("Desc_");
			String spec = dataSet.getString("Spec_");
			if (!"".equals(spec)) {
				desc = String.format("%s,%s", desc, spec);
			}
			// 货名规格
			PdfPCell cell1 = new PdfPCell();
			// The left and right description cells use different paddings (left 3 and right 6,
			// against left 9) to offset the text in each column. Only the left cell has a fixed
			// height.
			cell1.setPaddingLeft(3);
			cell1.setFixedHeight(32);
			cell1.setPaddingRight(6);
			cell1.setBorder(-1);
			cell1.setPhrase(new Paragraph(desc, f8));
			cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell1.setVerticalAlignment(Element.ALIGN_BOTTOM);

			PdfPCell cell2 = new PdfPCell();
			cell2.setPaddingLeft(9);
			cell2.setBorder(-1);
			cell2.setPhrase(new Paragraph(desc, f8));
			cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell2.setVerticalAlignment(Element.ALIGN_BOTTOM);

			// 条形码
			BarcodeEAN codeEAN = new BarcodeEAN();
			codeEAN.setBarHeight(barHeight);// 设置条码高度
			codeEAN.setCode(dataSet.getString("Code_")); // 条码编号
			codeEAN.setX(0.98f);// 设置线宽
			codeEAN.setTextAlignment(Element.ALIGN_LEFT);
			// One barcode image per record is shared by cell3 and cell4.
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

			// 空格
			PdfPCell cell5 = new PdfPCell();
			cell5.setBorder(-1);
			cell5.setPhrase(new Paragraph("", f8));

			// 空格
			PdfPCell cell6 = new PdfPCell();
			// Spanning both columns lets this spacer fill a whole row alone, so it is added once
			// per pass rather than per column. Its fixed height of 10 sets the gap after each
			// pair.
			cell6.setColspan(2); // 合并两列
			cell6.setBorder(-1);
			cell6.setPhrase(new Paragraph("", f8));
			cell6.setFixedHeight(10);
			// 循环插入数据
			for (int i = 0; i < num; i++) {
				table.addCell(cell1);
				table.addCell(cell2);

				table.addCell(cell3);
				table.addCell(cell4);
				table.addCell(cell6);
			}

			// For an odd count, cell5 blanks the right column of the description and barcode rows.
			// The spacer still closes the lone label, as iText lays out only complete rows.
			if (cycleIndex == 1) {
				table.addCell(cell1);
				table.addCell(cell5);

				table.addCell(cell3);
				table.addCell(cell5);

				table.addCell(cell6);
			}
		}

		document.add(table);
	}

	public float getBarHeight() {
		return barHeight;
	}

	/**
	 * Applies from the next output call.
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
