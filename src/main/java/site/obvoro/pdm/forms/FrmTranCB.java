/*
 * Lists, creates and edits outsourced purchase quotation documents of type CB, each a head
 * (supplier, currency, tax) with lines of product prices. The flow runs from the list in execute,
 * through appendStep1 and the supplier picker into appendHead, then to the modify page. From
 * there, lines are added through selectProduct and appendBody, through importExcel and
 * excelModify, or edited through saveData and deleteBody. These actions share per-user memory
 * buffers: "FrmTranCB" carries a one-shot message for the list, and "FrmTranCB.modify" carries the
 * current tbNo that line actions read. Prices are kept in step by one chain: OriUP_ is ExUP_ times
 * CurrencyRate_, and TaxUP_ is OriUP_ times one plus TaxRate_.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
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
import cn.cerc.mis.excel.input.ImportColumn;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.excel.input.ImportNumberColumn;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePrice;
import site.obvoro.common.admin.options.corp.SupplyQuotationGrade;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.CustomModifyDocument;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.SupField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Web form bound to the "make.stdcost.material" permission and created as a prototype bean, so
 * each request gets its own instance with its own injected fields.
 */
@Webform(module = "TPur", name = "委外采购报价单", group = MenuGroupEnum.日常操作)
@Permission("make.stdcost.material")
@Component
@Scope("prototype")
public class FrmTranCB extends CustomForm implements ShoppingForm {

