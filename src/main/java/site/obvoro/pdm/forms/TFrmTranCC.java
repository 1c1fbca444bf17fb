/*
 * Serves the sales quotation documents (type CC) through a set of page handlers: a filtered list,
 * an edit page for one document, a single-line edit page, a customer-first create flow, product
 * picking through the shopping cart, Excel import and export, and PDF printing. Every handler
 * delegates data work to local services, mostly the TAppTranCC group (search, download, modify,
 * append, delete, searchTranB, GetDetailData). The document number travels between requests in the
 * per-user MemoryBuffer named "TFrmTranCC.modify". saveData, deleteBody, contentDeleteBody,
 * appendBody and importExcel read tbNo from that buffer, so it must have been set before they run.
 * Results are handed to the next page under the buffer key "msg", which the receiving page shows
 * once and then clears.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.excel.input.ImportNumberColumn;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.admin.options.corp.CusQuotationGrade;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CredentialTicket;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.core.other.TicketFactory;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.plugins.Plugins;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.BuildModifyRecord;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.CustomModifyDocument;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registered as a prototype-scoped bean, so each lookup gets its own instance. Access requires
 * base.product.manage, the same key that execute passes to PassportRecord when it decides on the
 * append button and the export links.
 */
@Webform(module = "TOrd", name = "销售报价单", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class TFrmTranCC extends CustomForm implements ShoppingForm {
    /**
     * Used only in append, to obtain the default currency when the currency-rate menu is off. In
     * saveData, appendBody, excelModify and beforePost, local doubles with the same name shadow
     * this field.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the list page in a fixed order: the price-visibility gate, then the search form
     * restored from the buffer, then the search service, the result grid, the toolbar links, and
     * finally the one-time message left by another handler.
     */
    @Override
    public IPage execute() throws UserNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();

        ReportOptions report = new ReportOptions(this);
        // Each flag is true unless the report option for that price kind equals upHide. Any other
        // control value counts as visible.
        boolean showWholesaleUP = report.getShowWholesaleUP() != TUserUPControl.upHide;
        boolean showOutUP = report.getShowOutUP() != TUserUPControl.upHide;
        boolean showBottomUP = report.getShowBottomUP() != TUserUPControl.upHide;

        // For the two listed corp numbers, only wholesale and out prices must be visible. Every
        // other corp also needs the bottom price. If a required price is hidden, the page returns
        // with only the message, and no search or grid is built.
        if ("181029".equals(getCorpNo()) || "222012".equals(getCorpNo())) {
            if (!showWholesaleUP || !showOutUP) {
                jspPage.setMessage("您没有查看价格的权限，不允许操作销售报价单！");
                return jspPage;
            }
        } else {
            if (!showBottomUP || !showWholesaleUP || !showOutUP) {
                jspPage.setMessage("您没有查看价格的权限，不允许操作销售报价单！");
                return jspPage;
            }
        }

        // The append right adds the "增加单据" button, which starts appendStep1. The output right adds
        // the two export links further down.
        PassportRecord ps = new PassportRecord(this, "base.product.manage");
        if (ps.isAppend()) {
            footer.addButton("增加单据", "TFrmTranCC.appendStep1");
        }
        // A per-user buffer keyed "TFrmTranCC" keeps this page's search values between visits and
        // carries the "msg" handoff. It is closed when the block ends, including on each early
        // return.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranCC")) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranCC").buffer(buff).dataRow(new DataRow()).strict(false);
            // Phones get the default-hidden display mode and the plain template id. Other clients
            // get the select-to-show mode and a template id ending in "_pc". The display value
            // applies only to the customer block below.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("报价单号", "TBNo_"), "MaxRecord_"));
            // The document number defaults to the pattern "CC*", the maximum row count to 500, and
            // both ends of the date range to today. These defaults are set before loadConfig and
            // readAll run.
            search.dataRow().setValue("TBNo_", "CC*");
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(formStyle.getCodeName("客户简称", "CusCode_", DialogConfig.showCusDialog()).placeholder("点击选择获取客户")).display(display);
            search.addBlock(formStyle.getDateRange("单号日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_From", new FastDate()).setValue("TBDate_To", new FastDate());

            // “显示全部客户单据”为否时，只显示当前登录用户的资料并禁止修改。
            boolean showAllCus = ShowAllCus.isOn(this);
            // Throws UserNotFindException when the current user code is missing from the user
            // cache. The lookup runs even when showAllCus is on, although the name is only used in
            // the else branch.
            UserInfoEntity userinfo = UserList.build().get(this.getUserCode()).orElseThrow(() -> new UserNotFindException(this.getUserCode()));

            // With the option on, the creator can be picked freely. Otherwise AppUser_ is pinned
            // to the current user through a hidden field plus a read-only name, and both are
            // written into the buffer and the data row so the search is limited to that user.
            if (showAllCus) {
                search.addBlock(formStyle.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog()).placeholder("请点击获取制单人员"));
            } else {
                search.addBlock(formStyle.getHiddenField("AppUser_", "AppUser_"));
                search.addBlock(formStyle.getString("制单人员", "AppUser__name").readonly(true));
                search.buffer().setValue("AppUser_", this.getUserCode());
                search.dataRow().setValue("AppUser__name", userinfo.getName_());
                search.buffer().setValue("AppUser__name", userinfo.getName_());
            }

            search.addBlock(StatusField.get("Status_"));
            // The status filter starts at "-2" unless readAll replaces it.
            search.dataRow().setValue("Status_", "-2");


            search.loadConfig(this);
            // Reads the submitted values, keyed by the "submit" marker, into the search row that
            // is then passed whole to the search service.
            search.readAll(this.getRequest(), "submit");

            // On failure, the page shows the service message and stops before the grid and toolbar
            // are built.
            ServiceSign svr = PdmServices.TAppTranCC.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            AbstractField col1 = new TBNoField(grid, "报价单号", "TBNo_", "Status_").setShortName("");
            // Each document number links to the edit page, passing the number as tbNo.
            col1.createUrl((record, url) -> {
                url.setSite("TFrmTranCC.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });

            DateField col2 = new DateField(grid, "单据日期", "TBDate_");
            CusField col3 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
            // The customer link passes the customer code and this form's simple class name as
            // "url", so the customer page can point back here.
            col3.createUrl((record, url) -> {
                url.setSite("CusInfo");
                url.putParam("code", record.getString("CusCode_"));
                url.putParam("url", this.getClass().getSimpleName());
            });

            StringField col4 = new StringField(grid, "管理编号", "ManageNo_", 6);
            StringField col5 = new StringField(grid, "备注", "Remark_", 6);

            // On phones, the columns are regrouped into stacked lines. Number and index go on the
            // master line; date with customer, the management number, and the remark each get
            // their own table line.
            if (this.getClient().isPhone()) {
                AbstractGridLine master = grid.addLine();
                master.addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);;
                grid.addLine().addItem(col4).setTable(true);;
                grid.addLine().addItem(col5).setTable(true);;
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("用于向客户销售建立的报价管理");
            section1.addLine("要查询详细的商品报价，请点击下方【销售报价查询】");
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName("销售报价查询");
            url.setSite("TFrmTranCC.searchTranB");
            // Both export links carry the service id and export key of this search call, together
            // with the function that exportDetail or exportList will run.
            if (ps.isOutput()) {
                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                UrlRecord url1 = section3.addUrl();
                url1.setName("导出所有销售报价单明细").setSite("TFrmTranCC.exportDetail");
                url1.putParam("service", svr.id());
                url1.putParam("exportKey", svr.getExportKey());
                UrlRecord url2 = section3.addUrl();
                url2.setName("导出所有销售报价清单").setSite("TFrmTranCC.exportList");
                url2.putParam("service", svr.id());
                url2.putParam("exportKey", svr.getExportKey());
            }
            // Shows a message left by another handler once, then blanks it so it does not reappear
            // on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Queues an Excel export of the quotation list under the form id and function key. It is
     * reached from the link built in execute.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranCC", "TFrmTranCC.exportList");
    }

    /**
     * Same as exportList but for the line-level detail export.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranCC", "TFrmTranCC.exportDetail");
    }

    /**
     * Builds the edit page for one quotation. The CustomModifyDocument hooks below supply the
     * fields, scripts, totals and links, and the setters before execute name the download and
     * modify services.
     */
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranCC", "销售报价单");
        header.setPageTitle("修改销售报价单");
        // With ticket=1, copies the document held in memory into this one through
        // TAppTranCC.copyTicket. A failure only sets the page message, and the page is still
        // built.
        if ("1".equals(getRequest().getParameter("ticket"))) {
            try {
                TicketFactory.copyTicket(this, this.getCorpNo(), "TAppTranCC.copyTicket", TBType.CC.name(), getRequest().getParameter("tbNo"));
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
            }
        }

        // 销售价签
        boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);


        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {
            @Override
            public void initScript(UIFormHorizontal search) {
                // page_main receives the document status. initTran receives the auto-save interval
                // from the TranAutoSave option.
                jspPage.addScriptFile("js/make/cc/TFrmTranCC_modify-2.js");
                int status = search.current().getInt("Status_");
                jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("clearNearHidden();");
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
            }

            @Override
            public void initHeadFields(UIFormHorizontal search) {

                new CodeNameField(search, "客户简称", "CusCode_").setNameField("CusName_").setReadonly(true);
                new StringField(search, "报价单号", "TBNo_").setReadonly(true);
                // The date is required and must match yyyy-MM-dd; customer and number cannot be
                // changed here.
                new DateField(search, "单据日期", "TBDate_").setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
                new StringField(search, "管理编号", "ManageNo_");
                new StringField(search, "备注", "Remark_");
                new DateField(search, "失效日期", "EndDate_").setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");

                // Currency and rate are shown read-only, and only when this corp has the
                // currency-rate menu.
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    new StringField(search, "币别", "CurrencyCode_").setReadonly(true);
                    new DoubleField(search, "汇率", "CurrencyRate_").setReadonly(true);
                }
                new UserField(search, "更新人员", "UpdateUser_", "UpdateName_").setReadonly(true);
                new UserField(search, "建档人员", "AppUser_", "AppName_").setReadonly(true);
            }

            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                StringField it = new StringField(grid, "序", "It_", 2);
                it.setAlign("center").setShortName("");
                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");
                StringField col2 = new StringField(grid, "单位", "Unit_", 3);
                DoubleField col3 = new DoubleField(grid, "原币报价", "ExUP_", 4);
                col3.setReadonly(status != 0);
                col3.getEditor().setOnUpdate("onGridEdit(this)");

                //客户报价单等级
                DoubleField col5 = new DoubleField(grid, "最小批量", "MinNum_", 0);
                DoubleField col6 = new DoubleField(grid, "最大批量", "MaxNum_", 0);
                if (CusQuotationGrade.isOn(this)) {
                    col6.setReadonly(status != 0).setWidth(4);
                    col5.setReadonly(status != 0).setWidth(4);
                }

                StringField col9 = null;
                DoubleField col10 = null;
                DoubleField col11 = null;
                // The box columns exist only under salesSlip. Otherwise they stay null, and the
                // phone layout adds them only under the same flag.
                if (salesSlip) {
                    col9 = new StringField(grid, "包装单位", "BoxUnit_", 3);
                    col11 = new DoubleField(grid, "包装量", "BoxNum_", 4);
                    col10 = new DoubleField(grid, "包装报价", "BoxExUP_", 4);
                    col10.getEditor().setOnUpdate("onGridEdit(this)");
                    col10.setReadonly(status != 0);
                }

                StringField col7 = null;
                // The delivery-time column is created only for this one corp number; the phone
                // layout checks for null before adding it.
                if ("204012".equals(getCorpNo())) {
                    col7 = new StringField(grid, "货期", "DeliveryTime_", 5);
                    col7.setReadonly(status != 0);
                }
                StringField col4 = new StringField(grid, "备注", "Remark_", 6);
                col4.setReadonly(status != 0);
                OperaField opera = new OperaField(grid);
                opera.setName("查看");

                // The delete column is added only for drafts. The phone master line likewise
                // includes fdDelete only at status 0.
                if (status == 0) {
                    grid.addComponent(fdDelete);
                }
                if (TFrmTranCC.this.getClient().isPhone()) {
                    AbstractGridLine master = grid.addLine();
                    if (status == 0) {
                        master.addItem(it, col1, opera, fdDelete);
                    } else {
                        master.addItem(it, col1, opera);
                    }
                    grid.addLine().addItem(col2, col3).setTable(true);
                    if (CusQuotationGrade.isOn(this)) {
                        grid.addLine().addItem(col5, col6).setTable(true);
                    }

                    if (col7 != null) {
                        grid.addLine().addItem(col7).setTable(true);
                    }

                    if (salesSlip) {
                        grid.addLine().addItem(col9, col11).setTable(true);
                        grid.addLine().addItem(col10).setTable(true);
                    }

                    grid.addLine().addItem(col4);
                }
                // The returned "查看" opera column is handed back to the builder.
                return opera;
            }

            @Override
            public void initBottom(UIFooter footer, int status) {
                // Drafts get an "增加" button that opens the product picker for this document
                // number.
                if (status == 0) {
                    footer.addButton("增加", "TFrmTranCC.selectProduct?tbNo=" + this.dataOut().head().getString("TBNo_"));
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine("维护销售报价单的内容");
            }

            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                // first() rewinds the set so the fetch loop visits every line. The unit total sums
                // OriUP_ and the box total sums BoxExUP_; for example, two lines with OriUP_ 2.5
                // and 4 give 6.5.
                double totalOriUP = 0;
                double totalBoxOriUP = 0;
                dataOut.first();
                while (dataOut.fetch()) {
                    totalOriUP += dataOut.getDouble("OriUP_");
                    totalBoxOriUP += dataOut.getDouble("BoxExUP_");
                }
                StrongItem item = new StrongItem(section);
                item.setName("单价合计").setValue(totalOriUP).setId("totalOriUP");
                if (salesSlip) {
                    StrongItem item2 = new StrongItem(section);
                    item2.setName("包装单价合计").setValue(totalBoxOriUP).setId("totalBoxOriUP");
                }
            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                // The import link is offered only for drafts, because importExcel writes its rows
                // into the document.
                int status = dataOut.head().getInt("Status_");
                UISheetUrl section = new UISheetUrl(toolbar);
                if (status == 0) {
                    UrlRecord url = section.addUrl();
                    url.setName("批次导入商品");
                    url.setSite("TFrmTranCC.importExcel");
                }
                String tbNo = dataOut.head().getString("TBNo_");
                // Builds a ticket for this document and compares it with the one already held in
                // memory. When they differ, a link copies this document to memory. A paste link
                // back to this edit page is added only for drafts when a memory ticket exists.
                CredentialTicket currentTicket = TicketFactory.create(dataOut.head().getString("TB_"));
                CredentialTicket memoryTicket = TicketFactory.load(this);
                currentTicket.setTBNo(tbNo);
                if (!currentTicket.equals(memoryTicket)) {
                    UrlRecord url = section.addUrl();
                    url.setName("复制此单到内存");
                    url.setSite(String.format("javascript:saveTicket('%s','%s')", currentTicket.getTB(), tbNo));
                    if (status == 0 && memoryTicket != null) {
                        url = section.addUrl();
                        url.setName("粘贴");
                        url.setSite(memoryTicket.getPasteUrl("TFrmTranCC.modify", tbNo));
                    }
                }

                // Print plugins are attached only when status is 1.
                if (status == 1) {
                    Plugins.attachPrint(this.getForm(), section, tbNo, null,
                            String.valueOf(status), "modify");
                }
            }

            // Adds no extra export links for this form.
            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {

            }

            // Adds no extra print links for this form.
            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {

            }

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                //更新当前客户与单据
                DataRow head = dataOut.head();
                // Stores the customer code under cusCode, which selectProduct reads as the product
                // picker's customer filter.
                buff.setValue("cusCode", head.getString("CusCode_"));
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");
                // A draft is recorded in the shopping handler with its current line count, so
                // picked products can be added to it. Any other status removes the record.
                ShoppingImpl shop = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);
                if (status == 0)
                    shop.write(TBType.CC, tbNo, dataOut.size());
                else
                    shop.delete(TBType.CC, tbNo);
            }

            @Override
            public String getUpdateStatusService(int updateStatus) {
                // Maps the requested status to a service. 0 and 1 have their own services; every
                // other value, for example 2 or -1, goes to updateStatus3.
                if (updateStatus == 0) {
                    return "TAppTranCC.updateStatus0";
                } else if (updateStatus == 1) {
                    return "TAppTranCC.updateStatus1";
                } else {
                    return "TAppTranCC.updateStatus3";
                }
            }
        };
        build.setFormId("TFrmTranCC");
        build.setFormName("销售报价单");
        build.setServiceDownload("TAppTranCC.download");
        build.setServiceModify("TAppTranCC.modify");
        build.execute();

        return jspPage;
    }

    /**
     * Handles the page's save request. It downloads the stored document, overlays the submitted
     * head and the allowed line fields, recomputes local-currency prices, sends the whole document
     * to the modify service, and writes a ResultMessage to the response. It returns null because
     * the response has already been written.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranCC.modify")) {
            // An empty tbNo stops the request with a message and no service call.
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                this.getResponse().getWriter().print(rm);
                return null;
            }
        }
        LocalService svr1 = new LocalService(this, PdmServices.TAppTranCC.download.id());
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec()) {
            rm.setMessage(svr1.message());
            this.getResponse().getWriter().print(rm);
            return null;
        }
        DataSet dataOut = svr1.dataOut();
        // Submitted head values overwrite the downloaded head; lines are merged separately below.
        dataOut.head().copyValues(dataSet.head());
        {
            double currencyRate = dataOut.head().getDouble("CurrencyRate_");
            FieldDefs defs = new FieldDefs();
            // Only these seven line fields are copied from the submission. Other fields, such as
            // part code or unit, keep their downloaded values.
            for (String code : Arrays.asList("It_", "ExUP_", "MinNum_", "MaxNum_", "Remark_", "DeliveryTime_", "BoxExUP_"))
                defs.add(code);
            dataSet.first();
            while (dataSet.fetch()) {
                // Lines are matched by It_. A line number missing from the document aborts the
                // whole save before the modify call, so none of the submitted changes are stored.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
                // The local price is the original-currency price times the head rate, formatted to
                // at most four decimals. For example, ExUP_ 12.5 at rate 6.8 gives OriUP_ 85.
                dataOut.setValue("OriUP_", Utils.formatFloat("0.####", dataOut.getDouble("ExUP_") * currencyRate));
                dataOut.setValue("BoxOriUP_", Utils.formatFloat("0.####", dataOut.getDouble("BoxExUP_") * currencyRate));
            }
            if (dataSet.eof()) {
                while (dataOut.fetch()) {
                    dataOut.setValue("OriUP_", Utils.formatFloat("0.####", dataOut.getDouble("ExUP_") * currencyRate));
                    dataOut.setValue("BoxOriUP_", Utils.formatFloat("0.####", dataOut.getDouble("BoxExUP_") * currencyRate));
                }
            }
        }
        // The whole downloaded document, with merged lines, is sent as one modify call.
        ServiceSign svr = PdmServices.TAppTranCC.modify.callLocal(this, dataOut);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        } else {
            rm.setMessage(svr.message());
        }
        this.getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Deletes one body line by its It_ parameter and writes a ResultMessage to the response.
     * stopRun throws before the service call when the buffer holds no document number.
     */
    public IPage deleteBody() throws IOException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranCC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");
            DataValidateException.stopRun("缓存出错，找不到销售报价单号！", "".equals(tbNo));
            ServiceSign svr = PdmServices.TAppTranCC.delete.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
            } else {
                rm.setResult(true);
                rm.setMessage("删除成功！");
            }
        }
        this.getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Builds the single-line edit page through BuildModifyRecord, using the same form id and the
     * same download and modify services as the main edit page.
     */
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranCC", "销售报价单");
        header.addLeftMenu("TFrmTranCC.modify", "修改销售报价单");
        header.setPageTitle("修改销售报价单单身");

        return new BuildModifyRecord() {
            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow ds = search.current();
                jspPage.addScriptFile("js/make/cc/TFrmTranCC_modify-2.js");
                jspPage.addScriptCode(html -> html.print("page_main(%s);", ds.getInt("Status_")));
            }

            @Override
            public void initFields(UIFormVertical search, DataRow record) {
                //编辑品名规格
                StringField stringField = new StringField(search, "品名规格", "descSpec");
                // Shows the description, followed by the spec when one exists; for example, Desc
                // "Bolt" and Spec "M6" display as "Bolt，M6".
                stringField.createText((rs, html) -> {
                    String descSpec = rs.getString("Desc_");
                    String spec = rs.getString("Spec_");
                    if (!"".equals(spec)) {
                        descSpec += "，" + spec;
                    }
                    html.println(descSpec);
                }).setReadonly(true);
                //编辑单位
                new StringField(search, "单位", "Unit_").setReadonly(true);
                //编辑原币报价
                new DoubleField(search, "原币报价", "ExUP_").setOnclick("this.select()");
                //编辑备注
                new StringField(search, "备注", "Remark_");
            }

            @Override
            public void beforePost(DataSet dataIn) {
                double currencyRate = dataIn.head().getDouble("CurrencyRate_");
                dataIn.first();
                while (dataIn.fetch()) {
                    dataIn.setValue("OriUP_", Utils.formatFloat("0.####", dataIn.getDouble("ExUP_") * currencyRate));
                    dataIn.setValue("BoxOriUP_", Utils.formatFloat("0.####", dataIn.getDouble("BoxExUP_") * currencyRate));
                }
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine("维护销售报价单单身");
            }
        }.build(jspPage, this, "TFrmTranCC", "TAppTranCC.download", "TAppTranCC.modify");
    }

    /**
     * Deletes one line through the same delete service as deleteBody. The outcome goes under "msg"
     * in the edit-page buffer, and the request redirects to the edit page.
     */
    public IPage contentDeleteBody() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranCC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");
            ServiceSign svr = PdmServices.TAppTranCC.delete.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }
        return new RedirectPage(this, "TFrmTranCC.modify");
    }

    /**
     * Starts creation. It clears any earlier append state, then prepares the customer picker's
     * buffer with its title, mode "0", return page and target TFrmTranCC.append, and redirects to
     * the picker.
     */
    public Object appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranCC.append")) {
            buff.clear();
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectCusInfo")) {
            buff.setValue("salesMode", "0");
            buff.setValue("selectTitle", "选择客户");
            buff.setValue("proirPage", "TFrmTranCC");
            buff.setValue("selectTarget", "TFrmTranCC.append");
        }
        return new RedirectPage(this, "SelectCusInfo");
    }

    /**
     * Creates the document for the picked customer. The customer code is read through getValue on
     * the append buffer, and an empty code stops the run before any service call.
     */
    public IPage append() throws DataValidateException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranCC.append")) {
            String cusCode = jspPage.getValue(buff, "code");
            DataValidateException.stopRun("客户代码不允许为空！", "".equals(cusCode));
            CusInfoEntity entity = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).orElse(null);
            DataRow headIn = new DataRow();
            headIn.setValue("CusCode_", cusCode);
            // With the currency-rate menu, the customer's own currency is used; otherwise the
            // default currency comes from the CurrencyRate bean.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                headIn.setValue("CurrencyCode_", entity.getCurrency_());
            } else {
                headIn.setValue("CurrencyCode_", currencyRate.getDefaultCurrency(this));
            }
            // The rate is the currency head's newest rate, or 1.0 when no head row is found. At
            // 1.0, original and local prices come out equal.
            headIn.setValue("CurrencyRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class, headIn.getString("CurrencyCode_")).map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
            // A failed append throws WorkingException. On success, the service returns the new
            // number and the browser is sent to its edit page.
            ServiceSign svr = PdmServices.TAppTranCC.append.callLocal(this, headIn);
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }

            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmTranCC.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Opens the product picker configured for this function, filtered by the cusCode stored under
     * the picker's owner page buffer key.
     */
    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranCC.selectProduct");
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, this.getUserCode(), gather.getOwnerPage()));
        return gather.exec("CusCode_", buff.getString("cusCode"));
    }

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) {
        if (items.isEmpty()) {
            return;
        }
        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranCC.modify")) {
            tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                sh.addMessage("缓存出错，找不到销售报价单号！");
                return;
            }
        }
        ServiceSign svr = PdmServices.TAppTranCC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            sh.addMessage(svr.message());
            return;
        }
        DataSet dataOut = svr.dataOut();
        String cusCode = dataOut.head().getString("CusCode_");
        double currencyRate = dataOut.head().getDouble("CurrencyRate_");
        for (ShopRecord item : items) {
            String partCode = item.getPartCode();
            // Looks up each part's price for this document's customer through the order product
            // service.
            ServiceSign svr2 = TradeServices.TAppTranOD.SelectProduct.callLocal(this, DataRow.of("Code_", partCode, "CusCode_", cusCode));
            if (svr2.isFail()) {
                sh.addMessage(svr2.message());
                return;
            }
            DataSet dataSet = svr2.dataOut();

            // With the grade option off, a part may appear only once per document. With it on,
            // repeats are allowed, because each line can carry its own quantity tier.
            if (!CusQuotationGrade.isOn(this)) {
                if (dataOut.locate("PartCode_", partCode)) {
                    String msg = "商品【%s,%s】的已存在销售报价单中";
                    sh.addMessage(String.format(msg, dataOut.getString("Desc_"), dataOut.getString("Spec_")));
                    return;
                }
            }
            // A new line's It_ is its record position, so appending to three lines gives 4. ExUP_
            // is the local price divided by the head rate, and the box price multiplies that by
            // Rate1_. For example, OriUP_ 68 at rate 6.8 with Rate1_ 12 gives ExUP_ 10 and
            // BoxExUP_ 120, while BoxOriUP_ takes OriUP_ as it is.
            dataOut.append();
            dataOut.copyRecord(dataSet.current(), "Desc_", "Spec_", "Unit_");
            dataOut.setValue("It_", dataOut.recNo());
            dataOut.setValue("BoxNum_", dataSet.getDouble("Rate1_"));
            dataOut.setValue("PartCode_", partCode);
            dataOut.setValue("OriUP_", dataSet.getDouble("OriUP_"));
            dataOut.setValue("ExUP_", dataSet.getDouble("OriUP_") / currencyRate);
            dataOut.setValue("BoxUnit_", dataSet.getString("Unit1_"));
            dataOut.setValue("BoxOriUP_", dataSet.getDouble("OriUP_"));
            dataOut.setValue("BoxExUP_", Utils.formatFloat("0.####", (dataSet.getDouble("OriUP_") / currencyRate) * dataSet.getDouble("Rate1_")));
        }
        // All new lines are saved in one modify call.
        ServiceSign svr3 = PdmServices.TAppTranCC.modify.callLocal(this, dataOut);
        if (svr3.isFail()) {
            sh.addMessage(svr3.message());
            return;
        }
        // On success, the handle gets the document number and line count, and the shopping record
        // is refreshed with the new line count.
        sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
        sh.setResult(true);
        sh.setNum(dataOut.size());

        ShoppingImpl shop = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);
        shop.write(TBType.CC, tbNo, dataOut.size());
    }

    /**
     * Builds the line-level quotation search. It reuses the creator restriction from execute but
     * keeps its search values in a separate buffer named "TFrmTranCC.search".
     */
    public IPage searchTranB() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranCC", "销售报价单");
        header.setPageTitle("销售报价查询");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranCC.search")) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranCC.searchTranB").buffer(buff).dataRow(new DataRow()).strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_searchTranB_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchTranB_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_").autofocus(true));

            search.dataRow().setValue("MaxRecord_", 500);

            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}"));
            // The date range defaults to the first and last day of the current month.
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate()).setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            search.addBlock(formStyle.getCodeName("客户简称", "CusCode_", DialogConfig.showCusDialog()).placeholder("点击选择获取客户"));

            // “显示全部客户单据”为否时，只显示当前登录用户的资料并禁止修改。
            boolean showAllCus = ShowAllCus.isOn(this);

            if (showAllCus) {
                search.addBlock(formStyle.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog()).placeholder("请点击获取制单人员"));
            } else {
                search.addBlock(formStyle.getHiddenField("AppUser_", "AppUser_"));
                search.addBlock(formStyle.getString("制单人员", "AppUser__name").readonly(true));
                search.buffer().setValue("AppUser_", this.getUserCode());
                search.dataRow().setValue("AppUser__name", UserList.getName(this.getUserCode()));
                search.buffer().setValue("AppUser__name", UserList.getName(this.getUserCode()));
            }

            search.addBlock(formStyle.getString("报价单号", "TBNo_")).display(display);
            search.dataRow().setValue("TBNo_", "CC*");
            search.addBlock(site.obvoro.common.ui.StatusField.get("Status_"));
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            ServiceSign svr = PdmServices.TAppTranCC.searchTranB.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            // The number column also uses It_, so each row refers to a specific line of a
            // document.
            TBLinkField col1 = new TBLinkField(grid, "报价单号", "TBNo_", "It_");
            CusField col2 = new CusField(grid, "客户简称", "CusCode_", "CusName_");
            col2.createUrl((record, url) -> {
                url.setSite("CusInfo");
                url.putParam("code", record.getString("CusCode_"));
                // The customer link returns to this search page rather than the list page.
                url.putParam("url", this.getClass().getSimpleName() + ".searchTranB");
            });

            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setShortName("");
            StringField col4 = new StringField(grid, "单位", "Unit_", 3);

            DoubleField col8 = new DoubleField(grid, "原币报价", "ExUP_", 4);
            DoubleField col5 = new DoubleField(grid, "单价", "OriUP_", 3);
            StringField col9 = new StringField(grid, "币别", "CurrencyCode_", 4);
            DoubleField col10 = new DoubleField(grid, "汇率", "CurrencyRate_");
            RadioField col6 = new RadioField(grid, "确认否", "Final_", 3);
            col6.add("未确认", "已确认").setAlign("center");

            DoubleField col11 = new DoubleField(grid, "最小批量", "MinNum_", 0);
            DoubleField col12 = new DoubleField(grid, "最大批量", "MaxNum_", 0);
            // The tier columns get width 4 only when the grade option is on; otherwise their width
            // stays 0.
            if (CusQuotationGrade.isOn(this)) {
                col11.setWidth(4);
                col12.setWidth(4);
            }

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            StringField col7 = new StringField(line1, "备注", "Remark_", 6);

            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // Phones regroup the columns into stacked table lines, with the remark last.
            if (getClient().isPhone()) {
                AbstractGridLine master = grid.addLine();
                master.addItem(it, col3);
                grid.addLine().addItem(col2, col4).setTable(true);
                grid.addLine().addItem(col1, col6).setTable(true);
                grid.addLine().addItem(col8, col5).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
                grid.addLine().addItem(col7);
            } else {
                // On other clients, the remark line is hidden for records whose remark is empty.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("查询销售报价明细");
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName("销售报价单");
            url.setSite("TFrmTranCC");

        }
        return jspPage;
    }

    /**
     * Serves both the upload form and its two actions in one request. The flags exportTemplate and
     * importFile, set by the buttons whose data is "true", choose whether to send the template or
     * to import the uploaded files into the document under edit.
     */
    public IPage importExcel() throws IllegalArgumentException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranCC", "销售报价单");
        header.addLeftMenu("TFrmTranCC.modify", "修改销售报价单");
        header.setPageTitle("从Excel文件导入");

        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine("注：若excel文件数据较多，建议您分多次进行导入！");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("objType", this.getRequest().getParameter("objType"));
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");

        // Shows a waiting message as soon as the import button is clicked.
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" showMsg('系统正在导入您的商品资料...');");
            html.print("});");
        });
        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmTranCC.import");
            imp.init();

            // 客户报价单等级
            if (CusQuotationGrade.isOn(this)) {
                ImportNumberColumn col1 = new ImportNumberColumn();
                col1.setCode("MinNum_");
                col1.setName("最小批量");
                ImportNumberColumn col2 = new ImportNumberColumn();
                col2.setCode("MaxNum_");
                col2.setName("最大批量");
                imp.getTemplate().getColumns().add(col1);
                imp.getTemplate().getColumns().add(col2);
            }

            // 销售价签
            if (EnableMultiUnitQuotePriceCC.isOn(this)) {
                ImportNumberColumn col1 = new ImportNumberColumn();
                col1.setCode("BoxExUP_");
                col1.setName("包装报价");
                imp.getTemplate().getColumns().add(col1);
            }

            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                // The template is written straight to the response, so no page is returned.
                imp.exportTemplate();
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dset = imp.dataSet();
                // An import with no uploaded file returns the form with a prompt.
                if (dset.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                    return jspPage;
                }


                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranCC.modify")) {
                    String tbNo = jspPage.getValue(buff, "tbNo");
                    // Each uploaded file is parsed and saved through its own excelModify call. A
                    // file saved before a later one fails stays saved; the later error is shown on
                    // the form through the catch blocks below.
                    while (dset.fetch()) {
                        DataSet dataSet = imp.readFileData(dset.current());
                        excelModify(dataSet, tbNo);
                    }
                    // After every file succeeds, the success message is left under "msg" in the
                    // edit-page buffer, and the request redirects there.
                    buff.setValue("msg", "批次导入商品修改成功！");
                    return new RedirectPage(this, "TFrmTranCC.modify");
                }
            }
        } catch (ColumnValidateException err) {
            // Row and column in the exception are zero-based; row 0, column 2 is shown as
            // "第1行第3列".
            new UIText(form).setText(String.format("<p>%s</p>", String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage())));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
            return jspPage;
        }
        return jspPage;
    }

    /**
     * Merges one file's rows into the stored document and saves it with one modify call. The
     * downloaded lines and head are copied into a fresh set first. Each row is then checked: an
     * empty part code throws DataValidateException, a failed product lookup throws
     * WorkingException, and an empty lookup result throws PartNotFindException. All of these throw
     * before the modify call, so none of that file's rows are saved.
     */
    private void excelModify(DataSet dataSet, String tbNo) throws PartNotFindException, WorkingException, DataValidateException {
        ServiceSign svr1 = PdmServices.TAppTranCC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr1.isFail()) {
            throw new WorkingException(svr1.message());
        }
        DataRow head1 = svr1.dataOut().head();
        DataSet dataOut1 = svr1.dataOut();
        double currencyRate = head1.getDouble("CurrencyRate_");

        DataSet dataIn = new DataSet();
        dataIn.appendDataSet(dataOut1);
        DataRow headIn = dataIn.head();
        headIn.copyValues(head1);

        boolean isCusGrade = CusQuotationGrade.isOn(this);
        dataSet.first();
        while (dataSet.fetch()) {
            if ("".equals(dataSet.getString("PartCode_")))
                throw new DataValidateException("商品编号不允许为空！");
            ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                    DataRow.of("CusCode_", head1.getString("CusCode_"), "Code_", dataSet.getString("PartCode_")));
            if (svr.isFail())
                throw new WorkingException(svr.message());
            DataSet data = svr.dataOut();

            if (data.eof()) {
                throw new PartNotFindException(dataSet.getString("PartCode_"));
            }

            //客户报价单等级
            if (!isCusGrade && dataIn.locate("PartCode_", dataSet.getString("PartCode_"))) {
                dataIn.edit();
            } else {
                dataIn.append();
                dataIn.setValue("It_", dataIn.recNo());
                dataIn.setValue("PartCode_", dataSet.getString("PartCode_"));
                dataIn.setValue("Desc_", dataSet.getString("Desc_"));
                dataIn.setValue("Spec_", dataSet.getString("Spec_"));
                dataIn.setValue("Unit_", dataSet.getString("Unit_"));
            }

            // The local price is the file price times the head rate, and the confirmed flag is
            // reset to false on every touched line.
            dataIn.setValue("ExUP_", dataSet.getDouble("ExUP_"));
            dataIn.setValue("OriUP_", dataSet.getDouble("ExUP_") * currencyRate);
            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
            dataIn.setValue("Final_", false);

            // 销售价签
            if (EnableMultiUnitQuotePriceCC.isOn(this)) {
                // The box quantity is the product's Rate1_, or 1 when that is 0, so the divisions
                // below never divide by zero. A non-zero box price from the file drives the unit
                // prices: BoxExUP_ 120 with box quantity 12 at rate 6.8 gives ExUP_ 10 and both
                // OriUP_ and BoxOriUP_ 68. Otherwise, the box price is derived as OriUP_ divided
                // by rate times box quantity.
                dataIn.setValue("BoxNum_", data.getDouble("Rate1_") == 0 ? 1 : data.getDouble("Rate1_"));
                dataIn.setValue("BoxUnit_", data.getString("Unit1_"));
                //包装报价
                double boxExUP = dataSet.getDouble("BoxExUP_");
                if (boxExUP != 0) {
                    dataIn.setValue("BoxExUP_", boxExUP);
                    dataIn.setValue("OriUP_", boxExUP / dataIn.getDouble("BoxNum_") * currencyRate);
                    dataIn.setValue("BoxOriUP_", boxExUP / dataIn.getDouble("BoxNum_") * currencyRate);
                    dataIn.setValue("ExUP_", boxExUP / dataIn.getDouble("BoxNum_"));
                } else {
                    dataIn.setValue("BoxExUP_", Utils.formatFloat("0.####", (dataIn.getDouble("OriUP_") / currencyRate) * dataIn.getDouble("BoxNum_")));
                    dataIn.setValue("BoxOriUP_", dataIn.getDouble("OriUP_"));
                }
            }

            //客户报价单等级
            if (dataSet.current().hasValue("MinNum_")) {
                dataIn.setValue("MinNum_", dataSet.getDouble("MinNum_"));
            }
            if (dataSet.current().hasValue("MaxNum_")) {
                dataIn.setValue("MaxNum_", dataSet.getDouble("MaxNum_"));
            }

        }
        // A failed save throws WorkingException, which importExcel shows on its form.
        ServiceSign svr2 = PdmServices.TAppTranCC.modify.callLocal(this, dataIn);
        if (svr2.isFail()) throw new WorkingException(svr2.message());
    }

    /**
     * Writes the quotation as a PDF straight to the response, using the detail data for the tbNo
     * parameter. When that service fails, ExportPdf writes the service message instead.
     */
    public void printPDFCC() throws IOException, DocumentException {
        String tbNo = this.getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, PdmServices.TAppTranCC.GetDetailData.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranCCReport export = new TranCCReport(this.getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Passes the function id on to the base class's default dispatch.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
