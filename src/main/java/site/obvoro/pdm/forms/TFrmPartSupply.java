/*
 * Serves the web pages for purchase quotation documents of type CD: a search list, a per-supplier
 * summary of quoted parts with drill-down detail, an edit page built on CustomModifyDocument, Ajax
 * endpoints that delete a line or save edited prices, and an Excel import. A new document goes
 * appendStep1 → supplier selection page → appendHead, which creates the head and redirects to
 * modify; parts are then picked through selectProduct, and the picker calls back into appendBody.
 * The pages share per-user MemoryBuffer entries keyed by page name: the "TFrmPartSupply.modify"
 * entry holds tbNo and the supCode written by updateBuffer, and deleteBody, saveData, appendBody,
 * importExcel and selectProduct read it. Prices are kept as ExUP_ in the document currency, OriUP_
 * = ExUP_ × CurrencyRate_, and TaxUP_ = OriUP_ × (1 + TaxRate_).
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
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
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
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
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
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.common.utils.SsrTemplateUtils;

/**
 * Spring prototype-scoped bean, so each bean lookup yields a fresh form instance. It is registered
 * as a web form under the TPur module and guarded by the make.stdcost.material permission. It
 * implements ShoppingForm, so the shared product picker hands its chosen parts to appendBody.
 */
@LastModified(name = "陈华", date = "2023-12-07")
@Component
@Scope("prototype")
@Webform(module = "TPur", name = "采购报价单", group = MenuGroupEnum.日常操作)
@Permission("make.stdcost.material")
public class TFrmPartSupply extends CustomForm implements ShoppingForm {

    /**
     * Injected currency helper; only appendHead reads it, to pick the default currency when
     * multi-currency is not enabled. The local variable of the same name in appendBody shadows it.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the quotation list page. Search values go through a VuiForm that reads the request,
     * the service Search_PartSupply returns the matching documents, and they are shown as chunks
     * on phones or as a grid otherwise. A one-shot "msg" left in this form's buffer is displayed
     * and then cleared.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("采购报价单");
        UIFooter footer = jspPage.getFooter();

        // The append right is checked against the same permission code as the class annotation;
        // without it the "add document" button that starts appendStep1 is not offered.
        PassportRecord ps = new PassportRecord(this, "make.stdcost.material");
        if (ps.isAppend()) {
            footer.addButton("增加单据", "TFrmPartSupply.appendStep1");
        }

        // This buffer entry is the one appendHead writes "msg" into when creating a document
        // fails, which is why the message is read back from it at the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartSupply")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trPosition();");
            });

            // 搜索框
            DataRow dataRow = new DataRow();
            // Starting values given to the search form before loadConfig and readAll run: number
            // pattern CD*, today as both ends of the date range, status -2 and a 500-row limit.
            dataRow.setValue("TBNo_", "CD*");
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);

            // 创建高级搜索框
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.strict(false);
            search.action("TFrmPartSupply");
            // Phones hide the optional search fields by default and use the plain template; other
            // clients let the user choose which fields show and use the "_pc" template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            var style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            search.addBlock(style.getCodeName("供应商名称", "SupCode_", DialogConfig.showSupDialog())).display(display);
            search.addBlock(style.getDateRange("单号日期", "TBDate_From", "TBDate_To").patten("\\d{4}-\\d{2}-\\d{2}"))
                    .display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getString("报价单号", "TBNo_")).display(display);
            // The maker filter is only offered when the ShowAllCus user option is on.
            if (ShowAllCus.isOn(this)) {
                search.addBlock(style.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog())).display(display);
            }
            search.addBlock(StatusField.get("Status_"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // TB_ is set after readAll, so whatever the request carried, the service is always
            // asked for CD documents only.
            search.dataRow().setValue("TB_", TBType.CD.name());
            ServiceSign svr = PdmServices.TAppPartSupply.Search_PartSupply.callLocal(this, search.dataRow());
            // On a service failure the page is returned with just the message and no list.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (this.getClient().isPhone()) {
                // 手机版本使用
                {
                    // Phone layout. The chunk renders dataOut row by row, and the URL lambdas
                    // below read dataOut's current record, so each link they build belongs to the
                    // row being rendered.
                    VuiChunk chunk = new VuiChunk(jspPage.getContent());
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    var chunkStyle = chunk.defaultStyle();
                    var chunkStyle2 = new SsrChunkStyleCommon();

                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getIt());
                    // 单号状态
                    block2.slot1(chunkStyle2.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                        // Links the document number to the modify page with the row's TBNo_ as the
                        // tbNo parameter.
                        UrlRecord url1 = new UrlRecord();
                        url1.setSite("TFrmPartSupply.modify");
                        url1.putParam("tbNo", dataOut.getString("TBNo_"));
                        return url1.getUrl();
                    }));

                    VuiBlock3201 block1 = new VuiBlock3201(chunk);
                    // 单据日期
                    block1.slot0(chunkStyle.getString2("单据日期", "TBDate_"));
                    // 供应商
                    block1.slot1(chunkStyle.getString2("供应商简称", "SupName_").url("_blank", () -> {
                        // Opens the supplier's information page in a new window, keyed by the
                        // row's SupCode_.
                        UrlRecord url1 = new UrlRecord();
                        url1.setSite("SupInfo");
                        url1.putParam("code", dataOut.getString("SupCode_"));
                        return url1.getUrl();
                    }));
                    // 管理编号
                    block1.slot2(chunkStyle.getString2("管理编号", "ManageNo_"));

                    VuiBlock1101 block2_1 = new VuiBlock1101(chunk);
                    // 备注
                    block2_1.slot0(chunkStyle.getRowString2("备注", "Remark_"));
                }
            } else {
                // Desktop layout. Each field is constructed with the grid as its owner, which
                // places the columns in construction order; the number column links to the modify
                // page exactly as the phone version does.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                var colNo = new ItField(grid);
                var col0 = new TBNoField(grid, "报价单号", "TBNo_", "Status_");
                col0.createUrl((record, url) -> {
                    url.setSite("TFrmPartSupply.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                var col1 = new DateField(grid, "单据日期", "TBDate_");
                var col2 = new SupField(grid, "供应商简称", "SupCode_", "SupName_");
                var col5 = new StringField(grid, "管理编号", "ManageNo_", 6);
                StringField col10 = new StringField(grid, "备注", "Remark_", 6);
            }

            // The toolbar carries help text and links to the detailed quotation query page and to
            // the quotation change log handled by supplyLog.
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("用于向供应商采购建立的报价管理");
            section1.addLine("要查询详细的商品报价，请点击下方【采购报价查询】");
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName("采购报价查询");
            url.setSite("TSchPartProc");
            section2.addUrl().setName("采购报价明细变更查询").setSite("TFrmPartSupply.supplyLog");

            // 插件扩展
            PluginsFactory.getPluginsList(this, TFrmPartSupply_executeImpl.class)
                    .forEach(item -> item.execute_attachMenu(section2));

            // The message is shown once and then blanked in the buffer, so a refresh does not show
            // it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Summary page listing, for each supplier, the total number of quoted parts, the number quoted
     * today and the number not quoted today. The service searchQuotePartSum does the counting;
     * each positive count links to quotePartDetail with type sum, today or unQuote plus the
     * supplier code.
     */
    public IPage quotePartSum() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartSupply", "采购报价单");
        header.setPageTitle("报价商品汇总");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("供应商的报价商品数据");

