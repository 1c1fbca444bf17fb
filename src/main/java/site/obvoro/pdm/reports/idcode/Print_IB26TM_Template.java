/*
 * Builds a three-column PDF sheet of product barcode labels. Each data record yields ReportNum_
 * copies of a label made of a price row, an EAN barcode row and a description row. output reads
 * ReportNum_ once from the head. For each record it builds one set of cells per column position
 * and appends them to one PdfPTable, three labels across. A remainder of one or two labels is
 * finished with blank cells sized like the real ones. fontSize and barHeight are read only inside
 * output, so they must be set before it runs.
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
 * 商品条码3.2*1.9 三列
 */
public class Print_IB26TM_Template extends PrintTemplate {
	/**
	 * Point size of every text line, price included, through the single font f8; 7 by default.
	 */
	private float fontSize;
	/**
	 * Bar height passed to BarcodeEAN when each record's barcode image is built.
	 */
	private float barHeight;

	public Print_IB26TM_Template() {
		setPageWidth(101);
		setPageHeight(19);
		setMarginTop(0.0f);
		setMarginBottom(0.0f);
		setMarginLeft(-18.0f);
		setMarginRight(-18.0f);
		setFileName("商品条码(3.2*1.9)");
		fontSize = 7;
		barHeight = 23;
	}

