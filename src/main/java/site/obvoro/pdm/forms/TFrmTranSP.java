/*
 * Runs the promotion package (SP document) screens: a searchable list, a document editor with a
 * line grid, Excel import and export, barcode PDF printing, and product detail pages that list a
 * part's active promotions. Each action builds UI components, calls local services such as
 * TAppTranSP Search, Download, Modify and Append, and renders or redirects on the result. Messages
 * for a later page travel through the msg key of a per-user form buffer. saveData, deleteBody,
 * contentDeleteBody, appendBody and printBarcode read tbNo from the buffer named
 * TFrmTranSP.modify. updateBuffer and saveData write priceType into that same buffer, and
 * selectProduct reads it back. Lines can be edited only while the document status is 0, and
 * updateBuffer keeps the SP shopping-cart entry in step with that status.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.db.log.KnowallLog;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.Barcode128Template;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.phone.Block106;
import cn.cerc.ui.phone.Block115;
import cn.cerc.ui.phone.Block116;
import cn.cerc.ui.phone.Block601;
import cn.cerc.ui.phone.Block602;
import cn.cerc.ui.phone.Block901;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UIScript;
import cn.cerc.ui.vcl.UISection;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUl;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UICheckBox;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.google.gson.Gson;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.options.corp.AvailableStockOption;
import site.obvoro.common.admin.options.corp.EanbleSalesPromotion;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.BuildModifyRecord;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.CustomModifyDocument;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.SupField;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UIFieldset;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.other.UIInputText;
import site.obvoro.common.ui.other.UISwiper;
import site.obvoro.common.ui.page.JspPage;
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
 * Registered under the sell.base.manage permission, and individual actions check append and output
 * rights again through PassportRecord. Prototype scope makes each lookup of this bean create a new
 * instance. Implementing ShoppingForm lets the shopping flow hand selected parts to appendBody.
 */
@Webform(module = "TOrd", name = "促销包设置", group = MenuGroupEnum.基本设置)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
public class TFrmTranSP extends CustomForm implements ShoppingForm {
    /**
     * Used only by the phone product detail page, to log a failed part lookup together with the
     * service input as JSON.
     */
    private static final Logger log = LoggerFactory.getLogger(TFrmTranSP.class);

