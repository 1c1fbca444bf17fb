/*
 * Serves the web pages for keeping product period targets for one year. The pages let a user list
 * and search targets, edit them inline and save them, approve or unapprove them, delete them, add
 * products in two steps, import them from Excel, and view completion statistics that are
 * recalculated asynchronously and can be exported. Per-user MemoryBuffers link the requests: the
 * list page's search form is bound to the buffer named after the form, and the save, delete,
 * approve and append actions read Year_ from that buffer. Each action that redirects writes a msg
 * value into a buffer, and the target page shows that msg once and then clears it.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

// 商品期间目标
@Webform(module = "TOrd", name = "商品期间目标维护", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmPartPeriodTarget extends CustomForm {

    // 默认进入页面
    public IPage execute() {
        // Builds the main list. The toolbar, the footer buttons and the search form come first,
        // then the service query runs, then the grid and the toolbar links are added on a
        // successful query.
        UICustomPage jspPage = new UICustomPage(this);
        // 头部
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 左侧提示语
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("商品期间目标维护");
        section.addLine("分别设置正常销售与呆滞商品的目标");
        // 页脚
        UIFooter footer = jspPage.getFooter();
        // Links the footer's select-all to the checkboxes named checkBoxName. Every grid row
        // renders a checkbox with that name, and delete and updateFnl read that parameter back.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("新增商品", "FrmPartPeriodTarget.appendStep1");
        footer.addButton("保存", "javascript:updateData('FrmPartPeriodTarget.save')");
        // The approve and unapprove buttons post the same form to updateFnl. They differ only in
        // the second argument: 1 for approve and 0 for unapprove, which matches how updateFnl
        // treats its opera parameter.
        footer.addButton("审核", "javascript:submitForm('form2', '1', 'FrmPartPeriodTarget.updateFnl')");
        footer.addButton("反审核", "javascript:submitForm('form2', '0', 'FrmPartPeriodTarget.updateFnl')");
        footer.addButton("删除", "javascript:submitForm('form2', '1', 'FrmPartPeriodTarget.delete');");
        // 内容
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPeriodTarget")) {
            // 加载js文件
            jspPage.addScriptFile("js/base/product/FrmPartDayTarget.js");
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });
            // 查询标题区
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmPartPeriodTarget").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // Phones start with the sales-status block hidden, while other clients use the
            // select-display mode. The template id gets a _pc suffix on non-phone clients, so the
            // two kinds of client use different template ids.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString("商品搜索", "SearchText_").autofocus(true), "MaxRecord_"));
            // These defaults are set before loadConfig and readAll, so those later steps act on a
            // row that already holds a 500-row limit and the current year.
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(style.getString("查询年份", "Year_"));
            search.dataRow().setValue("Year_", new Datetime().format("yyyy"));
            search.addBlock(style.getString("商品品牌", "Brand_").dialog(DialogConfig.showBrandDialog()).readonly(true)
                    .placeholder("请点击获取品牌"));
            search.addBlock(style.getString("商品类别", "partClass").dialog(DialogConfig.showProductClassDialog())
                    .readonly(true).placeholder("请点击选择商品类别"));
            search.addBlock(
                    style.getString("销售状态", "Status_").toMap("", "所有商品").toMap("0", "呆滞").toMap("1", "新品"))
                    .display(display);
            search.addBlock(style.getString("审核状态", "Final_").toMap("0", "未审核").toMap("1", "已审核"));
            // With Final_ preset to 0, the list opens on unapproved targets unless the request
            // asks otherwise.
            search.dataRow().setValue("Final_", "0");
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // The category picker returns a path joined by "->". For example, "A->B->C" gives
            // Class1_=A, Class2_=B and Class3_=C. An empty path still splits into one empty
            // element, so Class1_ is set to "". Levels beyond the third are ignored.
            String[] partClass = search.dataRow().getString("partClass").split("->");
            DataRow headIn = new DataRow();
            // Class levels go into a copy, so the search form's own row keeps only the raw
            // partClass text.
            headIn.copyValues(search.dataRow());
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            ServiceSign svr = PdmServices.SvrPartPeriodTarget.search.callLocal(this, headIn);
            // On a failed query the page returns with only the message. No grid and no import or
            // statistics links are added.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            String year = headIn.getString("Year_");
            // Read from the filter, not from each row. When the list is filtered to approved
            // targets, the editable columns are set read-only, so approved rows can't be edited
            // from this view.
            boolean fnl = headIn.getBoolean("Final_");
            // 表格区
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // The value is the escaped part code. delete and updateFnl receive these codes as
                // their checkBoxName values.
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>", escapeHtml(record.getString("PartCode_")));
            });

            ItField it = new ItField(grid);
            new StringField(grid, "商品编号", "PartCode_", 0);
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, "单位", "Unit_", 4);
            StringField col3 = new StringField(grid, "开售日期", "SaleDate_", 4);
            // A blank sale date prints as an empty cell. Otherwise only the date part of the
            // stored value is printed.
            col3.createText((record, html) -> {
                html.print(record.getFastDate("SaleDate_").isEmpty() ? "" : record.getFastDate("SaleDate_").getDate());
            }).setReadonly(fnl);
            DoubleField col4 = new DoubleField(grid, "年度采购", "AnnualNum_", 4);
            col4.setReadonly(fnl);
            StringField col5 = new StringField(grid, "完成日期", "FinishDate_", 4);
            col5.createText((record, html) -> {
                html.print(record.getFastDate("FinishDate_").isEmpty() ? "" : record.getFastDate("FinishDate_").getDate());
            }).setReadonly(fnl);
            DoubleField col6 = new DoubleField(grid, "有效天数", "SaleDays_", 4);
            col6.setReadonly(fnl);
            BooleanField col7 = new BooleanField(grid, "审核否", "Final_", 4);
            col7.setBooleanText("已审核", "未审核");
            RadioField col8 = new RadioField(grid, "销售状态", "Status_", 4);
            col8.add("呆滞", "新品");

            // On phones the columns are regrouped into stacked lines, with the checkbox, index and
            // description first and the remaining fields two per table row.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }

            // 头部功能区
            UISheetUrl section3 = new UISheetUrl(toolbar);
            UrlRecord url1 = section3.addUrl();
            url1.setSite("FrmPartPeriodTarget.importBatchExcel").setName("从Excel导入");
            // The import page reads this year back from its query string and imports every sheet
            // under it.
            url1.putParam("year", year);
            UrlRecord url2 = section3.addUrl();
            url2.setSite("FrmPartPeriodTarget.countPeriodPart").setName("商品期间目标完成统计");

            // Shows, once, the message that a redirecting action such as delete or updateFnl left
            // in the shared buffer, then blanks it so a reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 商品期间目标完成情况
    public IPage countPeriodPart() {

        // The statistics page uses its own buffer key, so its year and filters are kept apart from
        // the list page. reset reads Year_ from this same buffer.
        UICustomPage jspPage = new UICustomPage(this);
        // 头部
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartPeriodTarget", "商品期间目标维护");
        header.setPageTitle("目标完成统计");
        // 头部搜索框
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 头部提示语
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询已审核的商品的期间目标完成率，查询前请先执行重新计算，避免数据有误！");
        // 尾部
        UIFooter footer = jspPage.getFooter();
        // Starts an asynchronous recalculation through reset. The help text asks the user to run
        // it before trusting the figures.
        footer.addButton("重新计算", "FrmPartPeriodTarget.reset");
        // 内容
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPeriodTarget.countPeriodPart")) {
            // 查询标题区
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmPartPeriodTarget.countPeriodPart").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_countPeriodPart_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_countPeriodPart_search_pc");
            }
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString("商品搜索", "SearchText_").autofocus(true), "MaxRecord_"));
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(style.getString("查询年份", "Year_"));
            search.dataRow().setValue("Year_", new Datetime().format("yyyy"));
            search.addBlock(style.getString("商品品牌", "Brand_").dialog(DialogConfig.showBrandDialog()).readonly(true)
                    .placeholder("请点击获取品牌"));
            search.addBlock(style.getString("商品类别", "partClass").dialog(DialogConfig.showProductClassDialog())
                    .readonly(true).placeholder("请点击选择商品类别"));
            search.addBlock(
                    style.getString("销售状态", "Status_").toMap("", "所有商品").toMap("0", "呆滞").toMap("1", "新品"))
                    .display(display);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            String[] partClass = search.dataRow().getString("partClass").split("->");
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // Only approved targets are counted. Final_ is forced here rather than offered as a
            // filter block.
            headIn.setValue("Final_", true);
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            // This uses the same search service as the list page. The extra statistics columns
            // come from the same result set.
            ServiceSign svr = PdmServices.SvrPartPeriodTarget.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 表格
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            RadioField col2 = new RadioField(grid, "类别", "Status_", 4);
            col2.add("呆滞", "新品");
            StringField col3 = new StringField(grid, "开售<br/>日期", "SaleDate_", 4);
            col3.createText((record, html) -> {
                html.print(record.getFastDate("SaleDate_").isEmpty() ? "" : record.getFastDate("SaleDate_").getDate());
            });
            DoubleField col4 = new DoubleField(grid, "年度<br/>采购", "AnnualNum_", 4);
            StringField col5 = new StringField(grid, "完成<br/>日期", "FinishDate_", 4);
            col5.createText((record, html) -> {
                html.print(record.getFastDate("FinishDate_").isEmpty() ? "" : record.getFastDate("FinishDate_").getDate());
            });
            DoubleField col6 = new DoubleField(grid, "有效<br/>天数", "SaleDays_", 4);
            DoubleField col7 = new DoubleField(grid, "首批<br/>采购", "FirstPurNum_", 4);
            StringField col8 = new StringField(grid, "首批<br/>交期", "FirstReceiveDate_", 4);
            col8.createText((record, html) -> {
                html.print(record.getFastDate("FirstReceiveDate_").isEmpty() ? "" : record.getFastDate("FirstReceiveDate_").getDate());
            });
            DoubleField col15 = new DoubleField(grid, "待进<br/>货量", "PurNum_", 4);
            DoubleField col16 = new DoubleField(grid, "待生<br/>产量", "MakeNum_", 4);
            DoubleField col9 = new DoubleField(grid, "累积<br/>进货", "CountInNum_", 4);
            DoubleField col17 = new DoubleField(grid, "当前<br/>库存", "Stock_", 4);
            DoubleField col10 = new DoubleField(grid, "日均<br/>目标", "DayAvgTarget_", 4);
            DoubleField col11 = new DoubleField(grid, "日均<br/>销量", "DayAvgSaleNum_", 4);
            DoubleField col12 = new DoubleField(grid, "累积<br/>销量", "CountSaleNum_", 4);
            DoubleField col13 = new DoubleField(grid, "日均<br/>达成率", "DayAvgRate_", 4);
            col13.createText((record, html) -> {
                // The rate is printed as the raw double followed by a percent sign, with no
                // rounding here. For example, 85.5 shows as 85.5%.
                html.print(record.getDouble("DayAvgRate_") + "%");
            });
            DoubleField col14 = new DoubleField(grid, "总达<br/>成率", "TotalRate_", 4);
            col14.createText((record, html) -> {
                html.print(record.getDouble("TotalRate_") + "%");
            });

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col12, col13).setTable(true);
                grid.addLine().addItem(col14, col15).setTable(true);
                grid.addLine().addItem(col16, col17).setTable(true);
            }

            // 头部导出Excel框
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName("导出到Excel");
            url.setSite("FrmPartPeriodTarget.exportPeriodPart");
            // The export link carries this query's service id and export key, which are passed to
            // exportPeriodPart.
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // 重新计算后，页面停留
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage exportPeriodPart() throws WorkingException {
        // Hands the export to ExportExcelQueue, naming the statistics page and this method as the
        // two ids it needs.
        return new ExportExcelQueue(this).export("FrmPartPeriodTarget.countPeriodPart", "FrmPartPeriodTarget.exportPeriodPart");
    }

    // 重新计算
    public IPage reset() {
        // Opens the statistics page's buffer, so the year recalculated is the one last searched
        // there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPeriodTarget.countPeriodPart")) {

            // 获取跳转的是哪个Year_
            String year = buff.getString("Year_");
            // When no year has been searched yet, the current year is used and written back. The
            // statistics page then shows the same year that was recalculated.
            if ("".equals(year)) {
                year = new Datetime().format("yyyy");
                buff.setValue("Year_", year);
            }

            // 跳转后重新计算
            AsyncService svr = new AsyncService(this);
            svr.setSign(CrmServices.TAppTaskSaleForecast.countPeriodPart);
            svr.dataIn().head().setValue("Year_", year);
            svr.setSubject(String.format("执行商品期间目标完成计算-%s", year));
            svr.exec();
            buff.setValue("msg", "您的重新计算申请已发送成功，服务器正在处理中，处理完成后，系统会发消息给您，谢谢！");

            // The redirect makes the statistics page pick up and display the msg just stored.
            return new RedirectPage(this, "FrmPartPeriodTarget.countPeriodPart");
        }
    }

    /**
     * Answers an AJAX-style request. The ResultMessage is written straight to the response instead
     * of returning a page, and its result stays false unless the service succeeds.
     */
    public void save() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        // The edited grid rows arrive as JSON in the data parameter. An empty or missing set is
        // rejected before any service call.
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return;
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPeriodTarget")) {

            // Rows are saved under the year last searched on the list page, which is held in the
            // shared buffer.
            String year = buff.getString("Year_");

            LocalService svr = new LocalService(this, PdmServices.SvrPartPeriodTarget.save.id());
            svr.dataIn().head().setValue("Year_", year);
            DataSet dataIn = svr.dataIn();

            dataSet.first();
            // Only the five editable columns are copied into each service row. Status and approval
            // flags are not sent by save.
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current(), "PartCode_", "SaleDate_", "AnnualNum_", "FinishDate_", "SaleDays_");
            }

            if (svr.exec()) {
                result.setResult(true);
                result.setMessage("保存成功");
            } else {
                result.setMessage(svr.message());
            }
        }
        getResponse().getWriter().print(result);
    }

    // -----------------新增-------------------
    // 新增商品时第一步
    public IPage appendStep1() {

        // Step one of adding products lists candidate products. The new-product and slow-moving
        // buttons post the checked codes to append with 1 or 0 as the status.
        UICustomPage jspPage = new UICustomPage(this);
        // 头部
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartPeriodTarget", "商品期间目标维护");
        header.setPageTitle("新增商品");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("新品添加", "javascript:submitForm('form2','1');");
        footer.addButton("呆滞添加", "javascript:submitForm('form2','0');");

        // 头部提示语
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("添加需要维护7天日均的商品。");

        // 内容
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPeriodTarget.appendStep1")) {
            try (MemoryBuffer periodBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPeriodTarget")) {
                jspPage.addScriptCode(html -> {
                    html.println("trCheck();");
                });
                // 查询标题区
                VuiForm search = new VuiForm(jspPage.getContent());
                search.buffer(buff).action("FrmPartPeriodTarget.appendStep1").dataRow(new DataRow()).strict(false);
                SsrFormStyleDefault style = search.defaultStyle();
                search.templateId(this.getClass().getSimpleName() + "_appendStep1_search");
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        style.getString("商品搜索", "SearchText_").autofocus(true), "MaxRecord_"));
                search.dataRow().setValue("MaxRecord_", 500);
                search.addBlock(style.getString("商品品牌", "Brand_").dialog(DialogConfig.showBrandDialog()).readonly(true)
                        .placeholder("请点击获取品牌"));
                search.addBlock(style.getString("商品类别", "partClass").dialog(DialogConfig.showProductClassDialog())
                        .readonly(true).placeholder("请点击选择商品类别"));
                // The launch month bounds are year-month values of six digits, for example 202401
                // for January 2024.
                search.addBlock(style.getDatetime("上市起始", "YMFrom").setKind(DatetimeKindEnum.YearMonth).pattern("\\d{4}\\d{2}").placeholder("yyyyMM"));
                search.addBlock(style.getDatetime("上市截止", "YMTo").setKind(DatetimeKindEnum.YearMonth).pattern("\\d{4}\\d{2}").placeholder("yyyyMM"));
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                String[] partClass = search.dataRow().getString("partClass").split("->");
                DataRow headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                // The year is not a field on this page. It comes from the list page's last search,
                // so candidates are checked against that year.
                headIn.setValue("Year_", periodBuff.getString("Year_"));
                if (partClass.length > 0) {
                    headIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    headIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    headIn.setValue("Class3_", partClass[2]);
                }

                ServiceSign svr = PdmServices.SvrPartPeriodTarget.searchPart.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                // 表格区
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                // Posting form2 sends the checked codes to append.
                form2.setAction("FrmPartPeriodTarget.append");
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
                select.createText((record, html) -> {
                    // Candidate rows carry the product code in Code_. append stores these values
                    // as PartCode_.
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>", escapeHtml(record.getString("Code_")));
                });

                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, "品牌", "Brand_", 4);
                AbstractField col2 = new StringField(grid, "商品类别", "Class1_", 6);
                // Joins the non-empty category levels with "-", skipping each empty level on its
                // own. For example, A, "" and C show as A-C.
                col2.createText((record, html) -> {
                    String partClass1 = record.getString("Class1_");
                    if (!"".equals(record.getString("Class2_"))) {
                        partClass1 = partClass1 + "-" + record.getString("Class2_");
                    }
                    if (!"".equals(record.getString("Class3_"))) {
                        partClass1 = partClass1 + "-" + record.getString("Class3_");
                    }
                    html.print(escapeHtml(partClass1));
                });
                DescSpecField col3 = new DescSpecField(grid, "品名规格", "Code_");
                col3.setShortName("");
                StringField col4 = new StringField(grid, "单位", "Unit_", 4);

                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col3);
                    grid.addLine().addItem(col1, col4).setTable(true);
                    grid.addLine().addItem(col2);
                }

                // Shows, once, the result message that append stored before redirecting back to
                // this step.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    // 第每步处理新品状态后，报存处理
    public IPage append() {

        // checkBoxName holds every checked product code, and opera holds the status chosen by the
        // footer button.
        String[] checkBox = getRequest().getParameterValues("checkBoxName");// 接收信息
        String status = getRequest().getParameter("opera");// 接收状态

        // Messages go to the step buffer, because every outcome redirects back to appendStep1. The
        // year comes from the list page's buffer.
        try (MemoryBuffer stepBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPeriodTarget.appendStep1");
             MemoryBuffer periodBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPeriodTarget")) {
            // getParameterValues returns null when no box was checked. Both null and an empty
            // array stop the action before any service call.
            if (checkBox == null || checkBox.length == 0) {
                stepBuff.setValue("msg", "您未勾选任何内容，无法执行此操作！");
                return new RedirectPage(this, "FrmPartPeriodTarget.appendStep1");
            }

            String year = periodBuff.getString("Year_");
            LocalService svr = new LocalService(this, PdmServices.SvrPartPeriodTarget.append.id());
            svr.dataIn().head().setValue("Year_", year);
            // One status applies to every selected product in this request.
            svr.dataIn().head().setValue("Status_", status);

            DataSet dataIn = svr.dataIn();
            for (String item : checkBox) {
                dataIn.append();
                dataIn.setValue("PartCode_", item);
            }

            if (!svr.exec()) {
                stepBuff.setValue("msg", svr.message());
            } else {
                stepBuff.setValue("msg", "添加成功！");
            }
        }

        return new RedirectPage(this, "FrmPartPeriodTarget.appendStep1");
    }

    // -----------------新增-------------------

    // 删除
    public IPage delete() {
        // Each checked part code becomes one row of the delete request.
        String[] checkBox = getRequest().getParameterValues("checkBoxName");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPeriodTarget")) {
            if (checkBox == null || checkBox.length == 0) {
                buff.setValue("msg", "您未勾选任何内容，无法执行此操作！");
                return new RedirectPage(this, "FrmPartPeriodTarget");
            }

            // Deletion is scoped to the year last searched on the list page.
            String year = buff.getString("Year_");
            LocalService svr = new LocalService(this, PdmServices.SvrPartPeriodTarget.delete.id());
            svr.dataIn().head().setValue("Year_", year);

            DataSet dataIn = svr.dataIn();
            for (String item : checkBox) {
                dataIn.append();
                dataIn.setValue("PartCode_", item);
            }

            // The outcome is stored as msg for execute to show after the redirect.
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }
        return new RedirectPage(this, "FrmPartPeriodTarget");
    }

    // 审核或反审核
    public IPage updateFnl() {
        String[] checkBox = getRequest().getParameterValues("checkBoxName");
        // opera carries the target approval flag. Any value other than 1 is still passed as Final_
        // and gets the unapprove message.
        String fnl = getRequest().getParameter("opera");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPeriodTarget")) {
            if (checkBox == null || checkBox.length == 0) {
                buff.setValue("msg", "您未勾选任何内容，无法执行此操作！");
                return new RedirectPage(this, "FrmPartPeriodTarget");
            }

            String year = buff.getString("Year_");
            LocalService svr = new LocalService(this, PdmServices.SvrPartPeriodTarget.updateFnl.id());
            svr.dataIn().head().setValue("Year_", year);
            svr.dataIn().head().setValue("Final_", fnl);

            DataSet dataIn = svr.dataIn();
            for (String item : checkBox) {
                dataIn.append();
                dataIn.setValue("PartCode_", item);
            }

            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                // Only the exact string 1 reports approval. For example, 0 or an empty value
                // reports unapproval.
                buff.setValue("msg", "1".equals(fnl) ? "审核完成！" : "反审核完成！");
            }
        }
        return new RedirectPage(this, "FrmPartPeriodTarget");
    }

    // 导入Excel
    public IPage importBatchExcel() {
        UICustomPage jspPage = new UICustomPage(this);
        // 头部
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartPeriodTarget", "商品期间目标维护");
        header.setPageTitle("导入Excel");
        // The year comes from the query string that the list page's import link built. Each later
        // import on this page relies on that parameter too.
        String year = getRequest().getParameter("year");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

        UIInput groupInput = new UIInput(form);
        groupInput.setHidden(true);
        groupInput.setId("year");
        groupInput.setValue(year);

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("下载excel模板填写商品目标相关栏位后导入");
        section.addLine("商品类别列，请填写数字，0为呆滞1为新品");

        UITextBox input1 = new UITextBox(form);
        input1.setType("file");
        input1.setId("file1");
        input1.setName("file1");

        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        // The button ids are exportTemplate and importFile. The code below tells the two actions
        // apart by head fields with those names equal to "true".
        btn1.setData("true").setName("下载模版").setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");

        // When the import button is clicked, a progress note appears in spanMsg while the upload
        // is processed.
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("FrmPartPeriodTarget.importBatchExcel");
            // init parses the posted request. Its head carries the button flags, and each of its
            // rows is one uploaded file.
            imp.init();
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                // The template is written straight to the response, so null is returned to skip
                // rendering this page.
                imp.exportTemplate();
                return null;
            }
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                // Pressing import with no file attached only shows a prompt.
                if (dataSet.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    // Each file is imported by its own service call. If one fails, the exception
                    // ends the loop, while files imported before it stay imported and keep their
                    // success lines.
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        excelAppend(year, data, form);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, whether in parsing, validation or the service, is shown inline and
            // escaped. String.valueOf turns a null message into the text "null".
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(String.valueOf(e.getMessage()))));
        }
        return jspPage;
    }

    // Excel 栏位处理
    private void excelAppend(String year, DataSet data, UIForm form) throws WorkingException, DataValidateException {
        // Rejects a missing year before any service call. This happens when the import page was
        // opened without its year parameter.
        if (Utils.isEmpty(year)) {
            throw new DataValidateException("年份不能为空");
        }
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("Year_", year);
        data.first();
        while (data.fetch()) {
            // Every column of each sheet row is copied unchanged. The service decides which
            // columns it uses.
            dataIn.append().copyRecord(data.current());
        }
        ServiceSign svr = PdmServices.SvrPartPeriodTarget.importBatchExcel.callLocal(this, dataIn);
        if (svr.isFail()) {
            // Failure is raised as an exception, so importBatchExcel shows the message and stops
            // processing further files.
            throw new WorkingException(svr.message());
        }
        new UIText(form).setText("<p>导入成功！</p>");
    }

    /**
     * Escapes the five HTML-special characters for use in text or attribute values, and null
     * becomes "". For example, a'b & <c> becomes a&#39;b &amp; &lt;c&gt;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        // The builder starts at the input length and grows only when entities replace characters.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            // Quotes must be escaped because the result is placed inside value="%s" attributes of
            // the checkbox inputs.
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Passes every function id unchanged to callDefault.
        return super.callDefault(funcId);
    }
}
