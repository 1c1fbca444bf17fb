/*
 * Builds a bill-of-materials PDF on top of AbstractTranReport, printing a material table followed
 * by a process table. initColumns unpacks the template's data into two datasets, swaps the first
 * into the template, and sets up columns either through registered plugins or a default layout.
 * outputBody lets the base class render the material rows and then adds the process table.
 * outputTableSum adds a heading row for the process list, outputReportFoot builds the footer, and
 * onEndPage draws the page header. initColumns fills the datasets and ProcColumns that the later
 * methods read, so it has to run first for the process table to appear.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.obvoro.common.MyConfig;
import site.obvoro.common.core.AbstractTranReport;

// BOM清单 pdf打印
@LastModified(name = "张三", date = "2023-12-01")
public class TranBOMReport extends AbstractTranReport {
    /**
     * Used only to record failures when loading the part image in the footer.
     */
    private static final Logger log = LoggerFactory.getLogger(TranBOMReport.class);
    /**
     * ProcDataout1 holds the material rows parsed from the first record's Out1 JSON, and
     * ProcDataout2 holds the process rows from the second record's Out2; both stay empty until
     * initColumns runs.
     */
    private final DataSet ProcDataout1, ProcDataout2;
    /**
     * Columns of the process table. If it stays empty, outputBody skips the process table and
     * outputTableSum skips its heading row.
     */
    private final List<Column> ProcColumns;
    /**
     * Used to look up plugins in initColumns and onEndPage.
     */
    private final IHandle handle;

    public TranBOMReport(IHandle handle, HttpServletResponse response) {
        super(response);
        // 设置主标题
        this.getTemplate().setFileName("BOM清单");

        // The top margin is 138 for one specific corp number and 170 otherwise, and it reserves
        // room for the header that onEndPage draws in absolute position.
        this.getTemplate().setMarginTop("222023".equals(handle.getCorpNo())
                ? 138 : 170);
        this.getTemplate().setMarginBottom(10);
        this.handle = handle;
        // Created empty here and filled by initColumns.
        this.ProcDataout1 = new DataSet();
        this.ProcDataout2 = new DataSet();
        this.ProcColumns = new ArrayList<>();
    }

    // 输出表头列
    public void initColumns(PrintTemplate printTemplate) {
        // 转换主数据
        ProcDataout1.setJson(printTemplate.dataSet().records().get(0).getString("Out1"));
        // The template's head fields are copied into the new material dataset so that code reading
        // the template's head after the swap below still finds them. Both record lookups assume
        // the template dataset has at least two records.
        ProcDataout1.head().copyValues(printTemplate.dataSet().head());

        // 转换子数据
        ProcDataout2.setJson(printTemplate.dataSet().records().get(1).getString("Out2"));

        // From here on, the base rendering, the CorpNo_ check below and onEndPage all read
        // ProcDataout1 through the template.
        printTemplate.setDataSet(ProcDataout1);

        // 输出表头
        List<TranBOMReport_initColumnsImpl> plugins
                = PluginsFactory.getPluginsList(handle, TranBOMReport_initColumnsImpl.class);
        // Each plugin gets the template and ProcColumns so it can add its own columns. If any
        // plugin exists, the whole default layout below is skipped, so a plugin that adds no
        // process columns also suppresses the process table.
        plugins.forEach(impl -> impl.customer_initColumns(printTemplate, ProcColumns));
        if (plugins.isEmpty()) {
            // Default material layout: eight columns, or nine when the extra axle column applies.
            printTemplate.addColumn(new StringColumn("It_", "序", 2));
            printTemplate.addColumn(new StringColumn("PartCode_", "商品编号", 6));
            printTemplate.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, "品名规格", 8)
                    .setAlign("center"));
            printTemplate.addColumn(new NumberColumn("BaseNum_", "底数", 3));
            printTemplate.addColumn(new NumberColumn("AssNum_", "组成用量", 4));
            printTemplate.addColumn(new NumberColumn("LoseRate_", "损耗率", 3));
            printTemplate.addColumn(new NumberColumn("FixedLoss_", "固定损耗", 4));
            // The CorpNo_ value comes from the head copied into ProcDataout1 above.
            if ("224023".equals(printTemplate.dataSet().head().getString("CorpNo_")))
                printTemplate.addColumn(new NumberColumn("AxleNum_", "轴数", 4));
            printTemplate.addColumn(new StringColumn("Remark_", "备注", 5));

            // Default process layout, rendered later by outputBody from ProcDataout2.
            ProcColumns.add(new StringColumn("It_", "序", 2));
            ProcColumns.add(new StringColumn("ProcName_", "制程名称", 6));
            ProcColumns.add(new NumberColumn("ProcUP_", "加工单价", 6));
            ProcColumns.add(new NumberColumn("MakeUP_", "制费单价", 8));
            ProcColumns.add(new StringColumn("Remark_", "备注", 15));
        }
    }

    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        // The base class renders the material table first; an empty paragraph with leading 18 then
        // separates it from the process table.
        super.outputBody(document, dataSet);

        // 输出换行
        document.add(new Paragraph(18, "", getFont10()));
        // With no process columns defined, the process table is left out.
        if (!ProcColumns.isEmpty()) {
            document.add(this.createBodyTable(ProcColumns, ProcDataout2));
        }
    }

    // 输出合计行
    public void outputTableSum(PdfPTable tableBody) {
        // Without process columns there is no process list to introduce, so no heading row is
        // added.
        if (ProcColumns.isEmpty())
            return;

        // One cell object is reused throughout; addCell stores a copy, so changing the phrase or
        // colspan afterwards does not alter cells already added.
        PdfPCell cell = super.createDataCell();
        cell.setBorder(-1);
        cell.setPhrase(new Paragraph("制程清单：", getFont10()));
        cell.setMinimumHeight(15);
        cell.setColspan(8);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableBody.addCell(cell);

        // After the label cell spanning 8 columns, six blank single-column cells are added using
        // the same styling.
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    // 输出表尾
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Three-column footer: the remark spans the first row, the reviewer, printer and print
        // time share the second, and an optional part image spans the third.
        PdfPTable tableFoot = new PdfPTable(3);
        tableFoot.setWidthPercentage(100);
        tableFoot.setHorizontalAlignment(Element.ALIGN_LEFT);
        // Asks iText to keep the footer on one page rather than splitting it.
        tableFoot.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        DataRow head = dataSet.head();
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), getFont10()));
        cell.setPaddingTop(10);
        cell.setColspan(3);
        tableFoot.addCell(cell);

        // The reused cell keeps the alignment set earlier, so the reviewer cell keeps the
        // alignment from the remark row. The next two cells switch to centre and then right.
        cell.setPhrase(new Paragraph("审核：", getFont10()));
        cell.setColspan(1);
        tableFoot.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("打印人员：%s", head.getString("PrintUser")), getFont10()));
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        tableFoot.addCell(cell);
        cell.setPhrase(new Paragraph(String.format("打印时间：%s", head.getFastDate("PrintDate")), getFont10()));
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        tableFoot.addCell(cell);

        String partImgUrl = head.getString("PartImgUrl_");
        // The image row is added only when a URL is present. A load failure is logged and the
        // footer is returned without the image, so the report is still produced.
        if (!Utils.isEmpty(partImgUrl)) {
            try {
                Image image = Image.getInstance(partImgUrl);
                // The image is forced to 200 by 198 whatever its aspect ratio.
                image.scaleAbsolute(200, 198);
                // Passing false keeps the scaled size instead of fitting the image to the cell.
                cell = new PdfPCell(image, false);
                cell.setHorizontalAlignment(Element.ALIGN_TOP);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setBorder(-1);
                cell.setColspan(3);
                cell.setPaddingTop(10);
                tableFoot.addCell(cell);
            } catch (BadElementException | IOException e) {
                log.error("{} -> error {}", partImgUrl, e.getMessage(), e);
            }
        }
        return tableFoot;
    }

    public void onEndPage(PdfWriter writer, Document document) {
        // At most one plugin is taken. If present, it draws the entire header in place of the
        // default below.
        Optional<TranBOMReport_onEndPageImpl> pluginsOne = PluginsFactory.getPluginsOne(handle, TranBOMReport_onEndPageImpl.class);
        try {
            if (pluginsOne.isPresent()) {
                pluginsOne.get().customer_onEndPage(this, writer, document);
            } else {
                Font f10 = new Font(getChineseFont(), 10, 0);
                Font f8 = new Font(getChineseFont(), 8, 0);
                Font f18 = new Font(getChineseFont(), 16, 0);

                // Reads the template's current dataset head, which is ProcDataout1's head after
                // initColumns.
                DataRow head = this.getTemplate().dataSet().head();
                PdfPTable table = new PdfPTable(5);
                table.getDefaultCell().setMinimumHeight(12);
                // 总宽为页面宽度减去左右两边边界
                float tableWidth = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft() - this.getTemplate().getMarginRight();
                table.setTotalWidth(tableWidth);
                // Relative widths summing to 46. On a 555-wide table, the first column gets 555 ×
                // 5 / 46 ≈ 60.3.
                table.setWidths(new int[]{5, 10, 15, 14, 2});

                PdfPCell cell1 = new PdfPCell();
                cell1.setBorder(-1);
                // The top row is right-aligned across all five columns and shows the product's PDF
                // system name followed by a fixed contact string.
                cell1.setPhrase(new Paragraph(MyConfig.product().pdfSysName() + " 0755-12345678", f8));
                cell1.setMinimumHeight(18);
                cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell1.setColspan(5);
                table.addCell(cell1);

                PdfPCell cell2 = new PdfPCell();
                cell2.setBorder(-1);
                cell2.setHorizontalAlignment(Element.ALIGN_TOP);
                cell2.setColspan(3);
                // The title spans three columns and two rows, so the next cells fill the remaining
                // columns beside it.
                cell2.setRowspan(2);
                cell2.setMinimumHeight(25);
                cell2.setPhrase(new Paragraph(head.getString("CorpName") + this.getTemplate().getFileName(), f18));
                cell2.setNoWrap(true);
                table.addCell(cell2);

                PdfPCell cell4 = new PdfPCell();
                cell4.setBorder(-1);
                cell4.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell4.setColspan(1);
                cell4.setPadding(1);
                cell4.setMinimumHeight(15);
                table.addCell(cell4);

                // Wraps the template returned by the base class's getTotalPage as an image cell
                // inside the header.
                PdfPCell cell5 = new PdfPCell(Image.getInstance(super.getTotalPage()));
                cell5.setMinimumHeight(15);
                cell5.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell5.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell5.setBorder(-1);
                cell5.setColspan(1);
                cell5.setPadding(1);
                table.addCell(cell5);

                PdfPCell cell6 = new PdfPCell();
                cell6.setBorder(-1);
                cell6.setHorizontalAlignment(Element.ALIGN_RIGHT);
                cell6.setColspan(3);
                cell6.setPhrase(new Paragraph("", getFont10()));
                table.addCell(cell6);

                PdfPCell cell7 = new PdfPCell();
                cell7.setBorder(-1);
                cell7.setColspan(2);
                cell7.setMinimumHeight(15);
                cell7.setPadding(1);
                cell7.setPhrase(new Paragraph(String.format("适用对象：%s", head.getString("CusName_")), f10));
                table.addCell(cell7);

                PdfPCell cell8 = new PdfPCell();
                cell8.setBorder(-1);
                cell8.setColspan(1);
                cell8.setPadding(1);
                cell8.setPhrase(new Paragraph(String.format("单据日期：%s", head.getFastDate("TBDate_")), f10));
                table.addCell(cell8);

                PdfPCell cell9 = new PdfPCell();
                cell9.setBorder(-1);
                cell9.setColspan(2);
                cell9.setPadding(1);
                cell9.setPhrase(new Paragraph(String.format("单号：%s", head.getString("TBNo_")), f10));
                table.addCell(cell9);

                PdfPCell cell10 = new PdfPCell();
                cell10.setBorder(-1);
                cell10.setColspan(2);
                cell10.setPadding(1);
                cell10.setMinimumHeight(15);
                cell10.setPhrase(new Paragraph(String.format("管理编号：%s", head.getString("ManageNo_")), f10));
                table.addCell(cell10);

                PdfPCell cell11 = new PdfPCell();
                cell11.setBorder(-1);
                cell11.setColspan(3);
                cell11.setPadding(1);
                cell11.setPhrase(new Paragraph(String.format("版本编号：%s", head.getString("Ver_")), f10));
                table.addCell(cell11);

                PdfPCell cell12 = new PdfPCell();
                cell12.setBorder(-1);
                cell12.setColspan(5);
                cell12.setPadding(1);
                cell12.setMinimumHeight(15);
                cell12.setPhrase(new Paragraph(String.format("备注：%s", head.getString("Remark_")), f10));
                table.addCell(cell12);

                PdfPCell cell13 = new PdfPCell();
                cell13.setBorder(-1);
                cell13.setColspan(1);
                cell13.setPadding(1);
                cell13.setPhrase(new Paragraph("适用产品：", getFont10()));
                table.addCell(cell13);

                PdfPCell cell14 = new PdfPCell();
                cell14.setBorder(-1);
                cell14.setColspan(4);
                cell14.setPadding(1);
                cell14.setFixedHeight(45);
                // The fixed height of 45 gives the product code room for several lines without the
                // header growing.
                cell14.setPhrase(new Paragraph(head.getString("PartCode_"), f10));
                table.addCell(cell14);

                PdfPCell cell15 = new PdfPCell();
                cell15.setColspan(5);
                cell15.setPadding(1);
                cell15.setBorder(-1);
                cell15.setPhrase(new Paragraph("用料清单：", getFont10()));
                table.addCell(cell15);

                // Writes rows 0 through 8 (the end index 9 is exclusive) straight onto the page's
                // direct content. The table's left edge is at the left margin and its top is 20
                // below the page top, outside the normal document flow that the top margin keeps
                // clear.
                table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20, writer.getDirectContent());
            }
        } catch (Exception e) {
            // Any failure, including one thrown by a plugin, is rethrown as iText's unchecked
            // ExceptionConverter, because this method declares no checked exceptions.
            throw new ExceptionConverter(e);
        }
    }

    /**
     * Plugin hook for initColumns. An implementation adds material columns to the template and
     * process columns to the given list, replacing the default layout.
     */
    public interface TranBOMReport_initColumnsImpl extends PluginsImpl {
        void customer_initColumns(PrintTemplate printTemplate, List<Column> ProcColumns);
    }

    /**
     * Plugin hook for onEndPage. It receives this report so it can use the report's template,
     * fonts and margins while drawing its own header.
     */
    public interface TranBOMReport_onEndPageImpl extends PluginsImpl {
        void customer_onEndPage(AbstractTranReport self, PdfWriter writer, Document document) throws Exception;
    }
}