    /**
     * Lists packages. Search conditions are read into a VuiForm backed by a per-user buffer keyed
     * by this class name and passed to TAppTranSP.Search. The rows are rendered as a grid inside
     * form2, so checked rows can be posted to batchPrintBarcode. A message left under msg by
     * another action is shown once and then cleared.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        // isAppend gates the add button here, and isOutput gates the export links and the import
        // link further down.
        PassportRecord ps = new PassportRecord(this, "sell.base.manage");
        if (ps.isAppend())
            footer.addButton("增加", "TFrmTranSP.appendHead");
        // Only the corporation numbered 202002 gets the checkbox column and batch barcode
        // printing. On a phone the check-all and print button are skipped, but the grid checkbox
        // column is still added below because that check ignores the client type.
        boolean is202002 = "202002".equals(getCorpNo());
        if (is202002 && !this.getClient().isPhone()) {
            // Check-all targets the checkboxes named checkBoxName. The select column prints that
            // same name, and batchPrintBarcode reads it with getParameterValues.
            footer.setCheckAllTargetId("checkBoxName");
            footer.addButton("批次打印促销条码", "javascript:submitForm('form2');");
            jspPage.addScriptCode((html) -> html.println("trCheck();"));
        }
        // try-with-resources closes the buffer on every exit, including the early return after a
        // failed search.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmTranSP.class.getSimpleName())) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("TFrmTranSP").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // On a phone the date-range blocks start hidden. On a PC they use selectable display
            // and a separate template id, so phone and PC search layouts use different template
            // ids.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("单据编号", "TBNo_"), "MaxRecord_"));
            // Default filters are an SP* number pattern and at most 500 rows. They are set before
            // loadConfig and readAll read the request.
            search.dataRow().setValue("TBNo_","SP*");
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(style.getString("管理编号", "ManageNo_").autofocus(true));
            search.addBlock(style.getString("促销类别", "SPType_").toMap("", "*.所有类别").toMap("0", "0.单项打折").toMap("1", "1.买M送N").toMap("2", "2.组合优惠"));
            search.addBlock(style.getDateRange("生效日期", "BeginFrom_", "BeginTo_").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")).display(display);
            search.addBlock(style.getString("售价类别", "PriceType_").toMap("", "*.所有售价").toMap("0", "0.出厂价").toMap("1", "1.批发价").toMap("2", "2.零售价"));
            search.addBlock(style.getString("单据状态", "Status_").toMap("", "所有单据").toMap("-2", "有效单据").toMap("0", "草稿状态").toMap("1", "生效状态").toMap("-1", "作废状态"));
            // The default status filter is -2, the option labelled as valid documents. The other
            // options are all, 0 for draft, 1 for effective and -1 for void.
            search.dataRow().setValue("Status_","-2");
            search.addBlock(style.getDateRange("失效日期", "EndFrom_", "EndTo_").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")).display(display);

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // On failure, the service message is the only content: no grid, toolbar or export
            // links are built.
            ServiceSign svr = PdmServices.TAppTranSP.Search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 创建批量打印促销条码表单
            UIForm form2 = new UIForm(jspPage.getContent());
            // form2 wraps the grid so the checked boxes are posted to batchPrintBarcode when the
            // footer button calls submitForm('form2').
            form2.setId("form2");
            form2.setAction("TFrmTranSP.batchPrintBarcode");
            // 内容表
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            if (is202002) {
                // 新增选择按钮，只有202002帐套才需要显示
                AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
                // The checkbox value is the row's TBNo_, and batchPrintBarcode opens each posted
                // value as a document number.
                select.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>",
                            record.getString("TBNo_"));
                });
            }
            ItField it = new ItField(grid);
            // The number column links to modify with tbNo, so opening a package always goes
            // through the editor.
            TBNoField col1 = new TBNoField(grid, "促销编号", "TBNo_", "Status_");
            col1.setShortName("");
            col1.createUrl((record, url) -> {
                url.setSite("TFrmTranSP.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            // Labels are listed in the order of codes 0, 1 and 2, matching the search options.
            // SPType_ 1 shows as 买M送N and PriceType_ 2 as 零售价.
            RadioField col2 = new RadioField(grid, "类别", "SPType_", 6);
            col2.add("单项打折", "买M送N", "组合优惠");
            RadioField col3 = new RadioField(grid, "售价", "PriceType_", 4);
            col3.add("出厂价", "批发价", "零售价");
            StringField col4 = new StringField(grid, "促销说明", "Subject_", 20);
            DateField col5 = new DateField(grid, "生效时间", "BeginDate_");
            DateField col6 = new DateField(grid, "失效时间", "EndDate_");

            // The second line of each row holds a blank cell and the remark. On a phone the lines
            // are arranged explicitly. On a PC the remark line is toggled per row.
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, "备注", "Remark_");
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            } else {
                grid.setBeforeOutput(line -> {
                    // The field-list check limits the toggle to the line that contains Remark_, so
                    // the master line always shows and only the remark line hides when Remark_ is
                    // empty.
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    }
                });
                // The remark cell spans every column except the leading blank one. With 9 master
                // fields it spans 8.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, TFrmTranSP.class.getSimpleName());

            UISheetUrl section = new UISheetUrl(toolbar);
            section.addUrl().setSite("TFrmPartInfo").setName("商品资料维护");
            section.addUrl().setSite("TFrmTranSP.searchPart").setName("促销商品查询");

            // Export URLs carry the search service id and its export key so the export actions can
            // work from the same search. The Excel import link is also shown only with output
            // rights.
            if (ps.isOutput()) {
                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                UrlRecord url1 = section3.addUrl();
                url1.setName("导出所有促销包明细").setSite("TFrmTranSP.exportDetail");
                url1.putParam("service", svr.id());
                url1.putParam("exportKey", svr.getExportKey());
                UrlRecord url2 = section3.addUrl();
                url2.setName("导出所有促销包清单").setSite("TFrmTranSP.exportList");
                url2.putParam("service", svr.id());
                url2.putParam("exportKey", svr.getExportKey());

                UISheetUrl section4 = new UISheetUrl(toolbar);
                UrlRecord url3 = section4.addUrl();
                url3.setName("从Excel导入").setSite("TFrmTranSP.importExcel");
            }
            // One-shot message: it is displayed and then blanked in the buffer, as when
            // batchPrintBarcode redirects here because nothing was checked.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Queues an Excel export with TAppTranSP.Download set as the download service. The list page
     * name is the template, and the action name is the export key.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this).setDownloadService(PdmServices.TAppTranSP.Download)
                .export(TFrmTranSP.class.getSimpleName(), "TFrmTranSP.exportDetail");
    }

    /**
     * Same queue as exportDetail but with no download service, so it exports the list rows as
     * searched.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export(TFrmTranSP.class.getSimpleName(), "TFrmTranSP.exportList");
    }

    /**
     * Searches package lines by product. It follows the execute pattern with its own buffer key
     * TFrmTranSP.searchPart, and exportPart reuses that name as its template.
     */
    public IPage searchPart() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranSP", "促销包设置");
        header.setPageTitle("促销商品查询");
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询促销包中的商品信息");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranSP.searchPart")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("TFrmTranSP.searchPart").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_searchPart_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchPart_search_pc");
            }

            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(style.getString("商品搜索", "SearchText_").autofocus(true), "MaxRecord_"));
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(style.getString("单据编号", "TBNo_"));
            search.dataRow().setValue("TBNo_","SP*");
            search.addBlock(style.getDateRange("生效日期", "BeginFrom_", "BeginTo_").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")).display(display);
            search.addBlock(style.getDateRange("失效日期", "EndFrom_", "EndTo_").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")).display(display);
            search.addBlock(style.getString("促销类别", "SPType_").toMap("", "*.所有类别").toMap("0", "0.单项打折").toMap("1", "1.买M送N").toMap("2", "2.组合优惠"));
            search.addBlock(style.getString("售价类别", "PriceType_").toMap("", "*.所有售价").toMap("0", "0.出厂价").toMap("1", "1.批发价").toMap("2", "2.零售价"));

            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // searchPartDetail returns the matching lines. TBLinkField pairs each TBNo_ with the
            // line's It_.
            ServiceSign svr = PdmServices.TAppTranSP.searchPartDetail.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 内容表
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            // The phone layout below stacks these columns. A PC keeps the default single-row order
            // in which they were created.
            TBLinkField col1 = new TBLinkField(grid, "单号", "TBNo_", "It_");
            DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
            col2.setShortName("");
            StringField col3 = new StringField(grid, "单位", "Unit_", 3);
            DoubleField col4 = new DoubleField(grid, "数量", "Num_", 4);
            DoubleField col5 = new DoubleField(grid, "标准价", "GoodUP_", 4);
            DoubleField col6 = new DoubleField(grid, "折数", "Discount_", 4);
            DoubleField col7 = new DoubleField(grid, "单价", "OriUP_", 4);
            BooleanField col8 = new BooleanField(grid, "赠品", "IsSpare_", 2);
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }

            UISheetExportUrl section = new UISheetExportUrl(toolbar);
            section.addUrl().setSite("TFrmTranSP.exportPart").setName("导出到Excel").putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // Message shown once and then blanked in this page's own buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Export for the part search. It uses the searchPart page name so the exported columns follow
     * that page.
     */
    public IPage exportPart() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranSP.searchPart", "TFrmTranSP.exportPart");
    }

    /**
     * Editor for one package built on CustomModifyDocument. The anonymous subclass supplies the
     * head fields, body grid, footer, toolbar links and buffer update. build.execute() then drives
     * them with the Download, Modify and update_status services set after it.
     */
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranSP", "促销包设置");
        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {

            @Override
            public void initScript(UIFormHorizontal search) {
                this.jspPage.addScriptFile("js/base/sp/TFrmTranSP_modify.js");
                // page_main receives the document status, and initTran receives the auto-save
                // seconds from the user option TranAutoSave. clearNearHidden and trPosition come
                // from TFrmTranSP_modify.js.
                int status = search.current().getInt("Status_");

                this.jspPage.addScriptCode((html) -> {
                    html.println("page_main(%s);", status);
                    html.println("clearNearHidden();");
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
            }

            @Override
            public void initHeadFields(UIFormHorizontal search) {
                // Number and begin date cannot be edited. The end date is required, uses a date
                // dialog and must match yyyy-MM-dd.
                new StringField(search, "促销单号", "TBNo_").setReadonly(true);
                new DateField(search, "生效日期", "BeginDate_").setReadonly(true);
                new DateField(search, "失效日期", "EndDate_").setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
                new StringField(search, "促销说明", "Subject_").setPlaceholder("促销说明不允许为空");
                OptionField fdSPType = new OptionField(search, "促销类别", "SPType_");
                fdSPType.put("0", "0.单项打折");
                fdSPType.put("1", "1.买M送N");
                fdSPType.put("2", "2.组合优惠");

                OptionField fdPriceType = new OptionField(search, "售价类别", "PriceType_");
                fdPriceType.put("0", "0.出厂价");
                fdPriceType.put("1", "1.批发价");
                fdPriceType.put("2", "2.零售价");

                new StringField(search, "管理编号", "ManageNo_");
                new StringField(search, "备注", "Remark_");
                new UserField(search, "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(search, "建档人员", "AppUser_", "AppName").setReadonly(true);
            }
           
            // Body columns. Quantity, discount, unit price and gift flag are editable only while
            // status is 0, and every edit calls onGridEdit() in the page script. Returns the view
            // operation field.
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                StringField it = new StringField(grid, "序", "It_", 2);
                it.setAlign("center");
                it.setShortName("");
                StringField fdPartCode = new StringField(grid, "商品料号", "PartCode_", 6);
                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");
                StringField col2 = new StringField(grid, "单位", "Unit_", 3);
                DoubleField fdNum = new DoubleField(grid, "数量", "Num_", 4);
                fdNum.getEditor().setOnUpdate("onGridEdit()");
                // Any status other than 0, such as 1 (effective) or -1 (void), makes the field
                // read-only.
                fdNum.setReadonly(status != 0);
                DoubleField col4 = new DoubleField(grid, "标准价", "GoodUP_", 4);
                DoubleField col5 = new DoubleField(grid, "折数", "Discount_", 4);
                col5.getEditor().setOnUpdate("onGridEdit()");
                col5.setReadonly(status != 0);
                DoubleField col6 = new DoubleField(grid, "单价", "OriUP_", 4);
                col6.getEditor().setOnUpdate("onGridEdit()");
                col6.setReadonly(status != 0);
                BooleanField col7 = new BooleanField(grid, "赠品", "IsSpare_", 2);
                col7.getEditor().setOnUpdate("onGridEdit()");
                col7.setReadonly(status != 0);

                OperaField opera = new OperaField(grid);
                opera.setName("查看");

                // The delete column from the framework is attached only to drafts, so effective or
                // void packages show no delete action.
                if (status == 0) {
                    grid.addComponent(fdDelete);
                }
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setField("opera2");
                opera2.setValue("备注");
                opera2.setName("备注");
                opera2.setShortName("");
                // The remark link toggles the row's remark line by id. For the third row it calls
                // displaySwitchID('tr3_1').
                opera2.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });

                new StringField(grid.getLine(1), "", "_blank");
                new StringField(grid.getLine(1), "备注", "Remark_", 2).setReadonly(status != 0);
                // Same span rule as the list: the remark cell covers all master columns but the
                // blank first one.
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // On a phone, view and delete sit beside the description only for drafts. The
                // other fields are paired into table lines.
                if (TFrmTranSP.this.getClient().isPhone()) {
                    if (status == 0) {
                        grid.addLine().addItem(it, col1, opera, fdDelete);
                    } else {
                        grid.addLine().addItem(it, col1);
                    }
                    grid.addLine().addItem(col2, fdNum).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                } else {
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                    List<AbstractField> items = new ArrayList<>();
                    items.add(fdPartCode);
                    // On a PC the column layout is loaded from Mongo under TFrmTranSP.modify, the
                    // owner page that setCustomGrid edits. The part code column is passed as an
                    // extra item, and status == 0 is passed as a flag.
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TFrmTranSP.modify", items, status == 0);
                }
                return opera;
            }

            @Override
            public void initBottom(UIFooter footer, int status) {
                // The add button appears only for drafts when the user has append rights. It opens
                // selectProduct with the current TBNo_ from the downloaded head.
                if (status == 0) {
                    PassportRecord ps = new PassportRecord(this, "sell.base.manage");
                    if (ps.isAppend())
                        footer.addButton("增加", "TFrmTranSP.selectProduct?tbNo=" + dataOut().head().getString("TBNo_"));
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine("维护促销包");
                section1.addLine("售价类别近当单身为空时，才允许修改！");
            }

            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                // Sums Num_ over every line into the totalNum item. Lines of 2, 3.5 and 1 show
                // 6.5.
                double totalNum = 0;
                // first() resets the fetch cursor so the loop starts from the first line even if
                // earlier code moved it.
                dataOut.first();
                while (dataOut.fetch()) {
                    totalNum += dataOut.getDouble("Num_");
                }
                new StrongItem(section).setName("数量").setValue(totalNum).setId("totalNum");
            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                UISheetUrl section = new UISheetUrl(toolbar);
                int status = dataOut.head().getInt("Status_");
                // The custom grid link appears only for drafts on a PC, matching the PC-only use
                // of GridColumnsManager.
                if (status == 0) {
                    if (!this.jspPage.getForm().getClient().isPhone()) {
                        section.addUrl().setName("表格自定义").setSite("TFrmTranSP.setCustomGrid");
                    }
                }
            }

            // Adds nothing to the export section for a single package.
            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
            }

            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {

                // The barcode PDF opens in a new tab, and the tbNo parameter names the document to
                // print.
                UrlRecord url1 = section.addUrl();
                url1.setName("促销条码");
                url1.setSite("TFrmTranSP.printBarcode");
                url1.putParam("tbNo", tbNo);
                url1.setTarget("_blank");
            }

            // Drafts are written to the SP cart with their line count, and other statuses are
            // removed. PriceType_ is stored under priceType so selectProduct prices candidates by
            // the document's price type.
            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                DataRow head = dataOut.head();
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");

                // ShoppingImpl is fetched from the application context per call.
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                // 如果单据为草稿状态，则写入购物车
                if (status == 0) {
                    shop.write(TBType.SP, tbNo, dataOut.size());
                } else {
                    shop.delete(TBType.SP, tbNo);
                }
                buff.setValue("priceType", head.getString("PriceType_"));
            }
        };
        // Wires the builder: Download loads the document, Modify saves it and update_status
        // changes its status.
        build.setFormId("TFrmTranSP");
        build.setFormName("促销包");
        build.setServiceDownload("TAppTranSP.Download");
        build.setServiceModify("TAppTranSP.Modify");
        build.setServiceUpdateStatus("TAppTranSP.update_status");
        build.execute();
        return jspPage;
    }

    // 点击保存，保存表格数据
    public String saveData() throws IOException {
        // Saves posted grid edits. The request parameter data holds a DataSet as JSON. A
        // ResultMessage is printed to the response and null is returned, both on success and on
        // every failure path.
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranSP.modify")) {
            String tbNo = buff.getString("tbNo");
            // Without a document number in the TFrmTranSP.modify buffer, nothing is loaded or
            // saved.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            // 下载单据数据
            LocalService svr1 = new LocalService(this, PdmServices.TAppTranSP.Download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = svr1.dataOut();
            // Posted head values are copied over the downloaded head before the lines are merged.
            dataOut.head().copyValues(dataSet.head());

            // Only these six line fields are taken from the post. Other posted fields such as
            // PartCode_ or GoodUP_ keep their stored values.
            FieldDefs defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "Num_", "Discount_", "OriUP_", "IsSpare_", "Remark_")) {
                defs.add(code);
            }

            dataSet.first();
            while (dataSet.fetch()) {
                // A posted It_ that the document lacks aborts the whole save before Modify.
                // Posting It_ 7 for a five-line package stores nothing.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
            }

            // 调用修改单据的方法，覆盖数据
            ServiceSign svr = PdmServices.TAppTranSP.Modify.callLocal(this, dataOut);
            // Modify receives the merged document, and its outcome sets the result flag and
            // message.
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            // priceType is refreshed from the merged head even when Modify failed.
            buff.setValue("priceType", dataOut.head().getString("PriceType_"));
            getResponse().getWriter().print(rm);
            return null;
        }
    }

    // 删除促销单身 F: /TFrmTranSP.deleteBody
    public IPage deleteBody() throws IOException {
        // JSON variant of line deletion. It downloads the document named by the buffer's tbNo,
        // removes the line whose It_ equals request parameter it, and saves through Modify. The
        // reply is a printed ResultMessage.
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranSP.modify")) {
            // 获取单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 下载原数据
            ServiceSign svr1 = PdmServices.TAppTranSP.Download.callLocal(this, DataRow.of("TBNo_", tbNo));

            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = svr1.dataOut();
            // 删除指定记录
            String it = getRequest().getParameter("it");
            // When no line matches, Modify still runs with unchanged data and the reply reports
            // success.
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }
            // 调用修改单据的方法，覆盖数据
            ServiceSign svr2 = PdmServices.TAppTranSP.Modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return null;
            } else {
                rm.setMessage("删除成功！");
            }
        }

        // Reached only after Modify succeeded, since every failure returns earlier.
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }

    // 编辑促销单身 F: /TFrmTranSP.modifyBody
    public IPage modifyBody() {
        // Single-line editor built by BuildModifyRecord with TAppTranSP.Download and
        // TAppTranSP.Modify.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranSP", "促销包设置");
        header.addLeftMenu("TFrmTranSP.modify", "修促销包");
        header.setPageTitle("修促销包单身");

        // The anonymous subclass supplies the script, fields and help, and build returns the
        // finished page.
        return new BuildModifyRecord() {

            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow headIn = search.current();
                jspPage.addScriptFile("js/base/sp/TFrmTranSP_modifyBody-1.js");
                jspPage.addScriptCode((html) -> html.println("page_main(%s);", headIn.getString("Status_")));
            }

            public void initFields(UIFormVertical form, DataRow record) {
                // Shows Desc_ and Spec_ joined by a full-width comma when Spec_ is not empty. Pen
                // and Blue give Pen，Blue, and an empty spec leaves just Pen.
                new StringField(form, "品名规格", "descSpec").createText((rs, html) -> {
                    String descSpec = rs.getString("Desc_");
                    String sepc = rs.getString("Spec_");
                    if (!"".equals(sepc))
                        descSpec += "，" + sepc;
                    html.println(descSpec);
                }).setReadonly(true);
                new StringField(form, "单位", "Unit_").setReadonly(true);
                new DoubleField(form, "数量", "Num_").setOnclick("this.select();").setAutofocus(true);
                new DoubleField(form, "标准价", "GoodUP_", 4).setReadonly(true);
                // Discount and unit price call Discount_oninput and OriUP_oninput from
                // TFrmTranSP_modifyBody-1.js, and clicking selects the whole value.
                new DoubleField(form, "折数", "Discount_", 4)
                        .setOnclick("this.select();").setOninput("Discount_oninput()");
                new DoubleField(form, "单价", "OriUP_", 4)
                        .setOnclick("this.select();").setOninput("OriUP_oninput()");
                new BooleanField(form, "赠品", "IsSpare_", 2);
                new StringField(form, "备注", "Remark_");
            }

            // No checks run before posting, so values go to Modify as entered.
            @Override
            public void beforePost(DataSet dataIn) {
            }

            public void initRight(UIToolbar toolbar) {
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine("请依照实际情况填写");
            }
        }.build(jspPage, this, "TFrmTranSP", "TAppTranSP.Download", "TAppTranSP.Modify");
    }

    /**
     * Redirect variant of deleteBody. The outcome is stored under msg in the TFrmTranSP.modify
     * buffer, and the browser is sent back to modify.
     */
    public IPage contentDeleteBody() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranSP.modify")) {
            // 获取单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 下载原数据
            ServiceSign svr1 = PdmServices.TAppTranSP.Download.callLocal(this, DataRow.of("TBNo_", tbNo));

            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranSP.modify");
            }

            DataSet dataOut = svr1.dataOut();
            // 删除指定记录
            String it = getRequest().getParameter("it");
            // As in deleteBody, an unknown It_ leaves the data unchanged but still saves and
            // reports 删除成功.
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }
            // 调用修改单据的方法，覆盖数据
            ServiceSign svr2 = PdmServices.TAppTranSP.Modify.callLocal(this, dataOut);
            // Each outcome message replaces the previous msg value before the redirect.
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }

        return new RedirectPage(this, "TFrmTranSP.modify");
    }

    /*
    直接创建一条关联的记录，直接跳转到“修促销包”页面
     */
    public IPage appendHead() throws WorkingException {
        // Creates a draft header and goes straight to its editor. Append assigns TBNo_, and the
        // redirect passes it as tbNo.
        DataRow head = new DataRow();
        head.setValue("BeginDate_", new FastDate());
        // The package runs for seven days from today. One created on the 1st ends on the 8th.
        head.setValue("EndDate_", new FastDate().inc(Datetime.DateType.Day, 7));
        head.setValue("PriceType_", 0);
        head.setValue("SPType_", 0);
        head.setValue("CorpNo_", this.getCorpNo());
        head.setValue("TB_", TBType.SP.name());
        head.setValue("Status_", 0);
        head.setValue("Final_", false);
        // Price type 0 and promotion type 0 are the defaults. Status 0 makes it a draft, so its
        // lines stay editable.
        ServiceSign svr = PdmServices.TAppTranSP.Append.callLocal(this, head);
        if (svr.isFail())
            throw new WorkingException(svr.message());
        String tbNo = svr.dataOut().head().getString("TBNo_");
        return new RedirectPage(this, String.format("TFrmTranSP.modify?tbNo=%s", tbNo));
    }

    /*
      选择促销单身商品，按单据的售价类别取价
     */
    public IPage selectProduct() throws TBNotSupportException {
        // Product picker for the package's lines. It is built by SelectPageFactory for the
        // TFrmTranSP.selectProduct key.
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranSP.selectProduct");
        // Reads priceType straight from Redis with the key MemoryBuffer builds for the picker's
        // owner page. updateBuffer and saveData write that value into the TFrmTranSP.modify
        // buffer.
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, this.getUserCode(), gather.getOwnerPage()));
        return gather.exec("PriceType_", buff.getString("priceType"));
    }

    /**
     * ShoppingForm callback that adds selected cart items to the package whose tbNo is in the
     * TFrmTranSP.modify buffer. All changes are saved together at the end, and messages and the
     * result go back through ShoppingHandle.
     */
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranSP.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            TranSPRecord obj = new TranSPRecord(this);
            DataSet dsSP = obj.open(tbNo);
            DataRow headSP = dsSP.head();
            // Source and target fields pair by position. Code_ from the product row becomes
            // PartCode_, and the rest keep their names.
            String[] sourceFields = {"Code_", "GoodUP_", "Discount_", "OriUP_", "Remark_", "Desc_", "Spec_", "Unit_"};
            String[] targetFields = {"PartCode_", "GoodUP_", "Discount_", "OriUP_", "Remark_", "Desc_", "Spec_", "Unit_"};
            for (ShopRecord item : items) {
                String partCode = item.getPartCode();
                double num = item.getNum();
                // Prices are looked up with the package's PriceType_, so GoodUP_ and OriUP_ follow
                // the document's price type.
                ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this,
                        DataRow.of("PartCode_", partCode, "PriceType_", headSP.getInt("PriceType_")));
                // Any failure returns before save, so none of the items from this call are stored.
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    return;
                }
                DataSet dataSource = svr.dataOut();
                // Zero matches and several matches are both rejected, since the copy needs exactly
                // one product row.
                if (dataSource.size() != 1) {
                    sh.addMessage(String.format("商品编号【%s】不是唯一的，无法添加商品！", partCode));
                    return;
                }
                boolean spareStatus = item.isSpare();
                // The same part with the same gift flag merges into one line. Adding 2 to a line
                // holding 3 gives 5. The same part as a gift gets its own line.
                if (dsSP.locate("PartCode_;IsSpare_", partCode, spareStatus)) {
                    dsSP.setValue("Num_", dsSP.getDouble("Num_") + num);
                } else {
                    dsSP.append();
                    dsSP.copyRecord(dataSource.current(), sourceFields, targetFields);
                    dsSP.setValue("CorpNo_", getCorpNo());
                    dsSP.setValue("TBNo_", tbNo);
                    // It_ comes from recNo right after append, which is the new row's position. A
                    // package with 4 lines gets It_ 5.
                    dsSP.setValue("It_", dsSP.recNo());
                    dsSP.setValue("Num_", num);
                    dsSP.setValue("IsSpare_", spareStatus);
                    dsSP.setValue("Final_", false);
                }
            }
            // Saves every appended or merged line at once, and a failure passes the record's
            // message to the handle.
            if (!obj.save(true)) {
                sh.addMessage(obj.getMessage());
                return;
            }

            sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
            sh.setResult(true);
            sh.setNum(dsSP.size());
            // 更改购物车的数量
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // Updates the cart's SP entry to the new line count after a successful save.
            shop.write(TBType.SP, tbNo, dsSP.size());
        } catch (Exception e) {
            // Any exception becomes a handle message and the result stays unset, because
            // setResult(true) runs only after a successful save.
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * PC detail page for one part. It loads the part, builds a sub-item grid and option picker
     * when Classify_ is 1, reads images from Mongo, lists active promotions, and offers footer
     * controls for adding to a document of type tb.
     */
    public IPage productDetail() throws TBNotSupportException, WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("js/swiper/swiper2.css");
        jspPage.addCssFile("jui/phone/swiper.min.css");
        jspPage.addScriptFile("js/jui.vine/productDetail.js");
        jspPage.addScriptFile("js/swiper/swiper2.min.js");
        jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("商品详情");
        this.setName("商品详情");
        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine("商品详情");

        String cusCode = getRequest().getParameter("cusCode");
        String partCode = getRequest().getParameter("partCode");
        String supCode = getRequest().getParameter("supCode");
        // tb falls back to the SP type name when missing or empty. It travels into links and
        // script calls so additions go to that document type.
        String tb = Optional.ofNullable(getRequest().getParameter("tb"))
                .filter(Utils::isNotEmpty)
                .orElse(TBType.SP.name());

        ServiceSign svr;
        DataRow dataIn = new DataRow();
        // Without a supplier the part comes from TAppPartStock.download with searchAll. With a
        // supplier it comes from TAppStockBalance.Search.
        if (supCode == null || "".equals(supCode)) {
            dataIn.setValue("Code_", partCode);
            dataIn.setValue("CusCode_", cusCode);
            dataIn.setValue("searchAll", true);
            svr = StockServices.TAppPartStock.download.callLocal(this, dataIn);
        } else {
            dataIn.setValue("PartCode_", partCode);
            dataIn.setValue("SupCode_", supCode);
            svr = StockServices.TAppStockBalance.Search.callLocal(this, dataIn);
        }

        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        // 商品内容
        DataSet ds2 = svr.dataOut();

        // The grid without an owner is replaced by a real one only for Classify_ 1, the only case
        // that adds it to the page.
        DataGrid grid = new DataGrid(null);
        // Filled from the part's Option_ JSON only when Classify_ is 1. It stays empty otherwise,
        // which the later option.eof() check relies on.
        DataSet option = new DataSet();
        UIDiv initBox = new UIDiv(jspPage.getContent());
        initBox.setId("initBox");

        UIScript script = new UIScript(jspPage.getContent());
        script.add("var pd = new productDetail();");
        script.add("pd.repaint('initBox');");
        script.add("pd.load();");

        // 获取商品类型
        if (ds2.getInt("Classify_") == 1) {
            // 获取条件数据
            option.setJson(ds2.getString("Option_"));
            // 获取详情数据
            String action = getRequest().getParameter("action");
            // Default sub-item service. An action buffer or a supplier code can replace it.
            String service = "TAppPartStock.download";
            Object[] params = {};
            DataRow headIn = new DataRow();
            if (action != null && !"".equals(action)) {
                // A buffer named by action can override the service through serviceCode. It can
                // also add params as backtick-separated key and value pairs, so Brand_`X`Class1_`Y
                // sets Brand_=X and Class1_=Y.
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), action)) {
                    if (buff.exists("serviceCode"))
                        service = buff.getString("serviceCode");
                    if (buff.exists("params")) {
                        params = buff.getString("params").split("`");
                        for (int i = 0; i < params.length; i += 2) {
                            headIn.setValue("" + params[i], params[i + 1]);
                        }
                    }
                }
            }
            // A supplier code always switches to the stock balance search, after any buffer
            // override.
            if (supCode != null && !"".equals(supCode)) {
                service = "TAppStockBalance.Search";
                headIn.setValue("SupCode_", supCode);
            }

            // Sub-items are requested as rows with Classify_ 2 whose Marque_ is this part code.
            headIn.setValue("Marque_", partCode);
            headIn.setValue("Classify_", 2);

            ServiceSign svr2 = new ServiceSign(service).callLocal(this, headIn);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            // 先清空Num_的值
            for (DataRow record : svr2.dataOut()) {
                // Num_ is zeroed so the quantity cells start at 0 instead of a quantity the
                // service returned.
                record.setValue("Num_", 0);
            }


            // An action gives the standard price grid, a supplier gives the stock and
            // replenishment grid, and otherwise the retail price grid is used.
            if (action != null && !"".equals(action)) {
                grid = getGoodUPGrid(jspPage, svr2.dataOut(), cusCode, tb);
            } else {
                if (supCode != null && !"".equals(supCode)) {
                    grid = getGridDA(jspPage, svr2.dataOut(), supCode, tb);
                } else {
                    grid = getListUPGrid(jspPage, svr2.dataOut(), cusCode, tb);
                }
            }
        }

        List<Object> mainImages = null;
        List<Object> otherImages = null;
        MongoQuery ds = new MongoQuery(this);
        ds.add("select * from %s", MongoTable.getPartInfo());
        ds.add("where corpNo_='%s'", getCorpNo());
        // A Classify_ 2 item takes its images from the record of its Marque_ part. Other parts use
        // their own code.
        if (ds2.getInt("Classify_") == 2) {
            ds.add(" and partCode_='%s'", ds2.getString("Marque_"));
        } else {
            ds.add(" and partCode_='%s'", Utils.safeString(partCode));
        }

        ds.open();
        if (!ds.eof()) {
            mainImages = ds.assignList("mainImages_");
            otherImages = ds.assignList("otherImages_");
        }

        //商品促销列表明细
        Map<String, DataSet> items = new LinkedHashMap<>();
        // Promotions are listed only when the EanbleSalesPromotion option is on. LinkedHashMap
        // keeps the order in which GetSPPart returned the packages.
        if (EanbleSalesPromotion.isOn(this)) {
            // 获取当前商品的所有有效促销单据
            ServiceSign svr1 = PdmServices.TAppTranSP.GetSPPart.callLocal(this, DataRow.of("CusCode_", cusCode, "PartCode_", partCode));
            if (svr1.isFail())
                throw new WorkingException(svr1.message());
            // Each package is downloaded separately, and any failure throws WorkingException and
            // ends the page.
            DataSet dsSP = svr1.dataOut();
            while (dsSP.fetch()) {
                String tbNo = dsSP.getString("TBNo_");
                // 获取促销单据对应的的明细
                ServiceSign svr2 = PdmServices.TAppTranSP.GetSPDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr2.isFail())
                    throw new WorkingException(svr2.message());
                DataSet dataOut = svr2.dataOut();
                //优先使用备注信息，如果为空则使用原主题内容
                String subject = dataOut.head().getString("Subject_");
                String remark = dataOut.head().getString("Remark_");
                // The remark replaces the subject when it is not empty. An empty remark keeps the
                // subject.
                dataOut.head().setValue("Subject_", "".equals(remark) ? subject : remark);
                //如果是单项打折，则明细只取当前商品的
                if (dataOut.head().getInt("SPType_") == 0) {
                    // For single-item discounts, lines for other parts are deleted so only this
                    // part's discount remains.
                    while (dataOut.fetch()) {
                        if (!partCode.equals(dataOut.getString("PartCode_"))) {
                            dataOut.delete();
                        }
                    }
                }
                // The package number keys the detail set rendered below.
                items.put(tbNo, dataOut);
            }
        }

        // 商品条件选项
        if (option.eof()) {
            // Without options, a checked chkPartCode checkbox carries Code_ so the page script can
            // post this part.
            UIInput chkPartCode = new UIInput(jspPage.getContent());
            chkPartCode.setName("chkPartCode").setValue(ds2.getString("Code_")).setInputType("checkbox");
            chkPartCode.setChecked(true);
        }
        UIDiv partDetail = new UIDiv(jspPage.getContent());
        partDetail.setCssClass("partDetail");
        UIDiv part = new UIDiv(partDetail);
        part.setCssClass("part");

        // 商品主图
        if (mainImages != null && mainImages.size() > 0) {
            // Main images go into a swiper. Without images a placeholder text is shown instead.
            UISwiper swiper = new UISwiper(part);
            for (Object image : mainImages)
                swiper.addImage((String) image);
            swiper.showButton();
        } else {
            new UIDiv(part).setText("暂无商品主图").setCssClass("noImage").toString();
        }

        UIUl infoList = new UIUl(part);
        infoList.setCssClass("partInfo");
        infoList.addItem().setText(String.format("商品品牌：<i>%s</i>", ds2.getString("Brand_")));
        infoList.addItem().setText(String.format("商品系列：<i>%s,%s,%s</i>", ds2.getString("Class1_"), ds2.getString("Class2_"), ds2.getString("Class3_")));
        infoList.addItem().setText(String.format("商品编号：<i>%s</i>", ds2.getString("Code_")));
        infoList.addItem().setText(String.format("品名规格：<i>%s,%s</i>", ds2.getString("Desc_"), ds2.getString("Spec_")));
        infoList.addItem().setText(String.format("商品单位：<i>%s</i>", ds2.getString("Unit_")));
        infoList.addItem().setText(String.format("包装单位：<i>%s / %s</i>", ds2.getString("BoxNum_"), ds2.getString("BoxUnit_")));
        // A PushMonth_ of "0" is shown as (暂无) instead of the raw value.
        infoList.addItem().setText(String.format("上市时间：<i>%s</i>", "0".equals(ds2.getString("PushMonth_")) ? "(暂无)" : ds2.getString("PushMonth_")));
        infoList.addItem().setText(String.format("零售价格：<i class='colorRed'>￥%s</i>", ds2.getString("ListUP_")));

        // 商品型号子项列表
        if (ds2.getInt("Classify_") == 1) {
            // Sub-item section, built only for Classify_ 1: the option picker, the grid and an
            // add-to-cart button.
            UIFieldset fieldset = new UIFieldset(partDetail);
            fieldset.setTitle("型号子项列表");
            fieldset.setCssClass("borderGray").setId("marque");
            UIDiv marqueBox = new UIDiv(null);
            fieldset.addLine(marqueBox);
            marqueBox.setCssClass("marque-box");

            // 商品子项展开折叠样式
            if (!option.eof()) {
                option.first();
                // Each option becomes a label plus one button per comma-separated value. A, B, C
                // gives three buttons whose value is the option name.
                while (option.fetch()) {

                    UIDiv options = new UIDiv(null);
                    options.setCssClass("option").setId(String.format("option%s", option.recNo()));

                    UILabel label = new UILabel(options);
                    label.setFor(String.format("property_%s", option.getString("Name_")));
                    label.setText(option.getString("Name_") + "：");

                    for (String optionValue : option.getString("Option_").split(",")) {
                        new UIButton(options).setText(optionValue).setValue(option.getString("Name_"));
                    }
                    // Options 1 to 5 go straight into the box, and each one from the sixth on is
                    // wrapped in its own marque-more div. After the fifth a 展开 toggle span is
                    // added, so seven options produce two wrapped entries.
                    if (option.recNo() > 5) {
                        UIDiv marqueMore = new UIDiv(marqueBox);
                        marqueMore.setCssClass("marque-more");
                        options.setOwner(marqueMore);
                    } else {
                        options.setOwner(marqueBox);
                        if (option.recNo() == 5) {
                            new UISpan(marqueBox).setText("展开↓").setCssClass("marque-more-tips");
                        }
                    }
                }
            }

            // 商品子项列表
            fieldset.addLine(grid);

            // 添加至购物车按钮
            UIInput addShopCard = new UIInput(null);
            addShopCard.setValue("加入购物车").setInputType("button");
            // tb passes through escapeJs before being placed inside the double-quoted argument of
            // postPartSubList.
            addShopCard.setCssClass("addShopButton").setCssProperty("onclick", String.format("postPartSubList(\"%s\")", escapeJs(tb)));
            fieldset.addLine(addShopCard);

            // 给表格移除scrollArea样式
            jspPage.addScriptCode((html) -> html.println("$('#grid').removeClass('scrollArea');"));
        }

        // The industry code decides below whether a discount link sends the part code or the line
        // number.
        String industryCode = OurInfoList.getIndustryCode(this.getCorpNo());

        // 促销商品明细
        if (items.size() > 0) {
            // One section per package, in the order kept by the LinkedHashMap.
            items.forEach((key, dataOut) -> {
                UIDiv div5 = new UIDiv(partDetail);
                UISection section = new UISection(div5);

                UIDiv partTitle = new UIDiv(section);
                partTitle.setCssClass("discountTitle");
                if ("0".equals(dataOut.head().getString("SPType_"))) {
                    new UISpan(partTitle).setText("促销包：单项打折");
                    // 将记录指针移到第一条
                    dataOut.first();

                    // 行业代码为 YJ003 时按商品编号加入单据
                    if ("YJ003".equals(industryCode)) {
                        // Industry code YJ003 sends the part code, so the target document is
                        // filled by part.
                        Map<String, String> params = new HashMap<>();
                        params.put("fromTB", TBType.SP.name());
                        params.put("tbNo", key);
                        params.put("toTB", tb);
                        params.put("partCode", ds2.current().getString("Code_"));
                        // JSON double quotes become single quotes so the object literal can be
                        // embedded in the javascript: URL.
                        String params1 = new Gson().toJson(params);
                        params1 = params1.replaceAll("\"", "'");
                        new UIUrl(partTitle).setSite(String.format("javascript:shop_addTBNo(%s)", params1)).setText("加入单据");
                    } else {
                        // Other industries send the It_ of the package's line for this part.
                        Map<String, String> params = new HashMap<>();
                        params.put("fromTB", TBType.SP.name());
                        params.put("tbNo", key);
                        params.put("toTB", tb);
                        // first() placed the cursor on the first remaining line, which after the
                        // filtering is this part's line.
                        params.put("its", dataOut.getString("It_"));
                        String params1 = new Gson().toJson(params);
                        params1 = params1.replaceAll("\"", "'");
                        new UIUrl(partTitle).setSite(String.format("javascript:shop_addTBNo(%s)", params1)).setText("加入单据");
                    }
                    UIDiv contents = new UIDiv(section);
                    contents.setCssClass("contents");
                    new UISpan(contents).setText("促销说明：%s", dataOut.head().getString("Subject_"));
                    String discount = "当前商品折扣: " + dataOut.getString("Discount_");

                    // Every industry except YJ003 also gets a link to spDetail listing all
                    // discounted lines, with tbNo and tb escaped for HTML.
                    if (!"YJ003".equals(industryCode)) {
                        discount += String.format("(<a href='TFrmTranSP.spDetail?tbNo=%s&tb=%s'>所有打折商品</a>)", escapeHtml(key), escapeHtml(tb));
                    }

                    new UISpan(contents).setText(discount);
                } else {
                    // Combination packages add the whole package.
                    Map<String, String> params = new HashMap<>();
                    params.put("fromTB", TBType.SP.name());
                    params.put("tbNo", key);
                    params.put("toTB", tb);
                    String params1 = new Gson().toJson(params);
                    // Here the JSON keeps its double quotes because it sits inside a single-quoted
                    // href.
                    new UISpan(partTitle).setText("促销包：组合优惠 %s",
                            String.format("<a href='javascript:shop_addTBNo(%s)'>加入单据</a>", params1));
                    UIDiv contents = new UIDiv(section);
                    contents.setCssClass("contents");
                    new UISpan(contents).setText("促销说明：%s", dataOut.head().getString("Subject_"));
                    dataOut.first();
                    while (dataOut.fetch()) {
                        UISpan span2 = new UISpan(contents);
                        String spanText = String.format("品名规格： %s，%s 单位： %s，单价：%s", dataOut.getString("Desc_"),
                                dataOut.getString("Spec_"), dataOut.getString("Unit_"), dataOut.getString("OriUP_"));
                        // Gift lines are marked (送) in red.
                        if (dataOut.getBoolean("IsSpare_"))
                            spanText += "<font color='red'>（送）</font>";
                        span2.setText(spanText);
                    }
                }
            });
        }
        // The clear div holds the real-product image list under its own title.
        UIComponent clear = new UIDiv(partDetail).setCssClass("clear");
        UIDiv tips = new UIDiv(clear).setText("实物图片");
        tips.setCssClass("tips");

        UIDiv imageList = new UIDiv(clear);
        imageList.setCssClass("imageList");

        // 商品实物图
        if (otherImages != null && otherImages.size() > 0) {
            for (Object imgUrl : otherImages)
                new UIImage(imageList).setSrc(String.valueOf(imgUrl));
        } else {
            new UIDiv(imageList).setText("暂无商品实物图片").setCssClass("noData");
        }
        UIFooter footer = jspPage.getFooter();
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        // Footer quantity and add controls appear only when the part is not Classify_ 1, a cart
        // exists for tb and OriUP_ is not 0.
        if (ds2.getInt("Classify_") != 1
                && shop.read(TBType.ofElseThrow(tb)) != null
                && ds2.getDouble("OriUP_") != 0) {
            new UIText(footer).setText("&nbsp;数量：");
            new UIInputText().setValue("1").setStyle("width:3em;").setOwner(footer);
            footer.addButton("添加", String.format("javascript:postPartCode(false, false, '%s')", escapeJs(tb)));
        }
        return jspPage;
    }

    /*
      商品详情页手机版
     */
    public IPage productDetail_phone() throws TBNotSupportException, WorkingException {
        // Phone detail page. It follows the PC page but uses Block components, returns a message
        // for an empty part result, and always lists promotions without checking
        // EanbleSalesPromotion.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("商品详情");

        jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
        jspPage.addScriptFile("js/jui.vine/swiper.min.js");
        jspPage.addCssFile("jui/phone/swiper.min.css");
        jspPage.addCssFile("css/TFrmProSearch-productDetail-2.css");

        // Inline script toggling the option-more rows and the button label between 展开↓ and 收起↑.
        jspPage.addScriptCode(html -> {
            html.println("initSwiper();");
            html.println("$(\".optionBoxMore\").on(\"click\",function(){");
            html.println("      if($(this).hasClass(\"active\")){");
            html.println("           $(this).text(\"展开↓\");");
            html.println("           $(\".option-more\").hide();");
            html.println("           $(this).removeClass(\"active\");");
            html.println("      }else{");
            html.println("           $(this).text(\"收起↑\");");
            html.println("           $(\".option-more\").css({'display':'flex','display':'-webkit-flex'});");
            html.println("           $(this).addClass(\"active\");");
            html.println("      }");
            html.println("});");
        });

        String cusCode = getRequest().getParameter("cusCode");
        String partCode = getRequest().getParameter("partCode");
        String supCode = getRequest().getParameter("supCode");
        // tb is used as given here, with no SP fallback.
        String tb = getRequest().getParameter("tb");

        ServiceSign svr;
        // With a supplier the part comes from the stock balance search. Otherwise it comes from
        // TAppPartStock.download with searchAll.
        if (supCode != null && !supCode.isEmpty()) {
            svr = StockServices.TAppStockBalance.Search.callLocal(this,
                    DataRow.of("PartCode_", partCode, "SupCode_", supCode));
        } else {
            DataRow headIn = DataRow.of("Code_", partCode, "CusCode_", cusCode, "searchAll", true);
            svr = StockServices.TAppPartStock.download.callLocal(this, headIn);
        }

        if (svr.isFail()) {
            // The failed call's input is logged as JSON with the message before the page shows it.
            log.error("促销包明细页面获取商品资料异常 {}", svr.message(), KnowallLog.of(svr.dataIn().json()));
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataSet ds2 = svr.dataOut();
        // An empty result stops the page with a message, since every later field read needs a row.
        if (ds2.eof()) {
            jspPage.setMessage("没有找到商品信息。请联系客服进行处理");
            return jspPage;
        }

        List<Object> mainImages = null;
        List<Object> otherImages = null;
        MongoQuery ds = new MongoQuery(this);
        ds.add("select * from %s", MongoTable.getPartInfo());
        ds.add("where corpNo_='%s'", getCorpNo());
        if (ds2.getInt("Classify_") == 2) {
            ds.add(" and partCode_='%s'", ds2.getString("Marque_"));
        } else {
            ds.add(" and partCode_='%s'", Utils.safeString(partCode));
        }

        ds.open();
        if (!ds.eof()) {
            mainImages = ds.assignList("mainImages_");
            otherImages = ds.assignList("otherImages_");
        }

        UIToolbar toolbar = jspPage.getToolBar();
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine("商品详情");

        UIFooter footer = jspPage.getFooter();
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        // 型号子项
        if (ds2.getInt("Classify_") == 1) {
            // Classify_ 1 posts the selected sub-list.
            footer.addButton("添加", String.format("javascript:postPartSubList('%s')", escapeJs(tb)));
        } else {
            // Other parts get quantity and add only when a cart exists for tb and OriUP_ is above
            // 0. The PC page requires OriUP_ not equal to 0.
            if (shop.read(TBType.ofElseThrow(tb)) != null && ds2.getDouble("OriUP_") > 0) {
                new UIText(footer.getOperation()).setText("&nbsp;数量:&nbsp;");
                new UIInputText().setValue("1").setStyle("width:3em;").setOwner(footer.getOperation());
                footer.addButton("添加", String.format("javascript:postPartCode(false, false, '%s')", escapeJs(tb)));
            }
            // A checked chkPartCode checkbox carries partCode for the add script.
            UICheckBox box = new UICheckBox(jspPage.getContent());
            box.setChecked(true);
            box.setName("chkPartCode");
            box.setRole("chkPartCode");
            box.setValue(partCode);
        }
        footer.addButton("返回", "javascript:history.go(-1);");


        // 商品详情
        // 商品主图
        if (mainImages != null && !mainImages.isEmpty()) {
            Block601 bk601 = new Block601(jspPage.getContent());
            for (Object fileUrl : mainImages) {
                bk601.addImage((String) fileUrl);
            }
        } else {
            new Block901(jspPage.getContent()).addLine("暂无商品主图");
        }

        // 商品描述
        Block115 bk115_1 = new Block115(jspPage.getContent());
        bk115_1.getTitle().setText("商品描述");

        // With a supplier the description shows stock figures and the purchase price. Otherwise it
        // shows brand, class, launch month and retail price.
        if (supCode != null && !"".equals(supCode)) {
            UISpan span1 = new Block106(jspPage.getContent()).getContent();
            span1.setText(String.format("商品品牌: %s", ds2.getString("Brand_")));
            span1 = new Block106(jspPage.getContent()).getContent();
            span1.setText(String.format("商品系列: %s", ds2.getString("Class3_")));
            span1 = new Block106(jspPage.getContent()).getContent();
            span1.setText(String.format("商品编号: %s", escapeHtml(partCode)));
            span1 = new Block106(jspPage.getContent()).getContent();
            span1.setText(String.format("品名规格: %s，%s", ds2.getString("Desc_"), ds2.getString("Spec_")));
            // The unit shows Unit_/Unit1_ when a second unit exists, for example PCS/BOX, and
            // otherwise just Unit_.
            String unit = ds2.getString("Unit_");
            if (!"".equals(ds2.getString("Unit1_")))
                unit += "/" + ds2.getString("Unit1_");
            span1 = new Block106(jspPage.getContent()).getContent();
            span1.setText(String.format("商品单位: %s", unit));
            span1 = new Block106(jspPage.getContent()).getContent();
            span1.setText(String.format("当前库存: %s", ds2.getDouble("Stock_")));
            span1 = new Block106(jspPage.getContent()).getContent();
            span1.setText(String.format("安全库存: %s", ds2.getDouble("WarnNum_")));
            span1 = new Block106(jspPage.getContent()).getContent();
            span1.setText(String.format("平衡量: %s", ds2.getDouble("BalanceNum_")));
            span1 = new Block106(jspPage.getContent()).getContent();
            span1.setText(String.format("进货价: %s", ds2.getString("GoodUP_")));
        } else {
            Block106 bk106_1 = new Block106(jspPage.getContent());
            bk106_1.getContent().setText(String.format("商品品牌: <i style='color:#666;'>%s</i>", ds2.getString("Brand_")));

            Block106 bk106_2 = new Block106(jspPage.getContent());
            bk106_2.getContent().setText(String.format("商品系列: <i style='color:#666;'>%s</i>", ds2.getString("Class3_")));

            Block106 bk106_3 = new Block106(jspPage.getContent());
            bk106_3.getContent().setText(String.format("商品编号: <i style='color:#666;'>%s</i>", escapeHtml(partCode)));

            Block106 bk106_4 = new Block106(jspPage.getContent());
            bk106_4.getContent().setText(String.format("品名规格: <i style='color:#666;'>%s，%s</i>", ds2.getString("Desc_"), ds2.getString("Spec_")));

            Block106 bk106_5 = new Block106(jspPage.getContent());
            String unit = ds2.getString("Unit_");
            if (!"".equals(ds2.getString("Unit1_")))
                unit += "/" + ds2.getString("Unit1_");
            bk106_5.getContent().setText(String.format("商品单位: <i style='color:#666;'>%s</i>", unit));

            Block106 bk106_6 = new Block106(jspPage.getContent());
            // A PushMonth_ of "0" is shown as （未知） on the phone.
            if ("0".equals(ds2.getString("PushMonth_"))) {
                bk106_6.getContent().setText(String.format("上市时间: <i style='color:#666;'>%s</i>", "（未知）"));
            } else {
                bk106_6.getContent().setText(String.format("上市时间: <i style='color:#666;'>%s</i>", ds2.getString("PushMonth_")));
            }


            Block106 bk106_7 = new Block106(jspPage.getContent());
            bk106_7.getContent().setText(String.format("零售价格: <i style='color:#f20000;'>%s</i>", ds2.getString("ListUP_")));

        }
        // 商品型号 Grid 表格
        // 商品子项展开折叠样式
        if (ds2.getInt("Classify_") == 1) {
            UILabel ui = new UILabel(jspPage.getContent());
            ui.setText(" ");
            ui.setCssClass("tips");

            Block115 bk115_2 = new Block115(jspPage.getContent());
            bk115_2.getTitle().setText("商品型号子项列表");

            // The options come from the part's Option_ JSON and are rendered as raw HTML into
            // form1.
            DataSet option = new DataSet();
            option.setJson(ds2.getString("Option_"));
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form1");

            while (option.fetch()) {
                // Options from the sixth on get the option-more class that the inline toggle
                // script shows and hides.
                if (option.recNo() > 5) {
                    new UIText(form).setText("<div class='children-list option-more'>");
                    String name = option.getString("Name_");
                    new UIText(form).setText(String.format("<label for='property_%s'>%s：</label><div>", name, name));
                    for (String item : option.getString("Option_").split(",")) {
                        new ButtonField(form, item, "" + option.recNo(), option.getString("Name_")).setType("button");
                    }
                } else {
                    // On the phone the 展开↓ toggle is placed just before the fifth option's markup.
                    if (option.recNo() == 5) {
                        UISpan uiSpan = new UISpan(form);
                        uiSpan.setText("展开↓");
                        uiSpan.setCssClass("optionBoxMore");
                    }
                    new UIText(form).setText("<div class='children-list'>");
                    String name = option.getString("Name_");
                    new UIText(form).setText(String.format("<label for='property_%s'>%s：</label><div>", name, name));
                    for (String item : option.getString("Option_").split(",")) {
                        new ButtonField(form, item, "" + option.recNo(), option.getString("Name_")).setType("button");
                    }
                }
                // Closes the value div and the option div opened in either branch.
                new UIText(form).setText("</div></div>");
            }

            String action = getRequest().getParameter("action");
            String service = "TAppPartStock.download";
            Object[] params = {};
            DataRow headIn = new DataRow();
            // The action buffer override works as on the PC page: serviceCode and
            // backtick-separated key and value params.
            if (action != null && !"".equals(action)) {
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), action)) {
                    if (buff.exists("serviceCode"))
                        service = buff.getString("serviceCode");
                    if (buff.exists("params")) {
                        params = buff.getString("params").split("`");
                        for (int i = 0; i < params.length; i += 2) {
                            headIn.setValue("" + params[i], params[i + 1]);
                        }
                    }
                }
            }

            if (supCode != null && !"".equals(supCode)) {
                service = "TAppStockBalance.Search";
                headIn.setValue("SupCode_", supCode);
            }

            headIn.setValue("Marque_", partCode);
            headIn.setValue("Classify_", 2);

            // Sub-items are requested as Classify_ 2 rows whose Marque_ is this part, with Num_
            // zeroed below.
            ServiceSign svr2 = new ServiceSign(service).callLocal(this, headIn);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            // 先清空Num_的值
            for (DataRow record : svr2.dataOut()) {
                record.setValue("Num_", 0);
            }

            // Each grid helper attaches its grid to the content as owner, so the returned grid is
            // not needed here.
            if (action != null && !"".equals(action)) {
                getGoodUPGrid(jspPage.getContent(), svr2.dataOut(), cusCode, tb);
            } else {
                if (supCode != null && !"".equals(supCode)) {
                    getGridDA(jspPage.getContent(), svr2.dataOut(), supCode, tb);
                } else {
                    getListUPGrid(jspPage.getContent(), svr2.dataOut(), cusCode, tb);
                }
            }

            // trCheck and initMarque come from TWebGatherProducts-2.js, and initMarque receives
            // form1's id.
            jspPage.addScriptCode((html) -> {
                html.println("trCheck();");
                html.println("initMarque('%s');", form.getId());
            });

        }

        // 获取当前商品的所有有效促销单据
        ServiceSign svr1 = PdmServices.TAppTranSP.GetSPPart.callLocal(this, DataRow.of("CusCode_", cusCode, "PartCode_", partCode));
        // A failed promotion lookup throws instead of showing a message.
        if (svr1.isFail()) {
            throw new WorkingException(svr1.message());
        }

        DataSet dsSP = svr1.dataOut();
        while (dsSP.fetch()) {
            String tbNo = dsSP.getString("TBNo_");
            // 获取促销单据对应的的明细
            ServiceSign svr2 = PdmServices.TAppTranSP.GetSPDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr2.isFail()) {
                throw new WorkingException(svr2.message());
            }

            DataSet dsDetail = svr2.dataOut();
            // Packages without lines add no block.
            if (!dsDetail.eof()) {
                // Single-item discount: only the first line whose PartCode_ matches sets the
                // button and text, and break skips the rest. With no match, the block shows a
                // title and a button without onclick.
                if (dsSP.getInt("SPType_") == 0) {
                    Block116 bk116_1 = new Block116(jspPage.getContent());
                    bk116_1.getTitle().setText("促销包：单项打折");
                    bk116_1.getButton().setText("加入采购单");

                    while (dsDetail.fetch()) {
                        // The block's button posts that one line via its It_.
                        if (partCode.equals(dsDetail.getString("PartCode_"))) {
                            Map<String, String> params = new HashMap<>();
                            params.put("fromTB", TBType.SP.name());
                            params.put("tbNo", tbNo);
                            params.put("its", dsDetail.getString("It_"));
                            params.put("toTB", tb);
                            String params1 = new Gson().toJson(params);
                            params1 = params1.replaceAll("\"", "'");
                            bk116_1.getButton().setOnclick(String.format("shop_addTBNo(%s)", params1));

                            Block106 bk106_8 = new Block106(jspPage.getContent());
                            UrlRecord url = new UrlRecord();
                            url.setName("(所有打折商品)");
                            url.setSite("TFrmTranSP.spDetail");
                            url.putParam("tbNo", tbNo);
                            url.putParam("tb", tb);
                            bk106_8.getContent().setText(String.format("当前商品折扣: %s <a href='%s'>%s</a>", dsDetail.getString("Discount_"), url.getUrl(), url.getName()));

                            String subject = dsDetail.head().getString("Subject_");
                            String remark = dsDetail.head().getString("Remark_");
                            new Block106(jspPage.getContent()).getContent().setText(String.format("促销说明：%s", "".equals(remark) ? subject : remark));
                            // Stops after the first matching line.
                            break;
                        }
                    }
                } else {
                    Block116 bk116_2 = new Block116(jspPage.getContent());
                    bk116_2.getTitle().setText("促销包：组合优惠");
                    bk116_2.getButton().setText("加入采购单");

                    // Combination: the button adds the whole package, and every line is listed.
                    Map<String, String> params = new HashMap<>();
                    params.put("fromTB", TBType.SP.name());
                    params.put("tbNo", tbNo);
                    params.put("toTB", tb);
                    String params1 = new Gson().toJson(params);
                    params1 = params1.replaceAll("\"", "'");
                    bk116_2.getButton().setOnclick(String.format("shop_addTBNo(%s)", params1));

                    String subject = dsDetail.head().getString("Subject_");
                    String remark = dsDetail.head().getString("Remark_");
                    new Block106(jspPage.getContent()).getContent().setText(String.format("促销说明：%s", "".equals(remark) ? subject : remark));
                    new Block106(jspPage.getContent()).getContent().setText("---------------------");

                    while (dsDetail.fetch()) {
                        new Block106(jspPage.getContent()).getContent().setText(String.format("品名规格：%s,%s", dsDetail.getString("Desc_"), dsDetail.getString("Spec_")));
                        String content = String.format("单位：%s，单价：%s", dsDetail.getString("Unit_"), dsDetail.getString("OriUP_"));
                        if (dsDetail.getBoolean("IsSpare_"))
                            content += "<font color='red'>（送）</font>";
                        new Block106(jspPage.getContent()).getContent().setText(content);
                        // Separators go between lines but not after the last, so three lines get
                        // two.
                        if (dsDetail.recNo() != dsDetail.size()) {
                            new Block106(jspPage.getContent()).getContent().setText("---------------------");
                        }
                    }
                }
            }
        }

        // The real-product image block is added only when there are images.
        if (otherImages != null && otherImages.size() > 0) {
            UILabel ui = new UILabel(jspPage.getContent());
            ui.setText(" ");
            ui.setCssClass("tips");

            Block115 bk115_4 = new Block115(jspPage.getContent());
            bk115_4.getTitle().setText("实物图片");
            Block602 bk602 = new Block602(jspPage.getContent());
            for (Object item : otherImages) {
                bk602.addImage((String) item);
            }
        }

        return jspPage;
    }

    /**
     * Column layout editor for the modify grid. Its owner page TFrmTranSP.modify is the key that
     * GridColumnsManager loads.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TFrmTranSP", "销售单");
        page.addMenuPath("TFrmTranSP", "促销包设置");
        page.addMenuPath("TFrmTranSP.modify", "修改促销包");
        page.setOwnerPage("TFrmTranSP.modify");
        page.setAction("TFrmTranSP.setCustomGrid");
        page.call();
        return page;
    }


    /**
     * Read-only view of one package with selectable lines that addFromSP adds to a document of
     * type tb.
     */
    public IPage spDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranSP.productDetail", "选择商品料号");

        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranSP.spDetail")) {
            // tbNo and tb are resolved through the page's own TFrmTranSP.spDetail buffer.
            String tbNo = jspPage.getValue(buff1, "tbNo");
            String tb = jspPage.getValue(buff1, "tb");
            header.setPageTitle(tbNo);

            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("chkPartCode");
            new UIText(footer).setText("&nbsp;数量：");
            new UIInputText().setValue("1").setStyle("width:3em;").setOwner(footer);
            // The number and type are escaped for JavaScript before going into the single-quoted
            // addFromSP arguments.
            footer.addButton("添加", String.format("javascript:addFromSP('%s', '%s')", escapeJs(tbNo), escapeJs(tb)));
            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            // The script removes buttons and images and disables selects so the header form cannot
            // be changed.
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("addShortcuts();");
                html.println("$('#num').click(function(){this.select();});");
                html.println("$('form button').remove();");
                html.println("$('form span img').remove();");
                html.println("$('form select').attr('disabled', true);");
            });

            // GetSPDetail supplies both the header and the lines shown in the grid.
            ServiceSign svr = PdmServices.TAppTranSP.GetSPDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            UIFormHorizontal search = new UIFormHorizontal(jspPage.getDocument().getHeader());
            search.setCssClass("modify");
            search.setRecord(svr.dataOut().head());
            new StringField(search, "促销单号", "TBNo_").setReadonly(true);
            new DateField(search, "生效日期", "BeginDate_").setReadonly(true);
            new DateField(search, "失效日期", "EndDate_").setReadonly(true);
            new StringField(search, "促销说明", "Subject_").setReadonly(true);
            OptionField fdSPType = new OptionField(search, "促销类别", "SPType_");
            fdSPType.put("0", "0.单项打折");
            fdSPType.put("1", "1.买M送N");
            fdSPType.put("2", "2.组合优惠");
            OptionField fdPriceType = new OptionField(search, "售价类别", "PriceType_");
            fdPriceType.put("0", "0.出厂价");
            fdPriceType.put("1", "1.批发价");
            fdPriceType.put("2", "2.零售价");
            new StringField(search, "管理编号", "ManageNo_").setReadonly(true);
            new StringField(search, "备注", "Remark_").setReadonly(true);
            new ButtonField(search.getButtons(), "保存", "status", "save");

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            // The checkbox value is It_, so addFromSP receives line numbers.
            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>", record.getString("It_"));
            });
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, "单位", "Unit_", 3);
            DoubleField col3 = new DoubleField(grid, "数量", "Num_", 4);
            DoubleField col4 = new DoubleField(grid, "标准价", "GoodUP_", 4);
            DoubleField col5 = new DoubleField(grid, "折数", "Discount_", 4);
            DoubleField col6 = new DoubleField(grid, "单价", "OriUP_", 4);
            BooleanField col7 = new BooleanField(grid, "赠品", "IsSpare_", 2);

            new StringField(grid.getLine(1), "", "_blank");
            new StringField(grid.getLine(1), "备注", "Remark_", 2);
            // Same span rule as the other grids: the remark covers all master columns but the
            // first.
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            } else {
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine("选择促销商品");
            return jspPage;
        }
    }

    /**
     * Prints one barcode PDF for the document whose tbNo is in the TFrmTranSP.modify buffer. A
     * failed download stores msg and redirects to modify.
     */
    public IPage printBarcode() throws IOException, DocumentException {
        JspPage jspPage = new JspPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranSP.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr = PdmServices.TAppTranSP.Download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranSP.modify");
            }
            DataRow record = svr.dataOut().head();
            // TBNo_ is the barcode value, and its text is the subject or, when the subject is
            // empty, the remark.
            String barcode = record.getString("TBNo_");
            String descSpec = record.getString("Subject_");
            String remark = record.getString("Remark_");
            descSpec = "".equals(descSpec) ? remark : descSpec;
            // Text is capped at 28 characters, so a 35-character subject keeps its first 28.
            if (descSpec.length() > 28)
                descSpec = descSpec.substring(0, 28);

            ExportPdf export = new ExportPdf(this, this.getResponse());
            // Corporation 202002 prints with TranSPTemplate, and every other corporation with
            // Barcode128.
            if ("202002".equals(this.getCorpNo())) {
                export.setTemplateId("TranSPTemplate");
                TranSPTemplate template = (TranSPTemplate) export.getTemplate();
                template.add(barcode, descSpec);
            } else {
                export.setTemplateId("Barcode128");
                Barcode128Template template = (Barcode128Template) (Object) export.getTemplate();
                template.add(barcode, descSpec);
            }
            // The PDF is written to the response, so null is returned instead of a page.
            export.export();
        }
        return null;
    }

    /*
      202002 帐套的需求
      批量打印促销条码，使用促销包打印模板
     */
    public IPage batchPrintBarcode() throws IOException, DocumentException {
        // Batch barcode print for the checked list rows, using the TranSPTemplate.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmTranSP.class.getSimpleName())) {
            // 获取勾选的单号
            String[] items = this.getRequest().getParameterValues("checkBoxName");

            // No checked rows stores a message for the list page and redirects there, where
            // execute shows it once.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选需要打印的促销包！");
                return new RedirectPage(this, "TFrmTranSP");
            }

            // 获取单号对应的说明信息
            TranSPRecord obj = new TranSPRecord(this);
            // One Code_ and Name_ row per checked number, in posted order, becomes the template's
            // data.
            DataSet dataSet = new DataSet();
            for (String tbNo : items) {
                // obj is reused, and each open loads the next document before its head is read.
                obj.open(tbNo);
                DataRow record = obj.dataSet().head();
                String descSpec = record.getString("Subject_");
                String remark = record.getString("Remark_");
                descSpec = "".equals(descSpec) ? remark : descSpec;
                if (descSpec.length() > 28) {
                    descSpec = descSpec.substring(0, 28);
                }

                // Same text rule as printBarcode: subject, else remark, cut to 28 characters.
                dataSet.append();
                dataSet.setValue("Code_", tbNo);
                dataSet.setValue("Name_", descSpec);
            }

            // 调用模板
            ExportPdf export = new ExportPdf(this, this.getResponse());
            // The template is chosen by id for every corporation here.
            export.setTemplateId("TranSPTemplate");
            export.getTemplate().setDataSet(dataSet);
            export.export();
        }

        return null;
    }

    /**
     * One action serves the upload form, the template download and the import. The posted
     * exportTemplate or importFile flag, read by ImportExcel, decides which one runs.
     */
    public IPage importExcel() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranSP", "促销包设置");
        header.setPageTitle("从Excel文件导入");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");

        // Hidden target fields carry a fixed value in the form post.
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("注：相同管理编号的数据将导入到同一张单据中，赠品列填入“Y”，则表示赠品项导入");
        section.addLine("注：促销类别请填写数字：");
        section.addLine("0.单项打折<br/>1.买M送N<br/>2.组合优惠");
        section.addLine("注：售价类别请填写数字：");
        section.addLine("0.出厂价<br/>1.批发价<br/>2.零售价");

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
        // Clicking import shows a progress text in spanMsg while the request runs.
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmTranSP.importExcel");
            imp.init();
            // A template download writes the file to the response and returns null.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            // The import runs only when the import button's flag was posted.
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                if (dataSet.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    //按管理编号拆分数据
                    Map<String, DataSet> items = new HashMap<>();
                    // Each uploaded file's rows are read and grouped by ManageNo_. The first row
                    // of a group supplies its head: ManageNo_, Subject_, SPType_, PriceType_, and
                    // RemarkH_ as Remark_.
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        while (data.fetch()) {
                            // Rows that share a management number land in one document.
                            DataSet dataIn = items.get(data.getString("ManageNo_"));
                            if (dataIn == null) {
                                dataIn = new DataSet();
                                dataIn.head().copyValues(data.current(), new String[]{"ManageNo_", "Subject_", "SPType_", "PriceType_"});
                                dataIn.head().setValue("Remark_", data.getString("RemarkH_"));
                                items.put(data.getString("ManageNo_"), dataIn);
                            }
                            // Rows without PartCode_ only contribute the head, not a line.
                            if (!Utils.isEmpty(data.getString("PartCode_"))) {
                                dataIn.append();
                                dataIn.setValue("PartCode_", data.getString("PartCode_"));
                                dataIn.setValue("Desc_", data.getString("Desc_"));
                                dataIn.setValue("Spec_", data.getString("Spec_"));
                                dataIn.setValue("Unit_", data.getString("Unit_"));
                                dataIn.setValue("Num_", data.getDouble("Num_"));
                                dataIn.setValue("Discount_", data.getDouble("Discount_"));
                                // The gift column counts as a gift only for the exact text Y.
                                dataIn.setValue("IsSpare_", "Y".equals(data.getString("IsSpare_")));
                                dataIn.setValue("Remark_", data.getString("RemarkB_"));
                            }
                        }
                    }
                    //导入到各个单据
                    for (String key : items.keySet()) {
                        // Each group is imported on its own. A failure is written to the form and
                        // the remaining groups continue, in HashMap order rather than file order.
                        try {
                            // Groups with no lines are skipped without creating a document.
                            if (!items.get(key).eof())
                                appendSP(items.get(key), form);
                        } catch (Exception e) {
                            new UIText(form).setText(String.format("<p>管理编号 %s 导入失败，失败原因：%s</p>", key, e.getMessage()));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors outside the per-group loop, such as reading the upload, are shown as one
            // paragraph.
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }


    /**
     * Builds and appends one package from an import group. It is a draft running today plus seven
     * days, with lines priced through SelectProduct. Any failure throws before Append, so no
     * document is created.
     */
    private void appendSP(DataSet dataSet, UIForm form) throws WorkingException {
        DataSet dataIn = new DataSet();
        DataRow headIn = dataIn.head();
        // The head carries the imported management number, subject, types and remark.
        headIn.copyValues(dataSet.head());
        headIn.setValue("BeginDate_", new FastDate());
        headIn.setValue("EndDate_", new FastDate().inc(Datetime.DateType.Day, 7));
        headIn.setValue("CorpNo_", getCorpNo());
        headIn.setValue("TB_", TBType.SP.name());
        headIn.setValue("Status_", 0);
        headIn.setValue("Final_", false);
        // The price type comes from the import head and is passed to every product lookup.
        String priceType = headIn.getString("PriceType_");

        while (dataSet.fetch()) {
            String partCode = dataSet.getString("PartCode_");
            boolean isSpare = dataSet.getBoolean("IsSpare_");
            double num = dataSet.getDouble("Num_");
            ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this,
                    DataRow.of("PartCode_", partCode, "PriceType_", priceType));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            // An empty lookup throws with the part code, so one unknown part fails the whole
            // group.
            if (dataOut.eof()) {
                throw new WorkingException(String.format("未查询到商品%s，请检查其是否停用！", partCode));
            }
            // Duplicate part and gift-flag pairs merge their quantities, so 2 and 3 of the same
            // non-gift part give one line of 5.
            if (dataIn.locate("PartCode_;IsSpare_", partCode, isSpare)) {
                //已存在，合计数量即可
                dataIn.setValue("Num_", dataIn.getDouble("Num_") + num);
            } else {
                //新增记录，并取值
                dataIn.append();
                dataIn.setValue("CorpNo_", getCorpNo());
                dataIn.setValue("PartCode_", partCode);
                dataIn.setValue("Num_", num);
                dataIn.setValue("GoodUP_", dataOut.getDouble("GoodUP_"));
                // A discount of 0 is treated as 1, meaning full price.
                dataIn.setValue("Discount_", dataSet.getDouble("Discount_") == 0 ? 1 : dataSet.getDouble("Discount_"));
                // OriUP_ is GoodUP_ times the discount through Utils.roundTo with -2. A GoodUP_ of
                // 12.5 with 0.8 gives 10.
                dataIn.setValue("OriUP_", Utils.roundTo((dataIn.getDouble("GoodUP_") * dataIn.getDouble("Discount_")), -2));
                dataIn.setValue("Remark_", dataSet.getString("Remark_"));
                dataIn.setValue("IsSpare_", isSpare);
                dataIn.setValue("Final_", false);
            }
        }
        //导入单据
        ServiceSign svr1 = PdmServices.TAppTranSP.Append.callLocal(this, dataIn);
        // Append runs once with all lines, and a failure surfaces as the group's error in
        // importExcel.
        if (svr1.isFail()) {
            throw new WorkingException(svr1.message());
        }
        String tbNo = svr1.dataOut().head().getString("TBNo_");
        // Each created number is reported in the form.
        new UIText(form).setText(String.format("<p>导入成功！单号为:%s</p>", tbNo));
    }

    /**
     * Sub-item grid showing standard price and stock, used when an action is given. The
     * description links to this part's detail page with tb and, when present, cusCode.
     */
    private DataGrid getGoodUPGrid(UIComponent owner, DataSet dataSet, String cusCode, String tb) {
        DataGrid grid = new DataGrid(owner);
        grid.setDataSet(dataSet);
        // A page size of 1000 keeps up to that many sub-items on one page.
        grid.getPages().setPageSize(1000);
        ItField it = new ItField(grid);
        // The code column has width 0, so it is present in the data but takes no width.
        new StringField(grid, "商品编号", "Code_", 0);
        AbstractField col2 = new StringField(grid, "品名规格", "descSpec", 12).setShortName("");
        col2.createText((record, html) -> {
            UrlRecord url = new UrlRecord();
            url.setSite("TFrmTranSP.productDetail");
            url.putParam("partCode", record.getString("Code_"));
            if (!"".equals(cusCode)) {
                url.putParam("cusCode", cusCode);
            }
            url.putParam("tb", tb);
            url.setTarget("_blank");
            String desc = escapeHtml(record.getString("Desc_"));
            String spec = escapeHtml(record.getString("Spec_"));
            if (!"".equals(spec))
                spec = String.format("<font style=\"color: #666666;\">%s</font>", spec);

            // Rows with sales_ above 0 or a non-empty SPNo_ get a red 促 badge before the
            // description.
            if (record.getInt("sales_") > 0 || !"".equals(record.getString("SPNo_")))
                desc = "<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>促</span>" + desc;
            url.setName(desc);
            html.println("<a href=\"%s\" target=\"%s\">%s</a> %s", url.getUrl(), url.getTarget(), url.getName(), spec);
        });
        // The stock column label follows AvailableStockOption: 可用库存 when it is on, otherwise 库存量.
        boolean avaiStockOption = AvailableStockOption.isOn(this);
        AbstractField col3;
        if (avaiStockOption)
            col3 = new DoubleField(grid, "可用库存", "Stock_", 3).setAlign("center");
        else
            col3 = new DoubleField(grid, "库存量", "Stock_", 3).setAlign("center");

        AbstractField col6 = new DoubleField(grid, "标准价", "GoodUP_", 2).setAlign("center");
        AbstractField col8 = new DoubleField(grid, "数量", "Num_", 4).setAlign("center").setReadonly(false);
        AbstractField col7 = new StringField(grid, "单位", "Unit_", 2).setAlign("center");
        AbstractField col5 = new DoubleField(grid, "包装量", "Rate1_", 2).setAlign("center");
        AbstractField col4 = new StringField(grid, "包装", "Unit1_", 2).setAlign("center");

        // On a phone the description is replaced with an unescaped comma-joined text and no tb
        // parameter. The quantity becomes a text input, and the columns are paired into table
        // lines.
        if (this.getClient().isPhone()) {
            col2.createText((record, html) -> {
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmTranSP.productDetail");
                url.putParam("partCode", record.getString("Code_"));
                if (!"".equals(cusCode)) {
                    url.putParam("cusCode", cusCode);
                }
                url.setTarget("_blank");
                String descSpec = record.getString("Desc_");
                String spec = record.getString("Spec_");
                if (!"".equals(spec))
                    descSpec += "，" + spec;

                if (record.getInt("sales_") > 0 || !"".equals(record.getString("SPNo_")))
                    descSpec = "<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>促</span>" + descSpec;
                url.setName(descSpec);

                String anchor = String.format("<a href=\"%s\" target=\"%s\">%s</a>", url.getUrl(), url.getTarget(), url.getName());
                html.println("<span role='%s'>%s</span>", col2.getField(), anchor);
            });
            col8.createText((record, html) -> {
                // data-num_ carries the row code as JSON. Code A1 gives {"Code_":"A1"}.
                String input = "<input type='text' role='Num_' data-num_='%s'  style='width: 5em' onclick='this.select()')/>";
                Map<String, String> map = new HashMap<>();
                map.put("Code_", record.getString("Code_"));
                html.println(input, new Gson().toJson(map));
            });
            grid.addLine().addItem(it, col2);
            grid.addLine().addItem(col3, col7).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
            grid.addLine().addItem(col6, col8).setTable(true);
        }
        return grid;
    }

    /**
     * Sub-item grid showing class and retail price, used when neither an action nor a supplier is
     * given.
     */
    private DataGrid getListUPGrid(UIComponent owner, DataSet dataSet, String cusCode, String tb) {
        DataGrid grid = new DataGrid(owner);
        grid.setDataSet(dataSet);
        grid.getPages().setPageSize(1000);

        ItField it = new ItField(grid);
        new StringField(grid, "商品编号", "Code_", 0);
        StringField col3 = new StringField(grid, "商品类别", "Class3_", 8);
        // The class path joins non-empty parts with dashes. A, B and an empty third give A-B.
        col3.createText((record, html) -> {
            String partClass1 = record.getString("Class1_");
            if (!"".equals(record.getString("Class2_")))
                partClass1 += "-" + record.getString("Class2_");
            if (!"".equals(record.getString("Class3_")))
                partClass1 += "-" + record.getString("Class3_");
            html.print(partClass1);
        });
        StringField col2 = new StringField(grid, "品名规格", "descSpec", 12);
        col2.setShortName("");
        col2.createText((record, html) -> {
            UrlRecord url = new UrlRecord();
            url.setSite("TFrmTranSP.productDetail");
            url.putParam("partCode", record.getString("Code_"));
            if (!"".equals(cusCode)) {
                url.putParam("cusCode", cusCode);
            }
            url.putParam("tb", tb);
            url.setTarget("_blank");
            String desc = escapeHtml(record.getString("Desc_"));
            String spec = escapeHtml(record.getString("Spec_"));
            if (!"".equals(spec))
                spec = String.format("<font style=\"color: #666666;\">%s</font>", spec);

            if (record.getInt("sales_") > 0 || !"".equals(record.getString("SPNo_")))
                desc = "<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>促</span>" + desc;
            url.setName(desc);

            String anchor = String.format("<a href=\"%s\" target=\"%s\">%s</a> %s", url.getUrl(), url.getTarget(), url.getName(), spec);
            // On a phone the link is wrapped in a span whose role is the field name, descSpec.
            if (this.getClient().isPhone()) {
                html.println("<span role='%s'>%s</span>", col2.getField(), anchor);
            } else {
                html.println(anchor);
            }
        });
        AbstractField col6 = new DoubleField(grid, "零售价", "ListUP_", 3).setAlign("center");
        AbstractField col8 = new DoubleField(grid, "数量", "Num_", 4).setAlign("center").setReadonly(false);
        AbstractField col7 = new StringField(grid, "单位", "Unit_", 3).setAlign("center");
        AbstractField col5 = new StringField(grid, "上市时间", "PushMonth_", 3).setAlign("center");

        if (this.getClient().isPhone()) {
            col8.createText((record, html) -> {
                String input = "<input type='text' role='Num_' data-num_='%s'  style='width: 5em' onclick='this.select()')/>";
                Map<String, String> map = new HashMap<>();
                map.put("Code_", record.getString("Code_"));
                html.println(input, new Gson().toJson(map));
            });
            grid.addLine().addItem(it, col2);
            grid.addLine().addItem(col3).setTable(true);
            grid.addLine().addItem(col7, col5).setTable(true);
            grid.addLine().addItem(col6, col8).setTable(true);
        }
        return grid;
    }

    /**
     * Supplier sub-item grid with stock, pending and balance quantities, suggested purchase and
     * purchase price. The description links keep supCode so detail pages use the stock balance
     * search.
     */
    private DataGrid getGridDA(UIComponent owner, DataSet dataSet, String supCode, String tb) {
        DataGrid grid = new DataGrid(owner);
        grid.setDataSet(dataSet);
        grid.getPages().setPageSize(1000);

        ItField it = new ItField(grid);
        new StringField(grid, "商品编号", "Code_", 0);
        AbstractField col2 = new StringField(grid, "品名规格", "descSpec", 12).setShortName("");
        col2.createText((record, html) -> {
            UrlRecord url = new UrlRecord();
            url.setSite("TFrmTranSP.productDetail");
            url.putParam("partCode", record.getString("Code_"));
            url.putParam("supCode", supCode);
            url.putParam("tb", tb);
            url.setTarget("_blank");
            String desc = escapeHtml(record.getString("Desc_"));
            String spec = escapeHtml(record.getString("Spec_"));
            if (!"".equals(spec))
                spec = String.format("<font style=\"color: #666666;\">%s</font>", spec);

            if (record.getInt("sales_") > 0 || !"".equals(record.getString("SPNo_")))
                desc = "<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>促</span>" + desc;
            url.setName(desc);

            String anchor = String.format("<a href=\"%s\" target=\"%s\">%s</a> %s", url.getUrl(), url.getTarget(), url.getName(), spec);
            if (this.getClient().isPhone()) {
                html.println("<span role='%s'>%s</span>", col2.getField(), anchor);
            } else {
                html.println(anchor);
            }
        });
        // These figures come from TAppStockBalance.Search rows.
        DoubleField col3 = new DoubleField(grid, "安全库存", "WarnNum_");
        DoubleField col4 = new DoubleField(grid, "待出货量", "OrdNum_");
        DoubleField col6 = new DoubleField(grid, "当前库存", "Stock_");
        DoubleField col7 = new DoubleField(grid, "待进货量", "PurNum_");
        DoubleField col8 = new DoubleField(grid, "平衡量", "BalanceNum_");
        // Balance quantity links to PartInfoMRP for the row's code in a new tab.
        col8.createUrl((record, url) -> {
            url.setSite("PartInfoMRP");
            url.putParam("code", record.getString("Code_"));
            url.setTarget("_blank");
        });
        DoubleField col10 = new DoubleField(grid, "建议采购", "DANum_");
        DoubleField col9 = new DoubleField(grid, "进货价", "GoodUP_");
        AbstractField col12 = new DoubleField(grid, "数量", "Num_", 6).setAlign("center").setReadonly(false);
        AbstractField col11 = new SupField(grid, "主供应商", "SupCode_", "SupName_");

        // On a phone the quantity becomes a JSON-tagged input, and the columns stack in pairs with
        // the main supplier last.
        if (this.getClient().isPhone()) {
            col12.createText((record, html) -> {
                String input = "<input type='text' role='Num_' data-num_='%s'  style='width: 5em' onclick='this.select()')/>";
                Map<String, String> map = new HashMap<>();
                map.put("Code_", record.getString("Code_"));
                html.println(input, new Gson().toJson(map));
            });
            grid.addLine().addItem(it, col2);
            grid.addLine().addItem(col3, col4).setTable(true);
            grid.addLine().addItem(col6, col7).setTable(true);
            grid.addLine().addItem(col8, col9).setTable(true);
            grid.addLine().addItem(col10, col12).setTable(true);
            grid.addLine().addItem(col11).setTable(true);
        }
        return grid;
    }

    /**
     * Replaces the five HTML-special characters with entities and keeps all else. a<b & "c"
     * becomes a&lt;b &amp; &quot;c&quot;. Null returns null.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '&':
                sb.append("&amp;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Keeps letters, digits, underscore, dash and dot, and turns every other char into a
     * backslash-u escape of four hex digits. A space becomes the escape for 0x20, and CJK letters
     * count as letters and stay as they are. Null returns null.
     */
    private static String escapeJs(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Character.isLetterOrDigit decides per char, so a quote or slash is always escaped.
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    /**
     * Dispatches the requested function id through the inherited callDefault.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