	@Override
	public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
		PdfContentByte cb = writer.getDirectContent();
		BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
		Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);
		// 创建一个列数为3的表格
		PdfPTable table = new PdfPTable(3);
		// 设置表格高度
		table.getDefaultCell().setMinimumHeight(4);
		// 设置表格列宽比例
		table.setWidths(new int[] { 41, 41, 41 });
		DataSet dataSet = this.dataSet();
		// For example, ReportNum_ 7 gives num 2 and cycleIndex 1, so two full groups of three plus
		// one lone label. A value of 8 gives cycleIndex 2, a last group with two labels. Zero or a
		// negative count prints nothing for the record.
		int reportNum = dataSet.head().getInt("ReportNum_");
		int num = reportNum / 3;// 循环次数
		int cycleIndex = reportNum % 3;// 最后一行布局控制
		dataSet.first();
		while (dataSet.fetch()) {
			String desc = dataSet.getString("Desc_");
			String spec = dataSet.getString("Spec_");
			if (!"".equals(spec)) {
				// A non-empty Spec_ follows the description after a comma, so "Cup" and "350ml"
				// give "Cup,350ml".
				desc = String.format("%s,%s", desc, spec);
			}
			// cell7, cell8 and cell10 carry the same price text and differ only in left padding:
			// none set, then 6, then 12. This shifts the text further right in the middle and
			// right columns. The description and barcode cells follow the same left, middle, right
			// pattern.
			PdfPCell cell7 = new PdfPCell();
			cell7.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell7.setBorder(-1);
			cell7.setPhrase(new Paragraph(String.format("统一价：%s元", dataSet.getDouble("ListUP_")), f8));

			PdfPCell cell8 = new PdfPCell();
			cell8.setPaddingLeft(6);
			cell8.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell8.setBorder(-1);
			cell8.setPhrase(new Paragraph(String.format("统一价：%s元", dataSet.getDouble("ListUP_")), f8));

			PdfPCell cell10 = new PdfPCell();
			cell10.setPaddingLeft(12);
			cell10.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell10.setBorder(-1);
			cell10.setPhrase(new Paragraph(String.format("统一价：%s元", dataSet.getDouble("ListUP_")), f8));

			// 货商名和规格
			PdfPCell cell1 = new PdfPCell();
			// The negative top padding pulls the description text up inside its fixed 16-high
			// cell.
			cell1.setPaddingTop(-2);
			cell1.setFixedHeight(16);
			cell1.setPaddingRight(12);
			cell1.setBorder(-1);
			cell1.setPhrase(new Paragraph(desc, f8));
			cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell1.setVerticalAlignment(Element.ALIGN_TOP);

			PdfPCell cell2 = new PdfPCell();
			cell2.setPaddingTop(-2);
			cell2.setFixedHeight(14);
			cell2.setPaddingLeft(6);
			cell2.setPaddingRight(7);
			cell2.setBorder(-1);
			cell2.setPhrase(new Paragraph(desc, f8));
			cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell2.setVerticalAlignment(Element.ALIGN_TOP);

			PdfPCell cell6 = new PdfPCell();
			cell6.setPaddingTop(-2);
			cell6.setFixedHeight(16);
			cell6.setPaddingLeft(12);
			cell6.setBorder(-1);
			cell6.setPhrase(new Paragraph(desc, f8));
			cell6.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell6.setVerticalAlignment(Element.ALIGN_TOP);

			// 条形码
			BarcodeEAN codeEAN = new BarcodeEAN();
			codeEAN.setBarHeight(barHeight);// 设置条码高度
			codeEAN.setCode(dataSet.getString("Code_")); // 条码编号
			codeEAN.setX(0.98f);// 设置线宽
			codeEAN.setTextAlignment(Element.ALIGN_LEFT);
			// One image per record is shared by all three barcode cells.
			Image image = codeEAN.createImageWithBarcode(cb, null, null);

			// 条码图像
			PdfPCell cell3 = new PdfPCell();
			cell3.setFixedHeight(25);
			cell3.setPaddingRight(0);
			cell3.setBorder(-1);
			cell3.setImage(image);

			PdfPCell cell4 = new PdfPCell();
			cell4.setFixedHeight(25);
			cell4.setPaddingLeft(7);
			cell4.setPaddingRight(7);
			cell4.setBorder(-1);
			cell4.setImage(image);

			PdfPCell cell9 = new PdfPCell();
			cell9.setFixedHeight(25);
			cell9.setPaddingLeft(13);
			cell9.setBorder(-1);
			cell9.setImage(image);

			// 空格
			PdfPCell cell5 = new PdfPCell();
			cell5.setFixedHeight(25);
			cell5.setBorder(-1);
			cell5.setPhrase(new Paragraph("", f8));

			PdfPCell cell11 = new PdfPCell();
			cell11.setPaddingTop(-2);
			cell11.setFixedHeight(16);
			cell11.setBorder(-1);
			cell11.setPhrase(new Paragraph("", f8));

			PdfPCell cell12 = new PdfPCell();
			cell12.setBorder(-1);
			cell12.setPhrase(new Paragraph("", f8));
			// 循环插入数据
			for (int i = 0; i < num; i++) {
				// 市场价
				table.addCell(cell7);
				table.addCell(cell8);
				table.addCell(cell10);
				// 条码图像
				table.addCell(cell3);
				table.addCell(cell4);
				table.addCell(cell9);
				// 商品名和规格
				table.addCell(cell1);
				table.addCell(cell2);
				table.addCell(cell6);
			}

			// A remainder of 1 fills the left column and blanks the other two. A remainder of 2
			// fills left and middle and blanks the right. Every row still gets three cells,
			// because iText lays out only complete rows.
			if (cycleIndex == 1) {
				// 市场价
				table.addCell(cell7);
				table.addCell(cell12);
				table.addCell(cell12);
				// 条码图像
				table.addCell(cell3);
				table.addCell(cell5);
				table.addCell(cell5);
				// 商品名和规格
				table.addCell(cell1);
				table.addCell(cell11);
				table.addCell(cell11);
			} else if (cycleIndex == 2) {
				// 市场价
				table.addCell(cell7);
				table.addCell(cell8);
				table.addCell(cell12);
				// 条码图像
				table.addCell(cell3);
				table.addCell(cell4);
				table.addCell(cell5);
				// 商品名和规格
				table.addCell(cell1);
				table.addCell(cell2);
				table.addCell(cell11);
			}
		}

		// 添加到文档里面
		document.add(table);
	}

	public float getBarHeight() {
		return barHeight;
	}

	/**
	 * The new height takes effect on the next output call.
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