    /**
     * Injected currency service, read only by appendHead to find the default currency; saveData,
     * appendBody and excelModify declare a local double of the same name that hides this field
     * inside them.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the list page: a search form whose values are kept in the user's "FrmTranCB" buffer,
     * a call to the part-supply search service, a grid of matching documents, help text and a link
     * to the detail search.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("委外采购报价单");
        UIFooter footer = jspPage.getFooter();
        // The "增加单据" button that starts appendStep1 appears only when the passport grants append
        // rights on the form's permission code.
        PassportRecord ps = new PassportRecord(this, "make.stdcost.material");
        if (ps.isAppend())
            footer.addButton("增加单据", "FrmTranCB.appendStep1");

        // The buffer is closed when the block ends, so the search values and the cleared message
        // are written back before the page returns.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmTranCB")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            // strict(false) and a fresh DataRow let the form accept fields that the blocks below
            // add one by one.
            search.action("FrmTranCB").buffer(buff).dataRow(new DataRow())
                    .strict(false);
            // On phones the supplier and user filters start hidden; on other clients they become
            // selectable, and a separate PC template id is used.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("报价单号", "TBNo_"), "MaxRecord_"));
            // Defaults are written before loadConfig and readAll, so a posted search replaces
            // them. By default the search uses the "CB*" number pattern, at most 500 records,
            // today for both dates, and status "-2".
            search.dataRow().setValue("TBNo_", "CB*");
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(formStyle
                    .getCodeName("供应商名称", "SupCode_",
                            new String[]{DialogConfig.showSupDialog()})
                    .placeholder("点击选择获取供应商")).display(display);
            search.addBlock(formStyle
                    .getDateRange("单号日期", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_From", new FastDate());
            search.dataRow().setValue("TBDate_To", new FastDate());
            boolean showAllCus = ShowAllCus.isOn(this);
            if (showAllCus) {
                search.addBlock(formStyle
                        .getCodeName("制单人员", "AppUser_",
                                new String[]{DialogConfig.showUserDialog()})
                        .placeholder("请点击获取制单人员")).display(display);
            }
            search.addBlock(StatusField.get("Status_"));
            search.dataRow().setValue("Status_", "-2");
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // TB_ is set after readAll, so the request cannot change the document type sent to the
            // search service.
            search.dataRow().setValue("TB_", TBType.CB.name());
            ServiceSign svr = PdmServices.TAppPartSupply.Search_PartSupply
                    .callLocal(this, search.dataRow());
            // On a failed search only the message is shown, and no grid or toolbar is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);

            // The number column links each row to FrmTranCB.modify with its TBNo_ as the tbNo
            // parameter.
            AbstractField col1 = new TBNoField(grid, "报价单号", "TBNo_", "Status_").setShortName("");
            col1.createUrl((record, url) -> {
                url.setSite("FrmTranCB.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            DateField col2 = new DateField(grid, "单据日期", "TBDate_");
            SupField col3 = new SupField(grid, "供应商简称", "SupCode_", "SupName_");
            StringField col4 = new StringField(grid, "管理编号", "ManageNo_", 6);
            StringField col5 = new StringField(grid, "备注", "Remark_", 6);

            // Explicit lines are added only for phones, grouping the fields into a card layout;
            // other clients keep the grid's column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("用于向供应商委外建立的报价管理");
            section1.addLine("要查询详细的商品报价，请点击左侧【委外采购报价查询】");

            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName("委外采购报价查询");
            url.setSite("FrmTranCB.searchOutPriceDetail");

            // The message is one-shot: appendHead stores a failure text in this buffer, and it is
            // shown once and then cleared so a reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Deletes one line, named by the "it" request parameter, from the document whose number is
     * held in the "FrmTranCB.modify" buffer, saves the document, and writes a ResultMessage to the
     * response instead of returning a page.
     */
    public IPage deleteBody() throws IOException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmTranCB.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");
            // stopRun throws DataValidateException when the condition is true, so an empty
            // buffered tbNo ends the call before the record is opened.
            DataValidateException.stopRun("缓存出错，找不到委外采购报价单号！",
                    "".equals(tbNo));
            // The record object is closed by try-with-resources even when modify fails.
            try (TFrmPartSupplyRecord obj = new TFrmPartSupplyRecord(this)) {
                DataSet dsCD = obj.open(tbNo);
                if (dsCD.locate("It_", it)) {
                    dsCD.delete();
                }
                if (!obj.modify()) {
                    rm.setMessage(obj.getMessage());
                } else {
                    rm.setResult(true);
                    rm.setMessage("删除成功！");
                }
            }
        }
        // The result flag is set true only when modify succeeds. If no row has the posted It_,
        // nothing is deleted and modify still runs.
        this.getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Saves grid edits posted as JSON in the "data" parameter. It downloads the whole document,
     * merges the posted head and a fixed set of line fields into it, recomputes derived prices,
     * and sends the result to the modify service. The answer is printed as a ResultMessage and
     * null is returned.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmTranCB.modify")) {
            // Without a buffered document number there is nothing to merge into, so the call stops
            // with a message before any service is called.
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                this.getResponse().getWriter().print(rm);
                return null;
            }
        }

        // The current stored document is downloaded first, so fields absent from the post keep
        // their saved values.
        LocalService svr1 = new LocalService(this, PdmServices.TAppPartSupply.download.id());
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec()) {
            rm.setMessage(svr1.message());
            this.getResponse().getWriter().print(rm);
            return null;
        }

        DataSet dataOut = svr1.dataOut();
        // Posted head values overwrite the downloaded head, and the rate and tax rate are read
        // afterwards, so a posted CurrencyRate_ or TaxRate_ is the one used below.
        dataOut.head().copyValues(dataSet.head());
        double currencyRate = dataOut.head().getDouble("CurrencyRate_");
        double taxRate = dataOut.head().getDouble("TaxRate_");

        // Only these seven fields are copied from each posted line; any other posted line field is
        // ignored.
        FieldDefs defs = new FieldDefs();
        for (String code : Arrays.asList("It_", "ExUP_", "MinNum_", "MaxNum_", "Remark_", "TaxUP_", "BoxExUP_")) {
            defs.add(code);
        }

        dataSet.first();
        while (dataSet.fetch()) {
            // Lines are matched by It_. A posted It_ with no stored line stops the whole save with
            // a message, and no partial change is sent.
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                this.getResponse().getWriter().print(rm);
                return null;
            }
            dataOut.copyRecord(dataSet.current(), defs);
            // Derived prices are rounded to at most four decimals by the "0.####" pattern. For
            // example, ExUP_ 10 at rate 7.2 gives OriUP_ 72.
            dataOut.setValue("OriUP_", Utils.formatFloat("0.####", dataOut.getDouble("ExUP_") * currencyRate));
            dataOut.setValue("BoxOriUP_", Utils.formatFloat("0.####", dataOut.getDouble("BoxExUP_") * currencyRate));
        }
        // After the posted lines are exhausted, this pass walks the dataOut rows reached by fetch
        // and also refreshes TaxUP_. With OriUP_ 72 and TaxRate_ 0.13, TaxUP_ becomes 81.36.
        if (dataSet.eof()) {
            while (dataOut.fetch()) {
                dataOut.setValue("OriUP_", Utils.formatFloat("0.####", dataOut.getDouble("ExUP_") * currencyRate));
                dataOut.setValue("BoxOriUP_", Utils.formatFloat("0.####", dataOut.getDouble("BoxExUP_") * currencyRate));
                dataOut.setValue("TaxUP_", Utils.formatFloat("0.####", dataOut.getDouble("OriUP_") * (1 + taxRate)));
            }
        }
        ServiceSign svr = PdmServices.TAppPartSupply.modify.callLocal(this, dataOut);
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
     * Starts a new document by handing off to the shared supplier picker. It writes the picker's
     * settings into the user's "SelectSupInfo" buffer, then redirects there.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "SelectSupInfo")) {
            // selectTarget tells the picker where to send the chosen supplier; appendHead reads it
            // from the "code" request parameter.
            buff.setValue("selectTarget", "FrmTranCB.appendHead");
            buff.setValue("proirPage", "TFrmDeptInfo");
            buff.setValue("selectTitle", "选择供应商");
        }
        return new RedirectPage(this, "SelectSupInfo");
    }

    /**
     * Creates the document head for the chosen supplier. It fills in the type, an editable status
     * of 0, today's date, the supplier's tax settings, and a currency with its latest rate, then
     * appends the record. It redirects either back to the list with an error or to the modify page
     * of the new number.
     */
    public IPage appendHead() throws SupNotFindException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmTranCB")) {
            try (TFrmPartSupplyRecord obj = new TFrmPartSupplyRecord(this)) {
                String supCode = this.getRequest().getParameter("code");
                DataRow head = obj.dataSet.head();
                head.setValue("TB_", TBType.CB.name());
                head.setValue("Status_", 0);
                head.setValue("SupCode_", supCode);
                head.setValue("Final_", false);
                head.setValue("TBDate_", new FastDate());

                // An unknown supplier code ends the call with SupNotFindException before anything
                // is stored.
                SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode)
                        .orElseThrow(() -> new SupNotFindException(supCode));
                head.setValue("TaxType_", supInfo.getTaxType_());
                head.setValue("TaxRate_", supInfo.getTaxRate_());

                // With the currency-rate menu ordered, the supplier's own currency is used;
                // otherwise the default currency from the injected service is used.
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    head.setValue("CurrencyCode_", supInfo.getCurrency_());
                } else {
                    head.setValue("CurrencyCode_", currencyRate.getDefaultCurrency(this));
                }
                // The rate is the currency's NewRate_, or 1.0 when no currency head exists for the
                // code, so later multiplications never start from a missing rate.
                head.setValue("CurrencyRate_", EntityQuery
                        .findOne(this, CurrencyHeadEntity.class, head.getString("CurrencyCode_"))
                        .map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
                // On failure the message goes to the list's "FrmTranCB" buffer, where execute
                // shows it once after the redirect.
                if (!obj.append()) {
                    buff.setValue("msg", obj.getMessage());
                    return new RedirectPage(this, "FrmTranCB");
                }
                // The number is read after append, so it is the one held in the record's head once
                // the append has run.
                String tbNo = obj.dataSet.head().getString("TBNo_");
                return new RedirectPage(this,
                        String.format("FrmTranCB.modify?tbNo=%s", tbNo));
            }
        }
    }

    /**
     * Builds the edit page through CustomModifyDocument, which drives the page with the download,
     * modify and update-status service ids set at the end. The overridden hooks below decide the
     * fields, buttons, totals, links and buffer values. A status of 0 means editable throughout:
     * the price, batch and remark cells, the delete column and the add button depend on it.
     */
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCB", "委外采购报价单");
        header.setPageTitle("修改委外采购报价单");
        // Both option flags are read once here and captured by the anonymous class, so every hook
        // of one page uses the same values.
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
        boolean supGrage = SupplyQuotationGrade.isOn(this);
        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {
            @Override
            public void initScript(UIFormHorizontal search) {
                jspPage.addScriptFile("js/make/cc/TFrmPartSupply_modify-2.js");
                // The status is passed to the page script, together with the user's auto-save
                // interval from TranAutoSave.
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
                new CodeNameField(search, "供应商简称", "SupCode_").setNameField("ShortName_").setReadonly(true);
                new StringField(search, "报价单号", "TBNo_").setReadonly(true);
                new DateField(search, "单据日期", "TBDate_")
                        .setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd")
                        .setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
                new StringField(search, "管理编号", "ManageNo_");

                // Tax type and tax rate are shown, read-only, only when the corp number equals
                // "131001".
                if ("131001".equals(getCorpNo())) {
                    new OptionField(search, "税别", "TaxType_").put("0", "零税")
                            .put("1", "应税外加").put("2", "应税内含").setReadonly(true);
                    new StringField(search, "税率", "TaxRate_").setReadonly(true);
                }
                new StringField(search, "备注", "Remark_");
                new DateField(search, "失效日期", "EndDate_")
                        .setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd")
                        .setPattern("\\d{4}-\\d{2}-\\d{2}");

                // Without the currency-rate menu the rate field is hidden and forced to 1, so on
                // this page foreign and local prices are equal.
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    new StringField(search, "币别", "CurrencyCode_").setReadonly(true);
                    new DoubleField(search, "汇率", "CurrencyRate_").setReadonly(true);
                } else {
                    new DoubleField(search, "汇率", "CurrencyRate_").setHidden(true);
                    search.current().setValue("CurrencyRate_", 1);
                }
                new UserField(search, "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(search, "建档人员", "AppUser_", "AppName").setReadonly(true);
            }

            // Defines the line grid. The price, package-price and tax-price cells are editable
            // only at status 0 and call onGridEdit on change, and the batch limits are editable
            // only when quotation grading is on. The hook returns null rather than an operation
            // field.
            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                StringField it = new StringField(grid, "序", "It_", 2);
                it.setAlign("center");
                it.setShortName("");

                AbstractField col8 = new StringField(grid, "商品编号", "PartCode_", 4);
                AbstractField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");

                StringField col2 = new StringField(grid, "单位", "Unit_", 3);

                DoubleField col3 = new DoubleField(grid, "原币报价", "ExUP_", 4);
                col3.setReadonly(status != 0);
                col3.getEditor().setOnUpdate("onGridEdit(this)");
                StringField col9 = null;
                DoubleField col10 = null;
                DoubleField col11 = null;
                // The package unit, package quantity and package price columns exist only with
                // multi-unit quoting on; otherwise col9 to col11 stay null and are used only
                // inside the matching multiQuote branch on phones.
                if (multiQuote) {
                    col9 = new StringField(grid, "包装单位", "BoxUnit_", 3);
                    col11 = new DoubleField(grid, "包装量", "BoxNum_", 4);
                    col10 = new DoubleField(grid, "包装报价", "BoxExUP_", 4);
                    col10.getEditor().setOnUpdate("onGridEdit(this)");
                    col10.setReadonly(status != 0);
                }

                DoubleField col7 = null;
                if ("131001".equals(getCorpNo())) {
                    col7 = new DoubleField(grid, "含税价", "TaxUP_", 4);
                    col7.setReadonly(status != 0);
                    col7.getEditor().setOnUpdate("onGridEdit(this)");
                }

                DoubleField col5 = new DoubleField(grid, "最小批量", "MinNum_", 0);
                DoubleField col6 = new DoubleField(grid, "最大批量", "MaxNum_", 0);

                if (supGrage) {
                    col6.setReadonly(status != 0).setWidth(4);
                    col5.setReadonly(status != 0).setWidth(4);
                }
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3).setField("opera2");
                opera2.setValue("备注").setName("备注");
                opera2.setShortName("");
                // Each row's remark link toggles the element with id "tr<recNo>_1"; for the third
                // row the URL is "javascript:displaySwitchID('tr3_1')".
                opera2.createUrl((DataRow record, UrlRecord url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

                // The delete column is added only while the document is editable.
                if (status == 0) {
                    grid.addComponent(fdDelete);
                }

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                StringField col4 = new StringField(line1, "备注", "Remark_", 6);
                col4.setReadonly(status != 0);
                // The remark sits on the second grid line and spans the rest of the master line
                // after the blank cell.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // On phones the fields are regrouped into card lines, and the delete field joins
                // the first line only at status 0.
                if (FrmTranCB.this.getClient().isPhone()) {
                    if (status == 0)
                        grid.addLine().addItem(it, col1, fdDelete);
                    else
                        grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    if (supGrage) {
                        grid.addLine().addItem(col5, col6).setTable(true);
                    }
                    if (multiQuote) {
                        grid.addLine().addItem(col9, col11).setTable(true);
                        grid.addLine().addItem(col10).setTable(true);
                    }
                    grid.addLine().addItem(col4).setTable(true);
                } else {
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col8);
                    // On other clients the remark line of a row is shown only when its Remark_ is
                    // not empty.
                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                    // The PC column layout comes from the stored grid settings for
                    // "FrmTranCB.modify", with the product code column passed as an extra item and
                    // editing allowed only at status 0.
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("FrmTranCB.modify", items, status == 0);
                }
                return null;
            }

            @Override
            public void initBottom(UIFooter footer, int status) {
                // The add button passes the current TBNo_ to selectProduct, and only an editable
                // document gets it.
                if (status == 0) {
                    footer.addButton("增加", "FrmTranCB.selectProduct?tbNo="
                            + this.dataOut().head().getString("TBNo_"));
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine("维护委外采购报价单的内容");
            }

            // Sums ExUP_ and BoxExUP_ over every line, starting from first(). The package total is
            // shown only with multi-unit quoting on. Empty documents show 0.
            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                double totalOriUP = 0.00;
                double totalBoxOriUP = 0.00;
                dataOut.first();
                while (dataOut.fetch()) {
                    totalOriUP += dataOut.getDouble("ExUP_");
                    totalBoxOriUP += dataOut.getDouble("BoxExUP_");
                }
                new StrongItem(section).setName("单价合计").setValue(totalOriUP).setId("totalOriUP");
                if (multiQuote) {
                    new StrongItem(section).setName("包装单价合计").setValue(totalBoxOriUP).setId("totalBoxOriUP");
                }
            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                // Batch import and the grid-layout link are offered only at status 0, and the
                // layout link is not offered on phones.
                int status = dataOut.head().getInt("Status_");
                if (status == 0) {
                    UISheetUrl section2 = new UISheetUrl(toolbar);
                    UrlRecord url3 = section2.addUrl();
                    url3.setName("批次导入商品");
                    url3.setSite("FrmTranCB.importExcel");

                    if (!FrmTranCB.this.getClient().isPhone()) {
                        section2.addUrl().setName("表格自定义").setSite("FrmTranCB.setCustomGrid");
                    }
                }
            }

            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
                UrlRecord url2 = section.addUrl();
                url2.setName("导出到Excel");
                url2.setSite("FrmTranCB.export");
                url2.putParam("service", getServiceDownload());
                url2.putParam("exportKey", getServiceDownloadExportKey());
            }

            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
            }

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                DataRow head = dataOut.head();
                buff.setValue("supCode", head.getString("SupCode_"));
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");
                // 用于购物车显示提示信息
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                if (status == 0) {
                    shop.write(TBType.CB, tbNo, dataOut.size());
                } else {
                    shop.delete(TBType.CB, tbNo);
                }
            }
        };
        build.setFormId("FrmTranCB");
        build.setFormName("委外采购报价单");
        build.setServiceDownload("TAppPartSupply.download");
        build.setServiceModify("TAppPartSupply.modify");
        build.setServiceUpdateStatus("TAppPartSupply.update_status");
        build.execute();
        return jspPage;
    }

    /**
     * Queues an Excel export for the modify page's data using the "TFrmPartSupply.export" key.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmTranCB.modify",
                "TFrmPartSupply.export");
    }

    /**
     * Opens the grid-column settings page for FrmTranCB.modify, with a breadcrumb of the purchase
     * module, the list and the edit page.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", "进货管理");
        page.addMenuPath("FrmTranCB", "委外采购报价单");
        page.addMenuPath("FrmTranCB.modify", "修改委外采购报价单");
        page.setOwnerPage("FrmTranCB.modify");
        page.setAction("FrmTranCB.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Opens the product picker configured for "FrmTranCB.selectProduct" and limits it to the
     * supplier of the document being edited.
     */
    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "FrmTranCB.selectProduct");
        // The Redis key is built with MemoryBuffer.buildKey from the user and the picker's owner
        // page, so the value is read from the same entry as the matching MemoryBuffer.
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm,
                getUserCode(), gather.getOwnerPage()));
        return gather.exec("SupCode_", buff.getString("supCode"));
    }

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmTranCB.modify")) {
            try (TFrmPartSupplyRecord obj = new TFrmPartSupplyRecord(this)) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                DataSet dsPatr = obj.open(tbNo);
                String supCode = dsPatr.head().getString("SupCode_");
                int taxType = dsPatr.head().getInt("TaxType_");
                double taxRate = dsPatr.head().getDouble("TaxRate_");
                double currencyRate = dsPatr.head().getDouble("CurrencyRate_");
                boolean supGrade = SupplyQuotationGrade.isOn(this);
                for (ShopRecord item : items) {
                    String partCode = item.getPartCode();
                    // A failed price lookup returns at once; lines appended for earlier items are
                    // discarded because modify is never reached.
                    ServiceSign svr = TradeServices.TAppTranDA.SelectProduct.callLocal(this, DataRow.of("SupCode_", supCode, "PartCode_", partCode));
                    if (svr.isFail()) {
                        sh.addMessage(svr.message());
                        return;
                    }

                    DataSet data = svr.dataOut();
                    // Without quotation grading a product may appear only once. One duplicate
                    // stops the whole batch before saving, and the message names the existing
                    // line's description and spec.
                    if (!supGrade && dsPatr.locate("PartCode_", partCode)) {
                        String msg = "品名规格【%s,%s】的物料已在清单中";
                        sh.addMessage(String.format(msg, dsPatr.getString("Desc_"), dsPatr.getString("Spec_")));
                        return;
                    }

                    dsPatr.append();
                    dsPatr.copyRecord(data.current(), "Desc_", "Spec_", "Unit_");
                    // It_ takes the new row's record number, so after three existing lines the
                    // appended line gets It_ 4.
                    dsPatr.setValue("It_", dsPatr.recNo());
                    dsPatr.setValue("BoxNum_", data.getDouble("Rate1_"));
                    dsPatr.setValue("OriUP_", data.getDouble("OriUP_"));
                    // The looked-up price is in local currency, so ExUP_ divides by the rate.
                    // OriUP_ 72 at rate 7.2 gives ExUP_ 10, and with Rate1_ 12 the package price
                    // BoxExUP_ is 120.
                    dsPatr.setValue("ExUP_", Utils.formatFloat("0.####", data.getDouble("OriUP_") / currencyRate));
                    dsPatr.setValue("BoxUnit_", data.getString("Unit1_"));
                    dsPatr.setValue("BoxOriUP_", data.getDouble("OriUP_"));
                    dsPatr.setValue("BoxExUP_", Utils.formatFloat("0.####", data.getDouble("OriUP_") / currencyRate * data.getDouble("Rate1_")));
                    // Tax type 0 keeps TaxUP_ equal to OriUP_; any other type adds the tax rate,
                    // so 72 at 0.13 gives 81.36.
                    if (taxType == 0) {
                        dsPatr.setValue("TaxUP_", dsPatr.getDouble("OriUP_"));
                    } else {
                        dsPatr.setValue("TaxUP_", Utils.formatFloat("0.####", (dsPatr.getDouble("OriUP_") * (1 + taxRate))));
                    }
                    dsPatr.setValue("TBNo_", tbNo);
                    dsPatr.setValue("PartCode_", partCode);
                    dsPatr.setValue("Final_", false);
                }
                if (!obj.modify()) {
                    sh.addMessage(obj.getMessage());
                    return;
                }

                sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
                sh.setResult(true);
                sh.setNum(dsPatr.size());
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                shop.write(TBType.CB, tbNo, dsPatr.size());
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Searches individual quotation lines of CB documents, by product, date range, supplier,
     * creator, status and number, and shows them in a grid with an Excel export link for the same
     * query.
     */
    public IPage searchOutPriceDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCB", "委外采购报价单");
        header.setPageTitle("委外采购报价查询");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("委外采购报价单查询。");

        // Only the one-shot message uses this page's own buffer key; the search values are also
        // kept in it through buffer(buff).
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmTranCB.searchOutPriceDetail")) {
            jspPage.addScriptCode((html) -> {
                html.print("clearNearHidden();");
            });
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmTranCB.searchOutPriceDetail").buffer(buff).dataRow(new DataRow())
                    .strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(formStyle.getString("商品查询", "PartCode_").autofocus(true)));
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}")
                    .required(true));
            // The date range is required and defaults to the start of the current month through
            // today.
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof());
            search.dataRow().setValue("TBDate_To", new FastDate());
            search.addBlock(formStyle
                    .getCodeName("供应商名称", "SupCode_",
                            new String[]{DialogConfig.showSupDialog()})
                    .placeholder("点击选择获取供应商名称")).display(display);
            search.addBlock(formStyle
                    .getCodeName("制单人员", "AppUser_",
                            new String[]{DialogConfig.showUserDialog()})
                    .placeholder("点击选择获取打单人员")).display(display);
            search.addBlock(StatusField.get("Status_"));
            search.dataRow().setValue("Status_", "-2");
            search.addBlock(formStyle.getString("报价单号", "TBNo_"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // As on the list page, the document type is fixed after the request is read.
            search.dataRow().setValue("TB_", TBType.CB.name());
            ServiceSign svr = PdmServices.TAppPartSupply.Search_PartSupplyBDetail.callLocal(
                    this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            it.setShortName("");
            TBLinkField col1 = new TBLinkField(grid, "单号-序", "TBNo_", "It_");
            DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
            col2.setShortName("");
            SupField col3 = new SupField(grid, "供应商名称", "SupCode_", "SupName_");
            StringField col4 = new StringField(grid, "单位", "Unit_", 2);
            col4.setAlign("center");
            DoubleField col5 = new DoubleField(grid, "原币报价", "ExUP_", 4);
            DoubleField col8 = new DoubleField(grid, "母币报价", "OriUP_", 4);
            StringField col9 = new StringField(grid, "币别", "CurrencyCode_", 4);
            DoubleField col10 = new DoubleField(grid, "汇率", "CurrencyRate_");
            BooleanField col6 = new BooleanField(grid, "确认否", "Final_");
            col6.setAlign("center");
            DoubleField col11 = new DoubleField(grid, "最小批量", "MinNum_", 0);
            DoubleField col12 = new DoubleField(grid, "最大批量", "MaxNum_", 0);
            if (SupplyQuotationGrade.isOn(this)) {
                col11.setWidth(4);
                col12.setWidth(4);
            }
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
            StringField col13 = null;
            DoubleField col14 = null;
            DoubleField col15 = null;
            DoubleField col16 = null;
            if (multiQuote) {
                col13 = new StringField(grid, "包装单位", "BoxUnit_", 3);
                col13.setAlign("center");
                col16 = new DoubleField(grid, "包装量", "BoxNum_", 4);
                col14 = new DoubleField(grid, "包装原币", "BoxExUP_", 4);
                col15 = new DoubleField(grid, "包装母币", "BoxOriUP_", 4);
            }
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            StringField col7 = new StringField(line1, "备注", "Remark_", 8);
            // The remark cell on the second line spans every master column except the blank first
            // cell.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            // Phones get card lines, and the package fields are added last and only with
            // multi-unit quoting on. Other clients hide empty remark lines.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1, col4).setTable(true);
                grid.addLine().addItem(col3, col6).setTable(true);
                grid.addLine().addItem(col8, col5).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
                if (multiQuote) {
                    grid.addLine().addItem(col13, col14).setTable(true);
                    grid.addLine().addItem(col16, col15).setTable(true);
                }
            } else {
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName("导出到Excel");
            url.setSite("FrmTranCB.exportOutPriceDetail");
            // The export link reuses the id and export key of the search just run, so the export
            // covers the same result set.
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues the Excel export of the detail search using the "TSchPartProc.export" key.
     */
    public IPage exportOutPriceDetail() throws WorkingException {
        return new ExportExcelQueue(this).export(
                "FrmTranCB.exportOutPriceDetail", "TSchPartProc.export");
    }

    /**
     * Shows an upload form and handles its two buttons. "exportTemplate" downloads the Excel
     * template, and "importFile" reads the file and merges each row into the buffered document
     * through excelModify. A column validation error is shown with its row and column, and any
     * other exception with its message.
     */
    public IPage importExcel() throws IllegalArgumentException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader menus = jspPage.getHeader();
        menus.addLeftMenu("FrmTranCB.modify", "修改委外采购报价单");
        menus.setPageTitle("从Excel文件导入");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("若excel文件数据较多，建议您分多次进行导入！");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");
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

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmTranCB.modify")) {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmPartSupply.importExcel");
            imp.init();

            // The file name becomes a prefix plus the characters at index 2 to 4 of the template's
            // name; a name shorter than five characters throws here, and the message is shown by
            // the generic catch.
            String fileName = imp.getTemplate().getFileName();
            fileName = "委外" + fileName.substring(2, 5);
            imp.getTemplate().setFileName(fileName);

            // Batch-limit and package-price columns are added to the template only when their
            // options are on, so the template and the import agree on the columns.
            if (SupplyQuotationGrade.isOn(this)) {
                ImportNumberColumn col1 = new ImportNumberColumn();
                col1.setCode("MinNum_");
                col1.setName("最小批量");

                ImportNumberColumn col2 = new ImportNumberColumn();
                col2.setCode("MaxNum_");
                col2.setName("最大批量");

                imp.getTemplate().getColumns().add(col1);
                imp.getTemplate().getColumns().add(col2);
            }

            if (EnableMultiUnitQuotePrice.isOn(this)) {
                ImportNumberColumn col1 = new ImportNumberColumn();
                col1.setCode("BoxExUP_");
                col1.setName("包装报价");
                imp.getTemplate().getColumns().add(col1);
            }

            if (!"131001".equals(getCorpNo())) {
                for (ImportColumn item : imp.getTemplate().getColumns()) {
                    if ("TaxUP_".equals(item.getCode())) {
                        // The loop breaks right after the removal, so the list iterator is not
                        // advanced after it has been changed. The tax-price column stays only for
                        // corp "131001".
                        imp.getTemplate().getColumns().remove(item);
                        break;
                    }
                }
            }

            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();// 进行模板的下载
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSrc = imp.dataSet();
                // 若dataSet.eof()为true，说明导入的excel是一个空文件
                if (dataSrc.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                    return jspPage;
                }

                String tbNo = jspPage.getValue(buff, "tbNo");
                // excelModify runs once per source row and saves the document each time, so rows
                // handled before a failing row stay saved when the error is shown.
                while (dataSrc.fetch()) {
                    // 首先获取当前行的数据
                    DataSet dataSet = imp.readFileData(dataSrc.current());
                    // 将获取的行数据保存在数据库中
                    excelModify(dataSet, tbNo);
                }
                // The success message goes to the "FrmTranCB.modify" buffer before the redirect to
                // the edit page.
                buff.setValue("msg", "批次导入商品修改成功！");
                return new RedirectPage(this, "FrmTranCB.modify");
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Merges one imported row set into the document. It downloads the document, copies its head
     * and lines into a new dataset, adds or updates a line per imported product, derives the
     * related prices, and saves through the modify service. Any failure is thrown, and nothing
     * from this call is saved.
     */
    private void excelModify(DataSet dataSet, String tbNo)
            throws PartNotFindException, DataValidateException, WorkingException {
        if (dataSet.eof()) {
            throw new DataValidateException("导入数据为空！");
        }
        ServiceSign svr1 = PdmServices.TAppPartSupply.download.callLocal(this,
                DataRow.of("TBNo_", tbNo));
        if (svr1.isFail()) {
            throw new WorkingException(svr1.message());
        }
        DataRow head1 = svr1.dataOut().head();
        DataSet dataOut1 = svr1.dataOut();
        DataSet dataIn = new DataSet();
        // Working on a copy of the downloaded rows lets lines be appended or edited locally before
        // the single modify call.
        dataIn.appendDataSet(dataOut1);
        DataRow headIn = dataIn.head();

        headIn.copyValues(head1);

        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

        double taxRate = headIn.getDouble("TaxRate_");
        double currencyRate = headIn.getDouble("CurrencyRate_");
        boolean isSupGrade = SupplyQuotationGrade.isOn(this);

        dataSet.first();
        while (dataSet.fetch()) {
            // An empty product code rejects the whole row set before any lookup.
            if ("".equals(dataSet.getString("PartCode_"))) {
                throw new DataValidateException("商品编号不允许为空！");
            }

            ServiceSign svr = TradeServices.TAppTranDA.SelectProduct.callLocal(this,
                    DataRow.of("SupCode_", head1.getString("SupCode_"),
                            "PartCode_", dataSet.getString("PartCode_")));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            DataSet data = svr.dataOut();
            // An empty lookup result means the supplier has no data for this product, reported as
            // PartNotFindException.
            if (data.eof()) {
                throw new PartNotFindException(dataSet.getString("PartCode_"));
            }
            // With grading on, every imported row becomes a new line. Otherwise an existing line
            // with the same product is edited in place, since locate left the cursor on it, and
            // only its remark, flag and prices change.
            if (isSupGrade || !dataIn.locate("PartCode_", dataSet.getString("PartCode_"))) {
                dataIn.append();
                dataIn.setValue("It_", dataIn.recNo());
                dataIn.setValue("PartCode_", dataSet.getString("PartCode_"));
                dataIn.setValue("Desc_", data.getString("Desc_"));
                dataIn.setValue("Spec_", data.getString("Spec_"));
                dataIn.setValue("Unit_", data.getString("Unit_"));
            } else {
                dataIn.edit();
            }

            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
            dataIn.setValue("Final_", false);

            double exUp = dataSet.getDouble("ExUP_");
            double taxUP = dataSet.getDouble("TaxUP_");

            // Only a foreign price given: the rest is derived from it. ExUP_ 10, rate 7.2 and tax
            // 0.13 give OriUP_ 72 and TaxUP_ 81.36.
            if (exUp != 0 && taxUP == 0) {
                dataIn.setValue("ExUP_", exUp);
                dataIn.setValue("OriUP_", Utils.formatFloat("0.####", exUp * currencyRate));
                dataIn.setValue("TaxUP_", Utils.formatFloat("0.####", (exUp * currencyRate * (1 + taxRate))));
            } else if (taxUP != 0 && exUp == 0) {
                dataIn.setValue("ExUP_", Utils.formatFloat("0.####", (taxUP / currencyRate / (1 + taxRate))));
                dataIn.setValue("OriUP_", Utils.formatFloat("0.####", (taxUP / (1 + taxRate))));
                dataIn.setValue("TaxUP_", taxUP);
            } else {
                dataIn.setValue("ExUP_", exUp);
                dataIn.setValue("OriUP_", exUp * currencyRate);
                dataIn.setValue("TaxUP_", taxUP);
            }

            if (multiQuote) {
                // A zero package rate from the lookup is stored as 1, so the divisions below never
                // divide by zero.
                dataIn.setValue("BoxNum_", data.getDouble("Rate1_") == 0 ? 1 : data.getDouble("Rate1_"));
                dataIn.setValue("BoxUnit_", data.getString("Unit1_"));
                double boxExUP = dataSet.getDouble("BoxExUP_");
                // A package price in the file overrides the prices chosen above. BoxExUP_ 120 with
                // BoxNum_ 12, rate 7.2 and tax 0.13 gives ExUP_ 10, OriUP_ and BoxOriUP_ 72, and
                // TaxUP_ 81.36.
                if (boxExUP != 0) {
                    dataIn.setValue("BoxExUP_", boxExUP);
                    dataIn.setValue("OriUP_", boxExUP / dataIn.getDouble("BoxNum_") * currencyRate);
                    dataIn.setValue("BoxOriUP_", boxExUP / dataIn.getDouble("BoxNum_") * currencyRate);
                    dataIn.setValue("ExUP_", boxExUP / dataIn.getDouble("BoxNum_"));
                    dataIn.setValue("TaxUP_", dataIn.getDouble("ExUP_") * currencyRate * (1 + taxRate));
                } else {
                    dataIn.setValue("BoxExUP_", Utils.formatFloat("0.####",
                            dataIn.getDouble("OriUP_") / currencyRate * dataIn.getDouble("BoxNum_")));
                    dataIn.setValue("BoxOriUP_", dataIn.getDouble("OriUP_"));
                }
            }
            // Batch limits are written only when the row carries them, so a file without these
            // columns keeps the stored values of edited lines.
            if (dataSet.current().hasValue("MinNum_")) {
                dataIn.setValue("MinNum_", dataSet.getDouble("MinNum_"));
            }
            if (dataSet.current().hasValue("MaxNum_")) {
                dataIn.setValue("MaxNum_", dataSet.getDouble("MaxNum_"));
            }
        }

        ServiceSign svr2 = PdmServices.TAppPartSupply.modify.callLocal(this, dataIn);
        if (svr2.isFail()) {
            throw new WorkingException(svr2.message());
        }
    }

    /**
     * Dispatches a function id to the base form's default handling.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