        // A buffer separate from the list page, so this page's search conditions persist
        // independently.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPartSupply.quotePartSum")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmPartSupply.quotePartSum").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_quotePartSum_search");
            var formStyle = search.defaultStyle();

            SsrFormStyleExtends ext1 = new SsrFormStyleExtends();
            // 供应商名称
            search.addBlock(ext1.getCustomSearchButton(formStyle.getCodeName("供应商名称", "SupCode_", DialogConfig.showSupDialog())
                    .placeholder("点击选择获取供应商")));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            ServiceSign svr = PdmServices.TAppPartSupply.searchQuotePartSum.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (this.getClient().isPhone()) {
                // 手机版本使用
                DecimalFormat df = new DecimalFormat("0.####");
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();
                var chunkStyle2 = new SsrChunkStyleCommon();
                // 区块1
                {
                    VuiBlock2101 block1 = new VuiBlock2101(chunk);
                    // 报价商品序号
                    block1.slot0(chunkStyle.getIt());
                    // 供应商简称
                    block1.slot1(chunkStyle.getRowString2("供应商简称", "SupName_").url("_blank", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("SupInfo");
                        url.putParam("code", dataOut.getString("SupCode_"));
                        return url.getUrl();
                    }));
                }

                // 区块2
                {
                    VuiBlock3201 block1 = new VuiBlock3201(chunk);
                    // 总报价商品数量
                    block1.slot0(chunkStyle2.getCustomString("总报价商品", "SumQuotePart_", () -> {
                        // A link is produced only for a count above zero; a zero count is returned
                        // as plain formatted text. The type parameter tells quotePartDetail which
                        // of the three lists to load.
                        if (dataOut.getInt("SumQuotePart_") > 0) {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmPartSupply.quotePartDetail");
                            url.putParam("type", "sum");
                            url.putParam("supCode", dataOut.getString("SupCode_"));
                            return String.format("<a href=\"%s\">%s</a>", url.getUrl(),
                                    df.format(new BigDecimal(dataOut.getDouble("SumQuotePart_"))));
                        } else {
                            return df.format(new BigDecimal(dataOut.getDouble("SumQuotePart_")));
                        }
                    }));
                    // 今日报价商品数量
                    block1.slot1(chunkStyle2.getCustomString("今日报价商品", "TodayQuotePart_", () -> {
                        // Same rule as the total column, but with type "today" for parts quoted
                        // today.
                        if (dataOut.getInt("TodayQuotePart_") > 0) {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmPartSupply.quotePartDetail");
                            url.putParam("type", "today");
                            url.putParam("supCode", dataOut.getString("SupCode_"));
                            return String.format("<a href=\"%s\">%s</a>", url.getUrl(),
                                    df.format(new BigDecimal(dataOut.getDouble("TodayQuotePart_"))));
                        } else {
                            return df.format(new BigDecimal(dataOut.getDouble("TodayQuotePart_")));
                        }
                    }));
                    // 今日未报价商品数量
                    block1.slot2(chunkStyle2.getCustomString("今日未报价商品", "UnQuotePart_", () -> {
                        // Same rule again, with type "unQuote" for the parts not yet quoted today.
                        if (dataOut.getInt("UnQuotePart_") > 0) {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmPartSupply.quotePartDetail");
                            url.putParam("type", "unQuote");
                            url.putParam("supCode", dataOut.getString("SupCode_"));
                            return String.format("<a href=\"%s\">%s</a>", url.getUrl(),
                                    df.format(new BigDecimal(dataOut.getDouble("UnQuotePart_"))));
                        } else {
                            return df.format(new BigDecimal(dataOut.getDouble("UnQuotePart_")));
                        }
                    }));
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                var colNo = new ItField(grid);
                // 供应商
                var col0 = new SupField(grid, "供应商简称", "SupCode_", "SupName_");
                // 总报价商品数量
                DoubleField col2 = new DoubleField(grid, "总报价商品", "SumQuotePart_", 6);
                // On the desktop grid the callback only fills in the URL when the count is
                // positive; for zero it leaves the URL untouched.
                col2.createUrl((record, html) -> {
                    if (record.getInt("SumQuotePart_") > 0) {
                        html.setSite("TFrmPartSupply.quotePartDetail");
                        html.putParam("type", "sum");
                        html.putParam("supCode", record.getString("SupCode_"));
                    }
                });
                // 今日报价商品数量
                DoubleField col3 = new DoubleField(grid, "今日报价商品", "TodayQuotePart_", 6);
                col3.createUrl((record, html) -> {
                    if (record.getInt("TodayQuotePart_") > 0) {
                        html.setSite("TFrmPartSupply.quotePartDetail");
                        html.putParam("type", "today");
                        html.putParam("supCode", record.getString("SupCode_"));
                    }
                });
                // 今日未报价商品数量
                DoubleField col4 = new DoubleField(grid, "今日未报价商品", "UnQuotePart_", 6);
                col4.createUrl((record, html) -> {
                    if (record.getInt("UnQuotePart_") > 0) {
                        html.setSite("TFrmPartSupply.quotePartDetail");
                        html.putParam("type", "unQuote");
                        html.putParam("supCode", record.getString("SupCode_"));
                    }
                });
            }
        }
        return jspPage;
    }

    /**
     * Detail list behind one count of the summary page. The supplier code and list type come in as
     * the summary link's parameters and are read through this page's buffer; the service
     * searchQuotePartDetail returns the matching quotation lines with the supplier name in its
     * head.
     */
    public IPage quotePartDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartSupply", "采购报价单");
        header.addLeftMenu("TFrmPartSupply.quotePartSum", "报价商品汇总表");
        header.setPageTitle("报价商品汇总明细");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPartSupply.quotePartDetail")) {
            String supCode = jspPage.getValue(buff, "supCode");
            String type = jspPage.getValue(buff, "type");

            ServiceSign svr = PdmServices.TAppPartSupply.searchQuotePartDetail.callLocal(this, DataRow.of("SupCode_", supCode, "Type_", type));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // The supplier name is taken from the returned head, so it is only filled when the
            // service supplies SupName_ there.
            section1.addLine(String.format("当前供应商：%s ", dataOut.head().getString("SupName_")));
            // Any type other than "today" or "sum", including an empty one, gets the "not quoted
            // today" title.
            if ("today".equals(type)) {
                header.setPageTitle("今日报价商品明细");
            } else if ("sum".equals(type)) {
                header.setPageTitle("总报价商品明细");
            } else {
                header.setPageTitle("今日未报价商品明细");
            }

            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
            });

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();
                var chunkStyle2 = new SsrChunkStyleCommon();
                // 采购单
                {
                    VuiBlock2101 block1 = new VuiBlock2101(chunk);
                    // 采购序号
                    block1.slot0(chunkStyle.getIt());
                    // 单号
                    block1.slot1(chunkStyle2.getCustomRowString("单号", "TBNo_", () -> {
                        // The document-number cell is built from both TBNo_ and It_ of the current
                        // row, so it points at the specific line inside the quotation.
                        return SsrTemplateUtils.getTBlinkField(dataOut.current(), "TBNo_", "It_");
                    }));
                }

                // 区块2
                {
                    VuiBlock1101 block3 = new VuiBlock1101(chunk);
                    // 品名规格
                    block3.slot0(chunkStyle2.getDescSpecField(dataOut, "PartCode_").row());
                }

                // 区块3
                {
                    VuiBlock2101 block1 = new VuiBlock2101(chunk);
                    // 采购单位
                    block1.slot0(chunkStyle.getRowString2("单位", "Unit_"));
                    // 报价
                    block1.slot1(chunkStyle.getRowNumber("报价", "OriUP_"));
                }

                // 区块4
                {
                    VuiBlock1101 block2 = new VuiBlock1101(chunk);
                    block2.slot0(chunkStyle.getRowString2("备注", "Remark_"));
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                var col0 = new ItField(grid);
                var col1 = new TBLinkField(grid, "单号", "TBNo_", "It_");
                DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
                var col2 = new StringField(grid, "单位", "Unit_", 2);
                col2.setAlign("center");
                var col5 = new DoubleField(grid, "报价", "OriUP_", 4);
                col5.setAlign("center");
                // A second grid line holds the remark. Its first cell is a blank spacer under the
                // serial column, and the remark spans the remaining columns: with 5 master fields
                // the span is 5 − 1 = 4.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "Remark_", 8);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                // The before-output callback sets a line's visibility from whether the current
                // row's Remark_ is non-empty, so rows without a remark get no visible remark line.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }
        }
        return jspPage;
    }

    /**
     * Edit page for one quotation. An anonymous CustomModifyDocument subclass supplies the head
     * fields, body columns, totals, links and buffer handling as hooks; the service ids set at the
     * end tell the builder how to load, save and change the status of the document before execute
     * runs everything.
     */
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartSupply", "采购报价单");
        header.setPageTitle("修改采购报价单");

        // Both options are read once here and captured by the hooks, so the columns, totals and
        // phone lines below all agree on whether box prices and batch ranges are shown.
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
        boolean supGrage = SupplyQuotationGrade.isOn(this); // 供应价区间值

        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {

            @Override
            public void initScript(UIFormHorizontal search) {
                // The script file defines page_main, onGridEdit and the other functions called
                // here; page_main receives the document status and initTran the auto-save interval
                // taken from the TranAutoSave option.
                jspPage.addScriptFile("js/make/cc/TFrmPartSupply_modify-2.js");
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
                // The supplier is fixed once the document exists, since appendHead sets it; the
                // field is read-only and shows the short name.
                CodeNameField c1 = new CodeNameField(search, "供应商简称", "SupCode_");
                c1.setNameField("ShortName_").setReadonly(true);

                new StringField(search, "报价单号", "TBNo_").setReadonly(true);
                new DateField(search, "单据日期", "TBDate_")
                        .setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd")
                        .setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);

                new StringField(search, "管理编号", "ManageNo_");

                // Tax type and tax rate appear only for the single corp number compared here, both
                // read-only because appendHead copies them from the supplier. Options 0, 1 and 2
                // map to the three labels put below.
                if ("131001".equals(getCorpNo())) {
                    // 税别，税率
                    OptionField c2 = new OptionField(search, "税别", "TaxType_");
                    c2.put("0", "零税").put("1", "应税外加").put("2", "应税内含");
                    c2.setReadonly(true);

                    new StringField(search, "税率", "TaxRate_").setReadonly(true);
                }

                new StringField(search, "备注", "Remark_");
                new DateField(search, "失效日期", "EndDate_")
                        .setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd")
                        .setPattern("\\d{4}-\\d{2}-\\d{2}");
                // 是否启用多币别
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    StringField c3 = new StringField(search, "币别", "CurrencyCode_");
                    c3.setReadonly(true);
                    DoubleField c4 = new DoubleField(search, "汇率", "CurrencyRate_");
                    c4.setReadonly(true);
                } else {
                    DoubleField c4 = new DoubleField(search, "汇率", "CurrencyRate_");
                    c4.setHidden(true);
                    search.current().setValue("CurrencyRate_", 1);
                }

                UserField us1 = new UserField(search, "更新人员", "UpdateUser_", "UpdateName");
                us1.setReadonly(true);
                UserField us = new UserField(search, "建档人员", "AppUser_", "AppName");
                us.setReadonly(true);
            }

            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                var col0 = new StringField(grid, "序", "It_", 2);
                col0.setAlign("center");
                col0.setShortName("");
                StringField col1_0 = new StringField(grid, "商品编号", "PartCode_", 4);
                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");
                var col2_0 = new StringField(grid, "单位", "Unit_", 3);
                DoubleField col2 = new DoubleField(grid, "原币报价", "ExUP_", 4);
                col2.setReadonly(status != 0);
                col2.getEditor().setOnUpdate("onGridEdit(this)");
                StringField col4_0 = null;
                DoubleField col4_1 = null;
                DoubleField col4 = null;
                // Box unit, box quantity and box price exist only with multi-unit quoting; the
                // variables stay null otherwise and are only used below under the same flag.
                if (multiQuote) {
                    col4_0 = new StringField(grid, "包装单位", "BoxUnit_", 3);
                    col4_1 = new DoubleField(grid, "包装量", "BoxNum_", 4);
                    col4 = new DoubleField(grid, "包装报价", "BoxExUP_", 4);
                    col4.getEditor().setOnUpdate("onGridEdit(this)");
                    col4.setReadonly(status != 0);
                }
                DoubleField col2_1 = null;
                // The tax-inclusive price column is shown only for the same corp number that gets
                // the tax fields in the head.
                if ("131001".equals(getCorpNo())) {
                    col2_1 = new DoubleField(grid, "含税价", "TaxUP_", 4);
                    col2_1.setReadonly(status != 0);
                    col2_1.getEditor().setOnUpdate("onGridEdit(this)");
                }
                // Minimum and maximum batch start with width 0; with the SupplyQuotationGrade
                // option on they get width 4 and become editable while the status is 0.
                var col5 = new DoubleField(grid, "最小批量", "MinNum_", 0);
                var col6 = new DoubleField(grid, "最大批量", "MaxNum_", 0);
                if (supGrage) {
                    col6.setReadonly(status != 0).setWidth(4);
                    col5.setReadonly(status != 0).setWidth(4);
                }
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3).setField("opera2");
                opera2.setValue("备注").setName("备注");
                opera2.setShortName("");
                // The remark button's URL calls displaySwitchID with the id of the row's remark
                // line, built from the record number: the third row gives 'tr3_1'.
                opera2.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
                });

                // 插入行动按钮
                if (status == 0) {
                    grid.addComponent(fdDelete);
                }
                // The remark line is built the same way as in quotePartDetail: a blank first cell,
                // then the remark spanning all remaining master columns.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                var column5 = new StringField(line1, "备注", "Remark_", 6);
                column5.setReadonly(status != 0);
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                // 手机版作特殊处理
                if (getClient().isPhone()) {
                    if (status == 0) {
                        grid.addLine().addItem(col0, col1, fdDelete);
                    } else {
                        grid.addLine().addItem(col0, col1);
                    }
                    grid.addLine().addItem(col2_0, col2).setTable(true);
                    if (supGrage) {
                        grid.addLine().addItem(col5, col6).setTable(true);
                    }
                    if (multiQuote) {
                        grid.addLine().addItem(col4_0, col4_1).setTable(true);
                        grid.addLine().addItem(col4).setTable(true);
                    }
                    grid.addLine().addItem(column5).setTable(true);
                } else {
                    // Desktop layout is loaded from the saved column configuration keyed
                    // "TFrmPartSupply.modify", the same owner page setCustomGrid edits; the
                    // product-code column is passed in the items list, and the last argument
                    // allows editing only for status 0.
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col1_0);

                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });

                    // 自定义表格
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo(
                            TFrmPartSupply.class.getSimpleName() + "." + "modify",
                            items,
                            status == 0);
                }
                return null;
            }

            @Override
            public void initBottom(UIFooter footer, int status) {
                if (status == 0) { // 已入账状态下，不显示增加商品按钮
                    // The add button passes the current document number to selectProduct, whose
                    // picker later calls appendBody.
                    footer.addButton("增加", "TFrmPartSupply.selectProduct?tbNo=" + dataOut().head().getString("TBNo_"));
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine("维护采购报价单的内容");
            }

            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                // 原币单价合计
                double totalOriUP = 0;
                // 原币包装单价合计
                double totalBoxOriUP = 0;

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
                int status = dataOut.head().getInt("Status_");
                if (status == 0) {
                    UISheetUrl section2 = new UISheetUrl(toolbar);
                    var url3 = section2.addUrl();
                    url3.setName("批次导入商品");
                    url3.setSite("TFrmPartSupply.importExcel");
                    if (!getClient().isPhone()) {
                        section2.addUrl().setName("表格自定义").setSite("TFrmPartSupply.setCustomGrid");
                    }
                }
            }

            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
                // The export link carries the download service and its export key so the export
                // action can reproduce the document's data.
                var url2 = section.addUrl();
                url2.setName("导出到Excel");
                url2.setSite("TFrmPartSupply.export");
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
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                if (status == 0) {
                    shop.write(TBType.CD, tbNo, dataOut.size());
                } else {
                    shop.delete(TBType.CD, tbNo);
                }
            }
        };
        // The service ids given to the builder: download loads the document, modify saves it,
        // update_status changes its status.
        build.setFormId("TFrmPartSupply");
        build.setFormName("采购报价单");
        build.setServiceDownload("TAppPartSupply.download");
        build.setServiceModify("TAppPartSupply.modify");
        build.setServiceUpdateStatus("TAppPartSupply.update_status");
        build.execute();
        return jspPage;
    }

    // 表格自定义
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", "进货管理");
        page.addMenuPath("TFrmPartSupply", "采购报价单");
        page.addMenuPath("TFrmPartSupply.modify", "修改采购报价单");
        page.setOwnerPage("TFrmPartSupply.modify");
        page.setAction("TFrmPartSupply.setCustomGrid");
        page.call();
        return page;
    }

    // 导出到excel
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TFrmPartSupply.modify", "TFrmPartSupply.export");
    }

    // 删除明细
    public IPage deleteBody() throws IOException, DataValidateException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);

        ResultMessage rm = new ResultMessage();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartSupply.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");

            // Aborts with a validation error when the buffer holds no document number.
            DataValidateException.stopRun("缓存出错，找不到采购报价单号！", "".equals(tbNo));

            try (TFrmPartSupplyRecord obj = new TFrmPartSupplyRecord(this)) {
                DataSet dsCD = obj.open(tbNo);

                // clearObj is called before the local delete; isOkElseThrow raises on a service
                // failure, so the line is neither removed nor the document saved in that case.
                if (dsCD.locate("It_", it)) {
                    PdmServices.SvrTranCO.clearObj.callLocal(this,
                            DataRow.of("TBNo_", tbNo, "It_", it, "IsDelete_", true)).isOkElseThrow();
                    dsCD.delete();
                }

                // The record is saved even when no line matched it.
                if (!obj.modify()) {
                    rm.setMessage(obj.getMessage());
                } else {
                    rm.setResult(true);
                    rm.setMessage("删除成功！");
                }
            }
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    // 异步保存数据
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();

        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartSupply.modify")) {
            tbNo = buff.getString("tbNo");
            // Without a document number in the buffer nothing is loaded; the failure message is
            // written and the method returns.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
        }
        LocalService svr1 = new LocalService(this, PdmServices.TAppPartSupply.download.id());
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec()) {
            rm.setMessage(svr1.message());
            getResponse().getWriter().print(rm);
            return null;
        }
        DataSet dataOut = svr1.dataOut();
        // The posted head values overwrite the freshly loaded head before CurrencyRate_ and
        // TaxRate_ are read, so rates posted by the page take part in the calculation.
        dataOut.head().copyValues(dataSet.head());

        double currencyRate1 = dataOut.head().getDouble("CurrencyRate_");
        double taxRate = dataOut.head().getDouble("TaxRate_"); // 税率

        // Only these seven fields are copied from a posted row; all other fields of the row keep
        // the server's values.
        List<String> codes = Arrays.asList("It_", "ExUP_", "MinNum_", "MaxNum_", "Remark_", "TaxUP_", "BoxExUP_");
        FieldDefs defs = new FieldDefs();
        for (String code : codes) {
            defs.add(code);
        }

        dataSet.first();
        while (dataSet.fetch()) {
            // A non-numeric ExUP_ in any posted row aborts the whole save before anything is sent.
            if (Utils.isNotNumeric(dataSet.getString("ExUP_"))) {
                rm.setMessage(String.format("%s传入错误,请检查并输入数字", dataSet.getString("ExUP_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            // A posted row whose It_ is not found in the loaded document aborts the save with a
            // message naming that number.
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                getResponse().getWriter().print(rm);
                return null;
            }
            dataOut.copyRecord(dataSet.current(), defs);
            // OriUP_ = ExUP_ × rate, formatted to four decimals: ExUP_ 10 at rate 6.5 gives 65.
            // The box price is converted the same way.
            dataOut.setValue("OriUP_", Utils.formatFloat("0.####",
                    dataOut.getDouble("ExUP_") * currencyRate1));
            dataOut.setValue("BoxOriUP_", Utils.formatFloat("0.####",
                    dataOut.getDouble("BoxExUP_") * currencyRate1));
        }
        // Once every posted row has been merged, this loop advances dataOut's own cursor with
        // fetch and recomputes OriUP_, BoxOriUP_ and TaxUP_ for each row it reaches; with OriUP_
        // 65 and tax rate 0.13, TaxUP_ becomes 65 × 1.13 = 73.45.
        if (dataSet.eof()) {
            while (dataOut.fetch()) {
                // 根据原币单价计算本位币单价
                dataOut.setValue("OriUP_", Utils.formatFloat("0.####",
                        dataOut.getDouble("ExUP_") * currencyRate1));
                dataOut.setValue("BoxOriUP_", Utils.formatFloat("0.####",
                        dataOut.getDouble("BoxExUP_") * currencyRate1));
                // 根据本位币单价计算含税单价
                dataOut.setValue("TaxUP_", Utils.formatFloat("0.####",
                        dataOut.getDouble("OriUP_") * (1 + taxRate)));
            }
        }
        ServiceSign svr = PdmServices.TAppPartSupply.modify.callLocal(this, dataOut);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        } else {
            rm.setMessage(svr.message());
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    // 选择供应商
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectSupInfo")) {
            buff.setValue("selectTarget", "TFrmPartSupply.appendHead");
            buff.setValue("proirPage", "TFrmDeptInfo");
            buff.setValue("selectTitle", "选择供应商");
        }
        return new RedirectPage(this, "SelectSupInfo");
    }

    // 创建一张单
    public IPage appendHead() throws SupNotFindException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartSupply"); TFrmPartSupplyRecord obj = new TFrmPartSupplyRecord(this)) {
            String supCode = getRequest().getParameter("code");
            DataRow head = obj.dataSet.head();
            head.setValue("TB_", TBType.CD.name());
            head.setValue("Status_", 0);
            head.setValue("SupCode_", supCode);
            head.setValue("Final_", false);
            head.setValue("TBDate_", new FastDate());
            SupInfoEntity supInfo = EntityQuery
                    .findOne(this, SupInfoEntity.class, supCode)
                    .orElseThrow(() -> new SupNotFindException(supCode));

            head.setValue("TaxType_", supInfo.getTaxType_());
            head.setValue("TaxRate_", supInfo.getTaxRate_());

            // With multi-currency on, the supplier's own currency is used; otherwise the default
            // currency from the injected CurrencyRate.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                // 启用多币别
                head.setValue("CurrencyCode_", supInfo.getCurrency_());
            } else {
                head.setValue("CurrencyCode_", currencyRate.getDefaultCurrency(this));
            }
            // The rate is the currency's latest rate, or 1.0 when no currency record is found.
            head.setValue("CurrencyRate_",
                    EntityQuery.findOne(this, CurrencyHeadEntity.class, head.getString("CurrencyCode_"))
                    .map(CurrencyHeadEntity::getNewRate_).orElse(1.0));

            if (!obj.append()) {
                buff.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmPartSupply");
            } else {
                // The document number is read after append, which fills it in the head.
                String tbNo = obj.dataSet.head().getString("TBNo_");
                return new RedirectPage(this, String.format("TFrmPartSupply.modify?tbNo=%s", tbNo));
            }
        }
    }

    // 选择商品
    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmPartSupply.selectProduct");
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm,
                getUserCode(), gather.getOwnerPage()));
        return gather.exec("SupCode_", buff.getString("supCode"));
    }

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) {
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartSupply.modify"); TFrmPartSupplyRecord obj = new TFrmPartSupplyRecord(this)) {
                String tbNo = jspPage.getValue(buff, "tbNo");
                DataSet dsPatr = obj.open(tbNo);
                String supCode = dsPatr.head().getString("SupCode_");
                int taxType = dsPatr.head().getInt("TaxType_");
                double taxRate = dsPatr.head().getDouble("TaxRate_");
                // This local rate shadows the injected currencyRate field; it is the document's
                // own rate.
                double currencyRate = dsPatr.head().getDouble("CurrencyRate_");// 汇率

                boolean supGrade = SupplyQuotationGrade.isOn(this);

                for (ShopRecord item : items) {
                    String partCode = item.getPartCode();
                    ServiceSign callService = TradeServices.TAppTranDA.SelectProduct.callLocal(this,
                            DataRow.of("SupCode_", supCode, "PartCode_", partCode));
                    if (callService.isFail()) {
                        sh.addMessage(callService.message());
                        return;
                    }

                    DataSet data = callService.dataOut();

                    // Without the batch-range option a part may appear only once per document;
                    // with it, the same part may be added again for another batch range.
                    if (!supGrade && dsPatr.locate("PartCode_", partCode)) {
                        String msg = "品名规格【%s,%s】的物料已在清单中";
                        sh.addMessage(String.format(msg, dsPatr.getString("Desc_"), dsPatr.getString("Spec_")));
                        return;
                    }

                    dsPatr.append();
                    dsPatr.copyRecord(data.current(), "Desc_", "Spec_", "Unit_");
                    // It_ takes the new row's record number, so a fourth row gets 4.
                    dsPatr.setValue("It_", dsPatr.recNo());
                    dsPatr.setValue("BoxNum_", data.getDouble("Rate1_"));
                    dsPatr.setValue("OriUP_", data.getDouble("OriUP_")); // 本位币价格
                    // The document-currency price is the base price divided by the rate: 65 / 6.5
                    // = 10. The box price multiplies that by the first box ratio Rate1_, e.g. 10 ×
                    // 12 = 120, while BoxOriUP_ keeps the unit base price as returned.
                    dsPatr.setValue("ExUP_", Utils.formatFloat("0.####",
                            data.getDouble("OriUP_") / currencyRate)); // 原币价格
                    dsPatr.setValue("BoxUnit_", data.getString("Unit1_")); // 第一包装单位

                    dsPatr.setValue("BoxOriUP_", data.getDouble("OriUP_"));
                    dsPatr.setValue("BoxExUP_", Utils.formatFloat("0.####",
                            (data.getDouble("OriUP_") / currencyRate)
                            * data.getDouble("Rate1_")));// 第一包装单位原币价格

                    // 含税价
                    if (taxType == 0) {
                        // 零税
                        dsPatr.setValue("TaxUP_", dsPatr.getDouble("OriUP_"));
                    } else {
                        dsPatr.setValue("TaxUP_", Utils.formatFloat("0.####",
                                (dsPatr.getDouble("OriUP_") * (1 + taxRate))));
                    }

                    dsPatr.setValue("TBNo_", tbNo);
                    dsPatr.setValue("PartCode_", partCode);
                    dsPatr.setValue("Final_", false);
                }
                if (!obj.modify()) {
                    sh.addMessage(obj.getMessage());
                    return;
                }

                // Only after a successful save is the result marked true and the shopping count
                // updated to the new line count.
                sh.addMessage(String.format("已添加商品至单据 %s", tbNo));
                sh.setResult(true);
                sh.setNum(dsPatr.size());
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                shop.write(TBType.CD, tbNo, dsPatr.size());
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * One page serves three actions chosen by the submitted button value: exportTemplate streams
     * the import template, importFile merges each uploaded file into the document held in the
     * modify buffer, and otherwise the upload form is shown. Template columns are extended by
     * options before either action.
     */
    public IPage importExcel() throws IllegalArgumentException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader menus = jspPage.getHeader();
        menus.addLeftMenu("TFrmPartSupply", "采购报价单");
        menus.addLeftMenu("TFrmPartSupply.modify", "修改采购报价单");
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
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartSupply.modify")) {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmPartSupply.importExcel");
            imp.init();

            // With the batch-range option the template gains minimum and maximum batch columns,
            // which excelModify copies when present.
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

            // The TaxUP_ column is removed except for the one corp number that uses tax prices.
            // Breaking right after the removal stops the for-each loop from advancing over the
            // changed list, which throws ConcurrentModificationException for the standard list
            // types.
            if (!"131001".equals(getCorpNo())) {
                for (ImportColumn item : imp.getTemplate().getColumns()) {
                    if ("TaxUP_".equals(item.getCode())) {
                        imp.getTemplate().getColumns().remove(item);
                        break;
                    }
                }
            }

            // The template is written to the response and null is returned so that only the
            // download reaches the browser.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                // 返回空，让浏览器只下载模版
                return null;
            }
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSrc = imp.dataSet();
                // An empty source data set means no file was selected.
                if (dataSrc.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                    return jspPage;
                }

                String tbNo = jspPage.getValue(buff, "tbNo");

                // Each row of dataSrc is handed to readFileData, and each resulting data set is
                // merged and saved by its own excelModify call.
                while (dataSrc.fetch()) {
                    DataSet dataSet = imp.readFileData(dataSrc.current());
                    excelModify(dataSet, tbNo);
                }

                // The success message is left in the modify page's buffer and the browser is
                // redirected to modify.
                buff.setValue("msg", "批次导入商品修改成功！");
                return new RedirectPage(this, "TFrmPartSupply.modify");
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>", String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Merges one imported sheet into a quotation. The document is downloaded and copied into
     * dataIn, each sheet row is validated against SelectProduct for the document's supplier, then
     * appended as a new line or merged into the existing line of the same part, prices are
     * derived, and the whole document is saved with one modify call. Any failure throws before
     * that save.
     */
    private void excelModify(DataSet dataSet, String tbNo)
            throws PartNotFindException, WorkingException, DataValidateException {
        // 根据采购报价单号，得到此单dataSet
        ServiceSign svr1 = PdmServices.TAppPartSupply.download.callLocal(this,
                DataRow.of("TBNo_", tbNo));
        if (svr1.isFail()) {
            throw new WorkingException(svr1.message());
        }

        DataRow head1 = svr1.dataOut().head();
        DataSet dataOut1 = svr1.dataOut();

        DataSet dataIn = new DataSet();
        // The body rows are copied with appendDataSet and the head separately with copyValues,
        // giving a complete copy to send back to modify.
        dataIn.appendDataSet(dataOut1);
        DataRow headIn = dataIn.head();
        headIn.copyValues(head1);

        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
        double taxRate = headIn.getDouble("TaxRate_"); // 税率
        double currencyRate1 = headIn.getDouble("CurrencyRate_");// 汇率
        boolean isSupGrade = SupplyQuotationGrade.isOn(this);

        dataSet.first();
        while (dataSet.fetch()) {
            // An empty product code stops the whole import of this sheet.
            if ("".equals(dataSet.getString("PartCode_"))) {
                throw new DataValidateException("商品编号不允许为空！");
            }

            ServiceSign svr = TradeServices.TAppTranDA.SelectProduct.callLocal(this,
                    DataRow.of("SupCode_", head1.getString("SupCode_"), "PartCode_",
                            dataSet.getString("PartCode_")));

            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            DataSet data = svr.dataOut();

            // An empty result from SelectProduct means the supplier has no such part, and
            // PartNotFindException is thrown.
            if (data.eof()) {
                throw new PartNotFindException(dataSet.getString("PartCode_"));
            }

            // 供应价区间时判断是允许重复输入更新最大批量\最小批量
            if (isSupGrade || !dataIn.locate("PartCode_", dataSet.getString("PartCode_"))) {
                dataIn.append();
                dataIn.setValue("It_", dataIn.recNo());
                dataIn.setValue("PartCode_", dataSet.getString("PartCode_"));
                dataIn.setValue("Desc_", dataSet.getString("Desc_"));
                dataIn.setValue("Spec_", dataSet.getString("Spec_"));
                dataIn.setValue("Unit_", dataSet.getString("Unit_"));
            } else {
                dataIn.edit();
            }

            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
            dataIn.setValue("Final_", false);

            double exUp = dataSet.getDouble("ExUP_");
            double taxUP = dataSet.getDouble("TaxUP_");

            // 根据单价
            if (exUp != 0 && taxUP == 0) {
                dataIn.setValue("ExUP_", exUp);
                dataIn.setValue("OriUP_", Utils.formatFloat("0.####", exUp * currencyRate1)); // 本位币单价
                dataIn.setValue("TaxUP_",
                        Utils.formatFloat("0.####", exUp * currencyRate1 * (1 + taxRate))); // 含税单价
            } else if (taxUP != 0 && exUp == 0) {
                dataIn.setValue("ExUP_",
                        Utils.formatFloat("0.####", taxUP / currencyRate1 / (1 + taxRate))); // 原币单价
                dataIn.setValue("OriUP_",
                        Utils.formatFloat("0.####", taxUP / (1 + taxRate))); // 本位币单价
                dataIn.setValue("TaxUP_", taxUP);
            } else {
                // 根据单价
                dataIn.setValue("ExUP_", exUp);
                dataIn.setValue("OriUP_", exUp * currencyRate1); // 本位币单价
                dataIn.setValue("TaxUP_", taxUP); // 含税单价
            }

            // With multi-unit quoting the box quantity is the part's first ratio, or 1 when that
            // ratio is 0. A non-zero box price then overrides the unit prices derived above: box
            // 120, quantity 12, rate 6.5 gives ExUP_ 10, OriUP_ and BoxOriUP_ 65, TaxUP_ 65 × 1.13
            // = 73.45. Without a box price, BoxExUP_ = 65 / 6.5 × 12 = 120.
            if (multiQuote) {
                // 如果没有单位量转换关系，包装量则默认为1
                dataIn.setValue("BoxNum_",
                        data.getDouble("Rate1_") == 0 ? 1 : data.getDouble("Rate1_"));
                dataIn.setValue("BoxUnit_", data.getString("Unit1_")); // 第一包装单位

                double boxExUP = dataSet.getDouble("BoxExUP_");
                if (boxExUP != 0) {
                    dataIn.setValue("BoxExUP_", boxExUP);
                    dataIn.setValue("OriUP_", boxExUP / dataIn.getDouble("BoxNum_") * currencyRate1);
                    dataIn.setValue("BoxOriUP_", boxExUP / dataIn.getDouble("BoxNum_") * currencyRate1);
                    dataIn.setValue("ExUP_", boxExUP / dataIn.getDouble("BoxNum_"));
                    //含税单价，单价*（1+税率）
                    dataIn.setValue("TaxUP_", dataIn.getDouble("ExUP_") * currencyRate1 * (1 + taxRate));
                } else {
                    dataIn.setValue("BoxExUP_", Utils.formatFloat("0.####", (dataIn.getDouble("OriUP_") / currencyRate1) * dataIn.getDouble("BoxNum_")));
                    dataIn.setValue("BoxOriUP_", dataIn.getDouble("OriUP_"));
                }
            }

            // Batch limits are copied only when the sheet row carries them, so an existing line
            // keeps its limits when the cells are missing.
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
     * Change log of quoted unit prices: the shared log search of TAppTranBC is restricted to field
     * ExUP_ on CD documents and shows old and new values per line.
     */
    public IPage supplyLog() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartSupply", "采购报价单");
        header.setPageTitle("采购报价明细变更查询");
        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine("采购报价明细变更查询");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartSupply.supplyLog")) {
            // 创建高级搜索框
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmPartSupply.supplyLog").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_supplyLog_search");
            var formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            search.addBlock(formStyle
                    .getDateRange("日期范围", "DateFrom_", "DateTo_").placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}").required(true))
                    .display(0);
            // Start and end of the current month are the starting values of the date range before
            // loadConfig and readAll run.
            search.dataRow().setValue("DateFrom_", new Datetime().toMonthBof().getDate());
            search.dataRow().setValue("DateTo_", new Datetime().toMonthEof().getDate());
            search.addBlock(formStyle.getString("单据编号", "TBNo_").autofocus(true));
            search.addBlock(formStyle.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog()).placeholder("请点击获取制单人员"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // Field_ and TB_ are set after readAll, so the request cannot widen the search beyond
            // ExUP_ changes on CD documents.
            search.dataRow().setValue("Field_", "ExUP_");
            search.dataRow().setValue("TB_", TBType.CD.name());
            ServiceSign svr = TradeServices.TAppTranBC.searchSaleLog.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField col0 = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, "单据编号", "TBNo_");
            DoubleField col2 = new DoubleField(grid, "旧报价", "OldValue_", 4);
            DoubleField col3 = new DoubleField(grid, "新报价", "NewValue_", 4);
            DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
            StringField col5 = new StringField(grid, "变更说明", "Log_", 12);
            UserField col6 = new UserField(grid, "建档人员", "AppUser_", "AppName_");
            StringField col7 = new StringField(grid, "建档日期", "AppDate_", 8);

            // Phones get explicit multi-line rows; other clients use the grid's columns in
            // construction order.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(col0, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Plugin hook used by execute: implementations add their own links to the list page's URL
     * section.
     */
    public interface TFrmPartSupply_executeImpl extends PluginsImpl {
        void execute_attachMenu(UISheetUrl section);
    }
}
