/*
 * Builds a PDF sales quotation on top of AbstractTranReport, which is taken here to drive the
 * print template and to call these hooks. The constructor fixes the file name, margins and body
 * font. initColumns sets the item columns, outputTableSum adds remark, payment and terms cells
 * after the items, and outputReportFoot adds the two signature boxes. onEndPage draws the large
 * header with the logo, quote number, date and buyer and seller details on the first page only,
 * then shrinks the top margin for the pages that follow.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

import site.obvoro.common.core.AbstractTranReport;
import site.obvoro.common.core.ImageConfig;

public class TranCCReport extends AbstractTranReport {

    public TranCCReport(HttpServletResponse resp) {
        super(resp);
        super.getTemplate().setFileName("销售报价单");
        // The 275pt top margin leaves room for the header that onEndPage draws on page 1;
        // onEndPage lowers it to 20 once that header has been drawn.
        super.getTemplate().setMarginTop(275f);
        super.getTemplate().setMarginBottom(10f);
        // Changes the shared body font used by the sum and footer cells, so all of them print at
        // 11pt.
        super.getFont10().setSize(11f);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Width weights add up to 35 (2+11+8+3+4+3+4), so, for example, the description column
        // gets 11/35 of the table width.
        template.addColumn(new StringColumn("It_", "序", 2));
        template.addColumn(new StringColumn("Desc_", "品名型号", 11));
        template.addColumn(new StringColumn("Spec_", "描述", 8));
        template.addColumn(new StringColumn("Unit_", "单位", 3));
        template.addColumn(new NumberColumn("ExUP_", "单价(含13%税)", 4));
        template.addColumn(new NumberColumn("MaxNum_", "数量", 3));
        template.addColumn(new StringColumn("DeliveryTime_", "货期", 4));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        String text;
        PdfPCell cell = createDataCell();
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        // The remark and payment text come from the data set head, so a missing field shows only
        // the label.
        text = String.format("备注：%s", getTemplate().dataSet().head().getString("Remark_"));
        cell.setPhrase(new Paragraph(text, getFont10()));
        cell.setColspan(4);
        tableBody.addCell(cell);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        text = String.format("付款方式:%s", getTemplate().dataSet().head().getString("FreightWay_"));
        cell.setPhrase(new Paragraph(text, getFont10()));
        cell.setColspan(4);
        tableBody.addCell(cell);
        cell.setVerticalAlignment(Element.ALIGN_TOP);
        // Terms start at 2 because the items list below the header is headed as point 1.
        text = "\n2.本报价单为双方之高级商业机密，买卖双方在未经对方许可不得向第三方泄露。\n" + "\n3.本报价单签字盖章生效，有效期一周。\n" + "\n4.未尽事宜以双方协商为准。\n";
        cell.setColspan(7);
        cell.setRowspan(5);
        // The terms block has no border and spans the full seven columns over five rows.
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPaddingTop(3f);
        cell.setPhrase(new Paragraph(text, getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        PdfPTable table = new PdfPTable(2);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Keeps the signature row whole on one page so neither label is split from the other.
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        // The 60pt top padding leaves blank space above each label for a signature and seal.
        cell.setPaddingTop(60);
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPhrase(new Paragraph("买方签字/盖章：", getFont10()));
        table.addCell(cell);
        // The same cell is added a second time with only its text changed, so both labels share
        // the padding and borderless style.
        cell.setPhrase(new Paragraph("卖方签字/盖章：", getFont10()));
        table.addCell(cell);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font font_11 = new Font(getChineseFont(), 11, Font.NORMAL);
            Font font_11_blod = new Font(getChineseFont(), 11, Font.BOLD);
            Font font_20 = new Font(getChineseFont(), 20, Font.NORMAL);

            DataRow head = getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5);
            // The header matches the body width: page width minus the template's left and right
            // margins.
            table.setTotalWidth((document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight()));
            // Column weights 10:30:12:4. Most rows pair two colspan-2 cells, giving the left value
            // 40/56 of the width and the right value 16/56.
            table.setWidths(new int[]{10, 30, 12, 4});
            // 首页 和 后续页 分别输出页头
            if (writer.getPageNumber() == 1) {
                Image img = Image.getInstance(ImageConfig.Report_204012_Logo());
                img.scaleAbsolute(230.0f, 110.0f);
                PdfPCell cell = new PdfPCell(img);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
                // The logo spans all four columns and takes the first two rows, so the title goes
                // in the row after them.
                cell.setRowspan(2);
                cell.setColspan(4);
                cell.setPaddingRight(3);
                // A negative top padding moves the logo and, below, the title upward so the header
                // fits inside the reserved margin.
                cell.setPaddingTop(-20);
                cell.setVerticalAlignment(Element.ALIGN_TOP);
                table.addCell(cell);

                cell = new PdfPCell();
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setColspan(4);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell.setPhrase(new Paragraph("报　价　单", font_20));
                cell.setPaddingTop(-15f);
                table.addCell(cell);

                cell = new PdfPCell();
                cell.setColspan(2);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setPhrase(new Paragraph(String.format("报价单编号：%s", head.getString("TBNo_")), font_11));
                table.addCell(cell);

                cell = new PdfPCell();
                cell.setColspan(2);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPhrase(new Paragraph(String.format("签订日期：%s", head.getFastDate("TBDate_")), font_11));
                table.addCell(cell);

                cell = new PdfPCell();
                cell.setColspan(2);
                cell.setBorder(Rectangle.UNDEFINED);
                // Blank cell that keeps the place of signing in the right-hand column, level with
                // the date above it.
                cell.setPhrase(new Paragraph("", font_11));
                table.addCell(cell);

                cell = new PdfPCell();
                cell.setColspan(2);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPhrase(new Paragraph("签订地点：中国深圳", font_11));
                table.addCell(cell);

                cell = new PdfPCell();
                cell.setColspan(2);
                cell.setBorder(Rectangle.UNDEFINED);
                // From here the cells go in left/right pairs: buyer name, address and contact on
                // the left, with phone, fax and mobile on the right. The seller block follows in
                // the same layout.
                cell.setPhrase(new Paragraph(String.format("买方：%s", head.getString("Name_")), font_11_blod));
                table.addCell(cell);

                cell = new PdfPCell();
                cell.setColspan(2);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPhrase(new Paragraph(String.format("电话：%s", head.getString("Tel1_")), font_11));
                table.addCell(cell);

                cell = new PdfPCell();
                cell.setColspan(2);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPhrase(new Paragraph(String.format("地址：%s", head.getString("Address_")), font_11));
                table.addCell(cell);

                cell = new PdfPCell();
                cell.setColspan(2);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPhrase(new Paragraph(String.format("传真：%s", head.getString("Fax_")), font_11));
                table.addCell(cell);

                cell = new PdfPCell();
                cell.setColspan(2);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPhrase(new Paragraph(String.format("联系人：%s", head.getString("Contact_")), font_11));
                table.addCell(cell);

                cell = new PdfPCell();
                cell.setColspan(2);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPhrase(new Paragraph(String.format("手机：%s", head.getString("Mobile_")), font_11));
                table.addCell(cell);

                cell = new PdfPCell();
                cell.setColspan(2);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPhrase(new Paragraph(String.format("卖方：%s", "某某示例集团"), font_11_blod));
                table.addCell(cell);

                cell = new PdfPCell();
                cell.setColspan(2);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPhrase(new Paragraph("电话：010-00000000", font_11));
                table.addCell(cell);

                cell = new PdfPCell();
                cell.setColspan(2);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPhrase(new Paragraph(String.format("地址：%s", "示例市示例区示例路1号"), font_11));
                table.addCell(cell);

                cell = new PdfPCell();
                cell.setColspan(2);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPhrase(new Paragraph("传真：010-00000000", font_11));
                table.addCell(cell);

                cell = new PdfPCell();
                cell.setColspan(2);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPhrase(new Paragraph(String.format("联系人：%s", head.getString("AppUser_")), font_11));
                table.addCell(cell);

                cell = new PdfPCell();
                cell.setColspan(2);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPhrase(new Paragraph(String.format("手机：%s", head.getString("UserMobile_")), font_11));
                table.addCell(cell);

                cell = new PdfPCell();
                cell.setColspan(4);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPhrase(new Paragraph("经买卖双方确认根据下列款项订立本报价单：", font_11));
                table.addCell(cell);

                cell = new PdfPCell();
                cell.setColspan(4);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setPhrase(new Paragraph("1.采购清单", font_11));
                table.addCell(cell);

                // Draws the rows straight onto the page content at 20pt below the top edge. The
                // end index 20 is larger than the number of rows built above, so every header row
                // is written.
                table.writeSelectedRows(0, 20, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
            } else {
                table.writeSelectedRows(0, 5, getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 7, writer.getDirectContent());
            }
            // New margins take effect from the next page, so pages after the first start near the
            // top instead of below a 275pt header.
            document.setMargins(36f, 36f, 20f, 10);
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }
}
