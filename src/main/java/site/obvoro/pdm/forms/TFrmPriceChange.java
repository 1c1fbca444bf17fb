/*
 * Builds the price-history query page and exports its result. execute lays out a search form whose
 * values are kept per user in a MemoryBuffer. It passes the non-empty filters to the
 * TAppPriceChange download service and shows the rows in a grid. The price column pairs that
 * appear depend on per-user options. The toolbar links to creating an adjustment notice for the
 * queried range and to export, which queues an Excel export using the id and export key of that
 * same download call.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.ShowBottomUP;
import site.obvoro.common.admin.options.user.ShowInUP;
import site.obvoro.common.admin.options.user.ShowOutUP;
import site.obvoro.common.admin.options.user.ShowWholesaleUP;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "Pdm", name = "历史单价查询", group = MenuGroupEnum.管理报表)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class TFrmPriceChange extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        // 标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("历史单价查询");
        // 页底
        UIFooter footer = jspPage.getFooter();
        footer.addButton("调价通知单", "TFrmTranPY");

        // The buffer is keyed by the user code and this class name, so search values and messages
        // persist between requests; try-with-resources closes it on every exit, including the
        // early return after a failed query.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmPriceChange.class.getSimpleName())) {
            // 载入js
            jspPage.addScriptFile("js/base/TFrmPriceChange.js");
            jspPage.addScriptCode(html -> html.print("page_main();"));

            // Both dates default to today, so a first visit queries a single day.
            DataRow head = new DataRow();
            head.setValue("dateFrom", new FastDate());
            head.setValue("dateTo", new FastDate());
            VuiForm search = new VuiForm(jspPage.getContent());
            search.strict(false);
            search.dataRow(head);
            search.buffer(buff);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("searchText").autofocus(true));

            // On phones the extra filters start hidden; on other clients they can be shown on
            // demand. The template id differs between the two, so each layout keeps its own form
            // configuration.
            int vm = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                vm = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(style.getDate("起始日期", "dateFrom")).fixed(search);
            search.addBlock(style.getDate("截止日期", "dateTo")).fixed(search);

            search.addBlock(
                    style.getString("商品品牌", "Brand_").dialog(DialogConfig.showBrandDialog())
            ).display(vm);
            search.addBlock(
                    style.getString("商品类别", "partClass").dialog("showProductClassDialog").readonly(true)
            ).display(vm);
            search.addBlock(
                    style.getString("上市年月", "pushMonth").dialog(DialogConfig.showYMDialog()).patten("\\d{4}\\d{2}")
            ).display(vm);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            String brand = search.dataRow().getString("Brand_");
            // The class dialog value holds up to three levels separated by "->". An empty value
            // splits into one empty element, so Class1_ is then sent as an empty string.
            String[] partClass = search.dataRow().getString("partClass").split("->");
            String searchText = search.dataRow().getString("searchText");
            String pushMonth = search.dataRow().getString("pushMonth");

            // 得到查询的日期
            FastDate dateFrom = new FastDate(search.dataRow().getString("dateFrom"));
            FastDate dateTo = new FastDate(search.dataRow().getString("dateTo"));

            // 货品价格阀值控制
            int showInUP = ShowInUP.val(this);
            int showOutUP = ShowOutUP.val(this);
            //启用批发价
            int showWholesaleUP = ShowWholesaleUP.val(this);
            int showBottomUP = ShowBottomUP.val(this);

            DataRow headIn = new DataRow();
            headIn.setValue("dateFrom", dateFrom);
            // The upper bound sent to the service is the day after dateTo, so a query from day D
            // to day D is sent as D to D+1.
            headIn.setValue("dateTo", dateTo.inc(Datetime.DateType.Day, 1));
            // Empty brand, search text and month filters are left out of the request head.
            if (!"".equals(brand))
                headIn.setValue("Brand_", brand);

            if (!"".equals(searchText)) {
                headIn.setValue("SearchText_", searchText);
            }
            if (!"".equals(pushMonth)) {
                headIn.setValue("PushMonth_", pushMonth);
            }
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            ServiceSign callRemote = PdmServices.TAppPriceChange.download.callLocal(this, headIn);
            // If the query fails, the page shows only the message, with no grid and no toolbar.
            if (callRemote.isFail()) {
                jspPage.setMessage(callRemote.message());
                return jspPage;
            }
            DataSet ds = callRemote.dataOut();

            // 调价表单
            DataGrid dataGrid = jspPage.createGrid(jspPage.getContent(), ds);

            AbstractField col0 = new ItField(dataGrid);
            AbstractField col1 = new StringField(dataGrid, "品牌", "Brand_", 6);
            AbstractField col3 = new DescSpecField(dataGrid, "品名规格", "PartCode_").setShortName("");

            // 进货价
            AbstractField col4Old = null;
            AbstractField col5New = null;
            // Each price pair is created only when its option is on; otherwise both fields stay
            // null.
            if (showInUP != 0) {
                col4Old = new DoubleField(dataGrid, "旧进货价", "OldInUP_", 4);
                col5New = new DoubleField(dataGrid, "新进货价", "NewInUP_", 4);
            }

            AbstractField col6OldOutUP2 = null;
            AbstractField col7NewOutUP2 = null;
            if (showBottomUP != 0) {
                col6OldOutUP2 = new DoubleField(dataGrid, "旧出厂价", "OldOutUP_", 4);
                col7NewOutUP2 = new DoubleField(dataGrid, "新出厂价", "NewOutUP_", 4);
            }

            //批发价
            AbstractField col8OldOutUP2 = null;
            AbstractField col9NewOutUP2 = null;
            if (showWholesaleUP != 0) {
                col8OldOutUP2 = new DoubleField(dataGrid, "旧批发价", "OldOutUP2_", 4);
                col9NewOutUP2 = new DoubleField(dataGrid, "新批发价", "NewOutUP2_", 4);
            }

            AbstractField col10OldOutUP = null;
            AbstractField col11NewOutUP = null;
            if (showOutUP != 0) {
                col10OldOutUP = new DoubleField(dataGrid, "旧零售价", "OldListUP_", 4);
                col11NewOutUP = new DoubleField(dataGrid, "新零售价", "NewListUP_", 4);
            }
            ExpendField expend = new ExpendField(dataGrid, "更多", "expend", 3);
            expend.setShortName("");
            AbstractField col2_ = new StringField(dataGrid.getExpender(), "类别", "Class1_", 6);
            // The class text joins the non-empty levels with "-", for example levels A, B and an
            // empty third give "A-B".
            col2_.createText((dataRow, html) -> {
                String class1 = dataRow.getString("Class1_");
                if (!"".equals(dataRow.getString("Class2_")))
                    class1 += "-" + dataRow.getString("Class2_");
                if (!"".equals(dataRow.getString("Class3_")))
                    class1 += "-" + dataRow.getString("Class3_");
                html.print(class1);
            });
            AbstractField col10_ = new StringField(dataGrid.getExpender(), "单位", "Unit_");
            AbstractField col11_ = new UserField(dataGrid.getExpender(), "更新人员", "UpdateUser_", "UpdateName_");
            new DateTimeField(dataGrid.getExpender(), "", "UpdateDate_");
            // Lines are arranged explicitly only for phone clients, with brand, class, unit and
            // updater tucked behind the expend toggle.
            if (getClient().isPhone()) {
                dataGrid.addLine().addItem(col0, col3, expend);
                dataGrid.addLine().addItem(col4Old, col5New).setTable(true);
                dataGrid.addLine().addItem(col6OldOutUP2, col7NewOutUP2).setTable(true);
                dataGrid.addLine().addItem(col8OldOutUP2, col9NewOutUP2).setTable(true);
                dataGrid.addLine().addItem(col10OldOutUP, col11NewOutUP).setTable(true);
                dataGrid.addLine().addItem(col1).setTable(true).setExpender(expend);
                dataGrid.addLine().addItem(col2_).setTable(true).setExpender(expend);
                dataGrid.addLine().addItem(col10_, col11_).setTable(true).setExpender(expend);
            }

            // JSP工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, TFrmPriceChange.class.getSimpleName());
            // 添加
            UISheetUrl sheet2 = new UISheetUrl(toolbar);
            UrlRecord urlRecord = sheet2.addUrl();
            // The link text shows the date range that was queried.
            urlRecord.setName(String.format("生成%s至%s的调价通知单", dateFrom, dateTo));
            urlRecord.setSite("TFrmTranPY.append");

            UISheetExportUrl sheet3 = new UISheetExportUrl(toolbar);
            sheet3.addUrl()
                    .setName("导出到XLS文件")
                    .setSite(String.format("TFrmPriceChange.export?service=%s&exportKey=%s", callRemote.id(), callRemote.getExportKey()));

            // 显示MSG消息以及重置
            String msg = jspPage.getValue(buff, "msg");
            // A message left in the buffer is shown once and then cleared, so it does not appear
            // again on the next load.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 导出历史单价
    public IPage export() throws WorkingException {
        // The export is queued under this class name, with TFrmPriceChange.export as the function
        // code.
        return new ExportExcelQueue(this).export(TFrmPriceChange.class.getSimpleName(), "TFrmPriceChange.export");
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
