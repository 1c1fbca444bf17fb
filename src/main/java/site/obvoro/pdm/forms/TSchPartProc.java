/*
 * Builds a purchase quotation query page. A search form keeps its values per user in a memory
 * buffer and is filled from the request. Its row is passed to a local quotation detail service,
 * and the returned dataset is shown in a grid with a second remark line under each record. The
 * supply quotation grade and multi-unit quote price options change which columns appear and how
 * wide they are. The toolbar's Excel link calls export(), passing the service id and export key of
 * the same query.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePrice;
import site.obvoro.common.admin.options.corp.SupplyQuotationGrade;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.SupField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Prototype scope makes Spring create a new instance on each lookup, so per-request state such as
 * the request and client is not shared between users.
 */
@Webform(module = "TPur", name = "采购报价查询", group = MenuGroupEnum.管理报表)
@Permission("make.stdcost.material")
@Component
@Scope("prototype")
public class TSchPartProc extends CustomForm {

    /**
     * Returns the page in all cases; if the service call fails, the page carries only the service
     * message and has no grid or export link.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartSupply", "采购报价单");
        header.setPageTitle("采购报价查询");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("采购报价单查询。");
        // Try-with-resources closes the buffer when the method leaves, including the early return
        // after a failed service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TSchPartProc")) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TSchPartProc").buffer(buff).dataRow(new DataRow()).strict(false);
            // On phones the optional search blocks use the default-hidden display; on other
            // clients they use selectable display and a separate template id ending in _pc.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();

            // 商品查询
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("商品查询", "PartCode_").autofocus(true)));

            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From",
                    "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true));
            // The default range runs from the first day of the current month to today, and is set
            // before loadConfig and readAll run.
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof());
            search.dataRow().setValue("TBDate_To", new FastDate());

            search.addBlock(formStyle
                            .getCodeName("供应商名称", "SupCode_", new String[]{DialogConfig.showSupDialog()})
                            .placeholder("点击选择获取供应商名称"))
                    .display(display);

            search.addBlock(formStyle
                            .getCodeName("制单人员", "AppUser_", new String[]{DialogConfig.showUserDialog()})
                            .placeholder("点击选择获取打单人员"))
                    .display(display);

            search.addBlock(StatusField.get("Status_"));
            // Status_ starts as "-2" unless the request supplies another value.
            search.dataRow().setValue("Status_", "-2");

            search.addBlock(formStyle.getString("报价单号", "TBNo_")).display(display);
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");
            // TB_ is set after readAll, so a submitted value cannot change it; every query uses
            // the CD document type.
            search.dataRow().setValue("TB_", TBType.CD.name());

            // The whole search row, including the dates, supplier, user, status, quotation number
            // and TB_, is the service input; svr is reused below for its id and export key.
            ServiceSign svr = PdmServices.TAppPartSupply.Search_PartSupplyBDetail.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 该服务用于导出使用，不能随意改动
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            it.setShortName("");
            TBLinkField TBNo_ = new TBLinkField(grid, "单号-序", "TBNo_", "It_");
            DescSpecField PartCode_ = new DescSpecField(grid, "品名规格", "PartCode_");
            PartCode_.setShortName("");

            // 添加供应商
            SupField SupCode_ = new SupField(grid, "供应商名称", "SupCode_", "SupName_");
            StringField Unit_ = new StringField(grid, "单位", "Unit_", 2);
            Unit_.setAlign("center");
            DoubleField ExUP_ = new DoubleField(grid, "原币报价", "ExUP_", 4);
            DoubleField OriUP_ = new DoubleField(grid, "母币报价", "OriUP_", 4);
            StringField CurrencyCode_ = new StringField(grid, "币别", "CurrencyCode_", 3);
            DoubleField CurrencyRate_ = new DoubleField(grid, "汇率", "CurrencyRate_", 3);

            BooleanField Final_ = new BooleanField(grid, "确认否", "Final_");
            Final_.setAlign("center");

            // 添加最小量和最大量显示
            DoubleField minNum = new DoubleField(grid, "最小批量", "MinNum_", 0);
            DoubleField maxNum = new DoubleField(grid, "最大批量", "MaxNum_", 0);
            // 启用供应报价等级才设置宽度
            if (SupplyQuotationGrade.isOn(this)) {
                minNum.setWidth(4);
                maxNum.setWidth(4);
            }

            // 是否启用多单位报价
            boolean enableMultiUnitQuotePrice = EnableMultiUnitQuotePrice.isOn(this);
            // 包装单位
            StringField boxUnit = null;
            // 包装原币
            DoubleField boxExUP = null;
            // 包装母币
            DoubleField boxOriUP = null;
            DoubleField boxNum = null;
            // The four packaging fields stay null when the option is off; the phone layout uses
            // them only inside the same check.
            if (enableMultiUnitQuotePrice) {
                boxUnit = new StringField(grid, "包装单位", "BoxUnit_", 3);
                boxUnit.setAlign("center");
                boxNum = new DoubleField(grid, "包装量", "BoxNum_", 4);
                boxExUP = new DoubleField(grid, "包装原币", "BoxExUP_", 4);
                boxOriUP = new DoubleField(grid, "包装母币", "BoxOriUP_", 4);
            }

            AbstractGridLine subline = grid.getLine(1);
            // 增加左侧空白列
            new StringField(subline, "", "blank");
            StringField Remark_ = new StringField(subline, "备注", "Remark_", 8);
            subline.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            // Phone clients get the fields regrouped into stacked lines of one or two items, with
            // the remark on its own line and the packaging pair lines added last.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, PartCode_);
                grid.addLine().addItem(TBNo_, Unit_).setTable(true);
                grid.addLine().addItem(SupCode_, Final_).setTable(true);
                grid.addLine().addItem(OriUP_, ExUP_).setTable(true);
                grid.addLine().addItem(CurrencyCode_, CurrencyRate_).setTable(true);
                grid.addLine().addItem(Remark_).setTable(true);
                if (enableMultiUnitQuotePrice) {
                    // 启用多单位报价第1行
                    grid.addLine().addItem(boxUnit, boxExUP).setTable(true);
                    // 启用多单位报价第2行
                    grid.addLine().addItem(boxNum, boxOriUP).setTable(true);
                }
            } else {
                // On non-phone clients the remark line is hidden for any record whose Remark_ is
                // an empty string.
                grid.setBeforeOutput(line -> {
                    boolean visible = !"".equals(line.dataSet().getString("Remark_"));
                    line.setVisible(visible);
                });
            }

            // The export link carries the service id and export key, so export() can rebuild the
            // same result set without the search form.
            UISheetExportUrl section1 = new UISheetExportUrl(toolbar);
            UrlRecord url = section1.addUrl();
            url.setName("导出到Excel");
            url.setSite("TSchPartProc.export");
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // A message stored under "msg" in the buffer is shown once and then cleared, so it
            // does not reappear on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Export is queued through ExportExcelQueue, keyed by this form's name and its export route.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchPartProc", "TSchPartProc.export");
    }

    /**
     * Calls are dispatched by function id through the default handler, which is how execute and
     * export are reached.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
