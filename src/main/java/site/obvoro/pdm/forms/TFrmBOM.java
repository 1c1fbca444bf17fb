/*
 * Runs the product BOM module as a single web form. Each public method is a separate page action
 * that builds a page, writes a JSON result, or redirects to another action. A BOM bill has a
 * product list, a material list and a process list, and most line edits download a whole list from
 * a PdmServices call, change it in memory (delete, renumber, insert, replace) and send the full
 * set back through the matching Modify service. Actions share state through per-user MemoryBuffer
 * entries named after pages, chiefly "TFrmBOM.modify", whose "tbNo", "it" and "procCode" values
 * tie the line actions to the bill and line currently open. Messages are parked in a buffer's
 * "msg" before a redirect, and the target page shows them once and then clears them.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.ProduceModeSelect;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.SupField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.ui.fields.ButtonField;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import java.io.IOException;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomModifyDocument;
import site.obvoro.common.ui.parts.UISheetLine;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.other.AliyunOssProcess;
import cn.cerc.ui.vcl.UIImage;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.excel.input.ImportNumberColumn;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import java.util.Arrays;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.ui.parts.UIFormVertical;
import cn.cerc.ui.vcl.UISelect;
import site.obvoro.common.admin.options.corp.DefaultProcCode;
import site.obvoro.common.core.entity.ProcessDetailEntity;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.OptionField;
import site.obvoro.common.core.ImageConfig;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.print.ExportPdf;
import com.itextpdf.text.DocumentException;
import java.util.HashMap;
import java.util.Map;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.core.entity.MaterialCalculate;
import cn.cerc.ui.core.UIComponent;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.trade.TradeServices;
import java.util.LinkedHashMap;
import site.obvoro.pdm.services.SvrBOMCompareToBOM;

/**
 * Product BOM page: searches and syncs upstream suppliers' BOMs, sends selected BOMs to printing,
 * changes their status in batches and creates new BOM headers.
 * <p>
 * This is the product BOM maintenance form. It is a prototype bean, so each lookup gets a fresh
 * instance.
 * <p>
 * Form for maintaining product BOM detail lines: the material lines (BOMH_L1) and the production
 * process lines (BOMH_L2). Every action reads the bill number "tbNo" from the user buffer keyed
 * "TFrmBOM.modify", so it always works on the bill last opened by the modify page.
 * <p>
 * Product BOM page. The methods here add parts, replace a part, or add processes to one BOM
 * identified by its number.
 * <p>
 * Web form for BOM replacement-material maintenance, batch unit update and BOM comparison. Each
 * page keeps its state in a MemoryBuffer keyed by the user code and a page name, so values survive
 * redirects that drop them from the query string.
 */
@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-03-25")
@SuppressWarnings("unused")
public class TFrmBOM extends CustomForm implements ShoppingForm {

    /**
     * Plugin hooks for the list page. execute calls execute_addFooter, execute_addSheetUrl and
     * execute_addSearchColumn on every registered plugin. Only the first plugin returned by
     * getPluginsOne receives execute_getCheckBox (desktop grid) or execute_getCheckBox_phone
     * (phone card). Without that plugin, the phone card falls back to the plain row-number slot
     * and the desktop grid gets no selection column.
     */
    public interface TFrmBOM_executeImpl extends PluginsImpl {

        void execute_addFooter(UIFooter footer);

        AbstractField execute_getCheckBox(DataGrid grid);

        void execute_addSheetUrl(IHandle handle, UISheetUrl urls);

        void execute_addSearchColumn(VuiForm search, SsrFormStyleDefault style);

        void execute_getCheckBox_phone(DataSet ds, VuiBlock2101 block, SsrBlockStyleDefault style);
    }

    /**
     * Builds the BOM list page in four steps: a search form seeded with defaults, the SearchBOM
     * service call, a result view (phone cards or a desktop grid), and toolbar links to the other
     * actions. The "TFrmBOM" buffer keeps the search values between visits and carries one-shot
     * messages left there by the batch and print actions before they redirect back here.
     */
    @Override
    public IPage execute() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmMyWorkFlow.css");
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("产品BOM表");
        UIFooter footer = jspPage.getFooter();

        // 当前权限
        PassportRecord ps = new PassportRecord(this, "make.base.data");
        // Only users whose passport for "make.base.data" allows appending get the button that
        // creates a new, empty BOM header through appendHead.
        if (ps.isAppend()) {
            footer.addButton("新增BOM", "TFrmBOM.appendHead");
        }
        // 添加插件
        List<TFrmBOM_executeImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmBOM_executeImpl.class);
        // Every plugin may add its own footer buttons; they are added after the built-in one, so
        // they appear after it.
        pluginsList.forEach(plugins -> plugins.execute_addFooter(footer));
        // 以下是数据处理部份
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM")) {
            jspPage.addScriptCode((html) -> {
                // 清除不必要的隐藏域
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // 載入默认的查询条件
            DataRow dataRow = new DataRow();
            // These defaults apply only until readAll overlays buffered or submitted values: bill
            // number filter "OM*", the current month from its first to its last day, status filter
            // value -2, and at most 500 records.
            dataRow.setValue("TBNo_", "OM*");
            dataRow.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.action(TFrmBOM.class.getSimpleName());
            // On phones the secondary search fields start hidden; on other clients they can be
            // shown on demand. Each client also gets its own template id, so the two layouts are
            // kept apart.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(TFrmBOM.class.getSimpleName() + "_execute_" + "search" + "_" + "phone");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(TFrmBOM.class.getSimpleName() + "_execute_" + "search");
            }
            SsrFormStyleDefault style = search.defaultStyle();

            SsrFormStyleExtends extendsStyle = new SsrFormStyleExtends();
            // The product field carries the search button and the record-limit field "MaxRecord_"
            // in one custom block, and it takes the focus when the page opens.
            search.addBlock(extendsStyle.getCustomSearchButton(
                    style.getString("适用产品", "PartCode_").autofocus(true),
                    "MaxRecord_"
            ));
            search.addBlock(style.getString("单据编号", "TBNo_"));
            search.addBlock(
                    style.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                            .placeholder("yyyy-MM-dd")
                            .patten("\\d{4}-\\d{2}-\\d{2}")
            ).display(0);
            search.addBlock(style.getCodeName("适用对象", "CusCode_", "showBOMObjDialog")).display(display);
            search.addBlock(style.getString("适用材料", "L1PartCode_"));
            // The status block is kept in a variable because the option for value "2" can only be
            // added after the workflow setting has been read.
            SsrBlock statusBlock = search.addBlock(StatusField.get("Status_"));
            statusBlock.display(display);
            // Reads whether sign-off workflow is enabled for OM bills. getHeadOutElseThrow throws
            // if the admin service fails, so a failing lookup aborts the page instead of silently
            // hiding the workflow parts. The flag decides both the extra status option and the
            // third grid line.
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(this, DataRow.of("tb", TBType.OM.name()))
                    .getHeadOutElseThrow()
                    .getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                statusBlock.toMap("2", "签核状态");
            }
            search.addBlock(style.getString("商品类别", "partClass").dialog("showProductClassDialog").readonly(true)).display(display);
            if (ShowAllCus.isOn(this)) {
                search.addBlock(style.getCodeName("制单人员", "AppUser_", DialogConfig.showUserDialog())).display(display);
            }
            search.addBlock(style.getString("管理编号", "ManageNo_")).display(display);
            search.addBlock(style.getString("仓别查询", "CWCode_").dialog(DialogConfig.showPartStockDialog()).readonly(true)).display(display);
            search.addBlock(style.getString("商品品牌", "Brand_").dialog(DialogConfig.showBrandDialog())).display(display);
            //个性化查询
            for (TFrmBOM_executeImpl plugin : pluginsList) {
                plugin.execute_addSearchColumn(search, style);
            }

            // Saved form settings are loaded first and strict checking is relaxed. Then readAll
            // replaces the defaults with submitted values; it must run after every block, plugin
            // ones included, has been added.
            search.loadConfig(this);
            search.strict(false);
            // 重新读取查询条件之值
            search.readAll(getRequest(), "submit");

            // The category picker yields a path such as "A->B->C", which becomes Class1_ "A",
            // Class2_ "B" and Class3_ "C". An empty path splits into one empty string, so Class1_
            // is set to "" and the other two stay unset.
            String[] partClass = dataRow.getString("partClass").split("->");
            if (partClass.length > 0)
                dataRow.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                dataRow.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                dataRow.setValue("Class3_", partClass[2]);

            // 调用后台查询返回数据
            ServiceSign svr = PdmServices.TAppBOM.SearchBOM.callLocal(this, dataRow);
            // On a failed search only the message is shown; no result view or toolbar is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 创建返回到浏览器的表格
            UIForm resultForm = new UIForm(jspPage.getContent());
            resultForm.setId("form2");

            // Only one plugin is looked up for the selection column, so with several plugins
            // registered just the first one returned decides how rows are selected.
            Optional<TFrmBOM_executeImpl> pluginsOne = PluginsFactory.getPluginsOne(this, TFrmBOM_executeImpl.class);

            // On phones each record becomes a card made of small blocks; the data set is shared by
            // all blocks and read at render time for each record.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(resultForm);

                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                // 使用样式
                SsrChunkStyleCommon commonChunkStyle = new SsrChunkStyleCommon();

                VuiBlock2101 mainBlock = new VuiBlock2101(chunk);

                // A plugin supplies the card's first slot (normally a checkbox); without one the
                // slot shows the row number.
                pluginsOne.ifPresentOrElse(item -> {
                            item.execute_getCheckBox_phone(dataOut, mainBlock, chunkStyle);
                        }, () -> {
                            mainBlock.slot0(chunkStyle.getIt());
                        }
                );
                // The bill number links to the modify page. The supplier lambda reads TBNo_ from
                // dataOut when the card is rendered, so each card gets its own record's number.
                mainBlock.slot1(commonChunkStyle.getTBNo(dataOut, "", "TBNo_", "Status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmBOM.modify");
                    url.putParam("tbNo", dataOut.getString("TBNo_"));
                    return url.getUrl();
                }));

                VuiBlock3201 dateBlock = new VuiBlock3201(chunk);
                dateBlock.slot0(chunkStyle.getString2("单据日期", "TBDate_"));
                dateBlock.slot1(chunkStyle.getString2("版本编号", "Ver_"));
                dateBlock.slot2(chunkStyle.getNumber("印数", "PrintTimes_"));

                VuiBlock1101 productBlock = new VuiBlock1101(chunk);
                productBlock.slot0(chunkStyle.getRowString2("适用产品", "Products_"));

                VuiBlock1101 cusBlock = new VuiBlock1101(chunk);
                // The customer name opens that customer's info page in a new window, keyed by
                // CusCode_ of the record being rendered.
                cusBlock.slot0(chunkStyle.getRowString2("适用对象", "CusName").url("_blank", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("CusInfo");
                    url.putParam("code", dataOut.getString("CusCode_"));
                    return url.getUrl();
                }));

                VuiBlock1101 manageBlock = new VuiBlock1101(chunk);
                manageBlock.slot0(chunkStyle.getRowString2("管理编号", "ManageNo_"));

            } else {
                DataGrid grid = jspPage.createGrid(resultForm, dataOut);
                // The plugin's selection column is added before the row-number field, so it
                // becomes the first column.
                pluginsOne.ifPresent(item -> item.execute_getCheckBox(grid));
                new ItField(grid);
                TBNoField tbNoCol = new TBNoField(grid, "单据编号", "TBNo_", "Status_");
                tbNoCol.createUrl((record, url) -> {
                    url.setSite("TFrmBOM.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                new DateField(grid, "单据日期", "TBDate_");

                // When ProductSite is 1, the cell links the single product's description to its
                // PartInfo page and appends its spec. Otherwise it prints the Products_ text
                // unchanged, which may list several products.
                new StringField(grid, "适用产品", "Products_", 12).createText((record, html) -> {
                    if (record.getInt("ProductSite") == 1) {
                        UrlRecord url = new UrlRecord();
                        url.setSite("PartInfo");
                        url.setName(record.getString("Desc_"));
                        url.putParam("code", record.getString("PartCode_"));
                        html.print("<a href=\"%s\" >%s</a> %s", url.getUrl(), url.getName(), record.getString("Spec_"));
                    } else {
                        html.print(record.getString("Products_"));
                    }
                });

                new CusField(grid, "适用对象", "CusCode_", "CusName");
                new StringField(grid, "管理编号", "ManageNo_", 6);
                new StringField(grid, "版本编号", "Ver_", 3);
                new DoubleField(grid, "印数", "PrintTimes_");

                UserField updateUserCol = new UserField(grid, "更新人员", "UpdateUser_", "UpdateName");
                DateTimeField updateDateCol = new DateTimeField(grid, "更新时间", "UpdateDate_", 7);

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "Remark_");
                AbstractGridLine line2 = grid.getLine(2);
                new StringField(line2, "", "blank");
                new StringField(line2, "签核进度", "CheckRecord_");
                AbstractGridLine line3 = grid.getLine(3);
                if (workFlowEnabled) {
                    new StringField(line3, "", "blank");
                    new StringField(line3, "签核意见", "check_remark_");
                }

                // Saved column settings for the "TFrmBOM" key are applied to the grid. The two
                // update columns are passed as a separate list, and the last argument tells
                // whether the search returned any rows.
                List<AbstractField> items = new ArrayList<>();
                items.add(updateUserCol);
                items.add(updateDateCol);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmBOM", items, grid.dataSet().size() > 0);
                // Before each extra line is written, it is hidden when its text field is empty, so
                // records without remark or sign-off text show only their main row. Lines are told
                // apart by searching the field list's text for the field name.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("Remark_"))
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    if (line.getFields().toString().contains("CheckRecord_"))
                        line.setVisible(!"".equals(line.dataSet().getString("CheckRecord_")));
                    else if (workFlowEnabled && line.getFields().toString().contains("check_remark_"))
                        line.setVisible(!"".equals(line.dataSet().getString("check_remark_")));
                });
                // Each text cell spans all master columns but the blank first one. For example,
                // with 12 master columns the remark cell spans 11, filling the row.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                if (workFlowEnabled) {
                    line3.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                }
            }

            // 以下是工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);

            UISheetHelp helpSection = new UISheetHelp(toolbar);
            helpSection.addLine("产品BOM表");

            UISheetUrl queryUrls = new UISheetUrl(toolbar);
            UrlRecord noBomUrl = queryUrls.addUrl();
            noBomUrl.setName("无BOM产品查询");
            // The no-BOM link points to the search based on unfinished orders when the corporation
            // runs order-based production, and to the general no-BOM search otherwise.
            boolean isOrderProduceMode = ProduceModeSelect.isTrue(this);
            if (isOrderProduceMode) {
                noBomUrl.setSite("TFrmBOM.searchNoBOMByNotFinishOD");
            } else {
                noBomUrl.setSite("TFrmBOM.searchNoBOM");
            }
            // Plugins may add their own query links between the built-in no-BOM link and the
            // grid-customization link.
            pluginsList.forEach(plugins -> plugins.execute_addSheetUrl(this, queryUrls));
            queryUrls.addUrl().setName("表格自定义").setSite("TFrmBOM.setCustomGrid");

            if (CusMenus.isOrderMenu(this, "FrmTechnologicalProcess")) {
                queryUrls.addUrl().setSite("FrmTechnologicalProcess").setName("产品工艺流程设置");
            }
            // 指定帐套显示打印产品部件与配件菜单
            if ("204017".equals(getCorpNo())) {
                UrlRecord printPartUrl = queryUrls.addUrl();
                printPartUrl.setName("打印产品部件");
                printPartUrl.setSite("javascript:submitForm('form2','class1','TFrmBOM.sendPrint')");
                UrlRecord printAccessoryUrl = queryUrls.addUrl();
                printAccessoryUrl.setName("打印配件");
                printAccessoryUrl.setSite("javascript:submitForm('form2','class2','TFrmBOM.sendPrint')");
            }

            // 导入数据
            UISheetUrl importSection = new UISheetUrl(toolbar);
            importSection.setCaption("导入数据");
            // 批次更新BOM使用材料
            UrlRecord batchUpdatePartUrl = importSection.addUrl();
            batchUpdatePartUrl.setName("批次更新BOM使用材料");
            batchUpdatePartUrl.setSite("TFrmBOM.batchUpdateBOMPart");
            // 批次更新材料清单
            UrlRecord batchUpdatePartListUrl = importSection.addUrl();
            batchUpdatePartListUrl.setName("批次更新材料清单");
            batchUpdatePartListUrl.setSite("TFrmBOM.batchUpdateBOMPartList");
            // 批次增加材料
            UrlRecord batchAppendPartUrl = importSection.addUrl();
            batchAppendPartUrl.setName("批次增加材料");
            batchAppendPartUrl.setSite("TFrmBOM.batchAppendBOMPartList");
            // 批次导入BOM
            UrlRecord batchImportBomUrl = importSection.addUrl();
            batchImportBomUrl.setName("批次导入BOM");
            batchImportBomUrl.setSite("TFrmBOM.batchImportBom");
            // BOM表对比
            importSection.addUrl().setName("BOM表对比").setSite("TFrmBOM.compareToBOM");

            // 导出数据
            UISheetExportUrl exportSection = new UISheetExportUrl(toolbar);
            // 批次导出BOM清单
            UrlRecord batchExportBomUrl = exportSection.addUrl();
            batchExportBomUrl.setName("批次导出BOM清单");
            batchExportBomUrl.setSite("TFrmBOM.batchExportBom");
            // Both export links carry the id and export key of the search just run, so the export
            // actions work on the same conditions as the grid on screen.
            batchExportBomUrl.putParam("service", svr.id());
            batchExportBomUrl.putParam("exportKey", svr.getExportKey());
            // 批次导出BOM明细
            UrlRecord batchExportDetailUrl = exportSection.addUrl();
            batchExportDetailUrl.setName("批次导出BOM明细");
            batchExportDetailUrl.setSite("TFrmBOM.batchExportBomDetail");
            batchExportDetailUrl.putParam("service", svr.id());
            batchExportDetailUrl.putParam("exportKey", svr.getExportKey());

            // 显示提示讯息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Lists the upstream suppliers the corporation is linked with ("Filter" true). The page stops
     * with a notice when the call fails or returns no supplier. Each row's "选择" link passes the
     * supplier code and its corporation number on to syncSupBOM.
     */
    public IPage selectSup() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        header.setPageTitle("选择上游供应商");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("请先选择上游供应商再进行上游商品BOM同步");

        ServiceSign svr = CrmServices.TAppCusShareBrand.GetSupList.callLocal(this, DataRow.of("Filter", true));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        if (dataOut.eof()) {
            jspPage.setMessage("很遗憾，您还没有与任何其它上游供应商通过系统联接！");
            return jspPage;
        }
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        ItField it = new ItField(grid);
        SupField col1 = new SupField(grid, "供应商名称", "Code_", "Name_");
        StringField col2 = new StringField(grid, "企业编号", "VineCorp_", 4);
        StringField col3 = new StringField(grid, "主责人员", "Contact_", 6);
        StringField col4 = new StringField(grid, "手机", "Mobile_", 6);
        StringField col5 = new StringField(grid, "电话", "Tel1_", 6);

        OperaField opera = new OperaField(grid);
        opera.setShortName("");
        opera.setValue("选择");
        opera.createUrl((rs, url) -> {
            url.setSite("TFrmBOM.syncSupBOM");
            url.putParam("supCode", rs.getString("Code_"));
            url.putParam("supCorpNo", rs.getString("VineCorp_"));
        });

        // The phone layout regroups the columns into three lines per supplier; the desktop keeps
        // the default one-row grid.
        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col1, opera);
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
        }
        return jspPage;
    }

    /**
     * Shows the chosen upstream supplier's BOMs that have not yet been copied into this
     * corporation. The user checks bills in form2, and the post goes to syncBOM, which queues the
     * copy.
     */
    public IPage syncSupBOM() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        header.addLeftMenu("TFrmBOM.selectSup", "选择上游供应商");
        header.setPageTitle("商品BOM同步");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询上游还未同步到本公司的产品BOM表");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("同步", "javascript:submitForm('form2');");

        // 搜索区域，form1
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.syncSupBOM")) {
            jspPage.addScriptCode(html -> html.print("trCheck();"));

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBOM.syncSupBOM");
            // The supplier's short name is looked up from supCode through a batch entity cache and
            // shown read-only. The name is written both to the form row and to the buffer.
            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
            String supCode = jspPage.getValue(buff, "supCode");
            String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
            String supCorpNo = jspPage.getValue(buff, "supCorpNo");
            var fdSupName = new StringField(search, "上游供应商", "SupName");
            fdSupName.setReadonly(true);
            search.current().setValue(fdSupName.getField(), supName);
            search.getBuffer().setValue(fdSupName.getField(), supName);
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // The default month range is set before readAll, so submitted or buffered dates
            // replace it on later searches.
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());
            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().getDate());

            var fdPartCode = new StringField(search, "适用产品", "PartCode_");
            fdPartCode.setAutofocus(true);

            var fdBrand = new StringField(search, "商品品牌", "Brand_");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder("请点击获取品牌");

            var fdPartClass = new StringField(search, "商品类别", "partClass");
            fdPartClass.setDialog("showProductClassDialog");
            fdPartClass.setPlaceholder("请点击选择获取大类");
            fdPartClass.setReadonly(true);

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            // The category path "A->B->C" is split after readAll so the submitted value is used,
            // and its parts go to Class1_ to Class3_ below.
            String[] partClass = fdPartClass.getString().split("->");

            // 搜索
            DataRow headIn = new DataRow();
            // SupCorpNo_ comes from the buffer, not from a form field, so copyValues from the
            // search row leaves it in place.
            headIn.setValue("SupCorpNo_", supCorpNo);
            headIn.copyValues(search.current());
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            // Only bills the supplier has that are not yet downloaded are returned; a failure
            // shows its message and skips the grid.
            ServiceSign svr = PdmServices.TAppBOM.searchSupUnDownloadBOM.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // 列表表单，form2
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setAction("TFrmBOM.syncBOM");
            form2.setId("form2");
            // 编辑表格
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            // 勾选框
            AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");

            // Each row's checkbox carries the bill number under the name checkBoxName. The
            // footer's check-all targets the same name, and syncBOM reads the values by it.
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>", record.getString("TBNo_"));
            });
            ItField it = new ItField(grid);
            var col1 = new StringField(grid, "单据编号", "TBNo_", 5).setShortName("");
            var col2 = new DateField(grid, "单据日期", "TBDate_");
            var col3 = new StringField(grid, "适用产品", "Products_", 12);
            var col4 = new StringField(grid, "适用客户", "CusName", 5);
            var col5 = new StringField(grid, "管理编号", "ManageNo_", 6);
            var col6 = new StringField(grid, "版本编号", "Ver_", 3);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col3);
            }

            // A message from syncBOM, such as the confirmation that a sync was queued, is shown
            // once and then cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Prepares a batch print of the bills checked on the list page and hands over to FrmSendPrint.
     * The "FrmSendPrint" buffer receives the command, the report class, the return page and the
     * joined bill numbers. An empty selection sends the user back to the list with a message in
     * the "TFrmBOM" buffer instead.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
                MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM")) {
            String[] checkBox = this.getRequest().getParameterValues("checkBoxName");
            if (checkBox == null || checkBox.length == 0) {
                buff1.setValue("msg", "请先勾选需要打印的明细");
                return new RedirectPage(this, "TFrmBOM");
            }

            // The opera value "class1" selects TRptTranBOM; any other value, a missing one
            // included, selects TRptTranBOM2.
            String opera = this.getRequest().getParameter("opera");
            String printClassName = null;
            if ("class1".equals(opera)) {
                printClassName = "TRptTranBOM";
            } else {
                printClassName = "TRptTranBOM2";
            }
            buff.setValue("command", "printFile");
            buff.setValue("printClassName", printClassName);
            buff.setValue("lastUrl", "TFrmBOM");
            // Bill numbers are joined with a trailing comma, which the substring then drops. For
            // example, ["A1", "B2"] gives "A1,B2,", stored as "A1,B2". The earlier empty check
            // makes sure there is at least one number to cut from.
            StringBuilder tbNos = new StringBuilder();
            for (String tbNo : checkBox) {
                tbNos.append(tbNo).append(",");
            }
            buff.setValue("tbNo", tbNos.toString().substring(0, tbNos.toString().length() - 1));
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Queues the copy of the checked upstream BOMs as a background task and returns at once. The
     * supplier's corporation number goes in the task head, and each chosen bill number becomes one
     * body row. With nothing checked, it only leaves a message and goes back to the selection
     * page.
     */
    public IPage syncBOM() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.syncSupBOM")) {
            String[] brands = getRequest().getParameterValues("checkBoxName");
            if (brands == null || brands.length == 0) {
                buff.setValue("msg", "请先选择需要同步的单号！");
                return new RedirectPage(this, "TFrmBOM.syncSupBOM");
            }

            String supCorpNo = jspPage.getValue(buff, "supCorpNo");
            // AsyncService runs the syncSupBOM service later under the subject shown to the user.
            // The page therefore only confirms that the request was sent, not that the copy
            // succeeded.
            AsyncService app = new AsyncService(this);
            app.setSign(PdmServices.TAppTaskBOM.syncSupBOM);
            app.dataIn().head().setValue("SupCorpNo_", supCorpNo);
            DataSet dataIn = app.dataIn();
            for (String brand : brands) {
                dataIn.append();
                dataIn.setValue("TBNo_", brand);
                dataIn.post();
            }
            app.setSubject("同步上游产品BOM");
            app.exec();

            buff.setValue("msg", "您的同步申请已发送成功，服务器正在处理中，处理完成后，系统会发消息给您，谢谢！");
            return new RedirectPage(this, "TFrmBOM.syncSupBOM");
        }
    }

    /**
     * Opens the column-customization page for the list grid. Its owner page "TFrmBOM" matches the
     * key execute uses when it loads column settings, so changes made here show up there.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", "生产管理");
        page.addMenuPath("TFrmBOM", "产品BOM表");
        page.setOwnerPage("TFrmBOM");
        page.setAction("TFrmBOM.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Sets each checked bill back to status 0, one service call per bill. On the first failure the
     * loop stops; bills updated before it keep their new status, and the message names the failing
     * bill. A null parameter array means no checkbox was posted.
     */
    public IPage batchStatus0() {
        String[] chk = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM");) {
            if (chk == null) {
                buff.setValue("msg", "您未选中需撤销的BOM，请选中后再撤销！");
                return new RedirectPage(this, "TFrmBOM");
            } else {
                String msg = "";
                for (String tbNo : chk) {
                    LocalService svr = new LocalService(this, PdmServices.TAppBOM.update_status.id());
                    svr.dataIn().head().setValue("TBNo_", tbNo);
                    svr.dataIn().head().setValue("Status_", 0);
                    if (!svr.exec()) {
                        msg = tbNo + "撤销失败，原因：" + svr.message();
                        break;
                    }
                }
                buff.setValue("msg", !"".equals(msg) ? msg : "批次撤销完成！");
                return new RedirectPage(this, "TFrmBOM");
            }
        }
    }

    /**
     * Same flow as batchStatus0, but sets status 1. The first failing bill stops the loop, and
     * earlier bills stay changed.
     */
    public IPage batchStatus1() {
        String[] chk = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM");) {
            if (chk == null) {
                buff.setValue("msg", "您未选中需生效的BOM，请选中后再生效！");
                return new RedirectPage(this, "TFrmBOM");
            } else {
                String msg = "";
                for (String tbNo : chk) {
                    LocalService svr = new LocalService(this, PdmServices.TAppBOM.update_status.id());
                    svr.dataIn().head().setValue("TBNo_", tbNo);
                    svr.dataIn().head().setValue("Status_", 1);
                    if (!svr.exec()) {
                        msg = tbNo + "生效失败，原因：" + svr.message();
                        break;
                    }
                }
                buff.setValue("msg", !"".equals(msg) ? msg : "批次生效完成！");
                return new RedirectPage(this, "TFrmBOM");
            }
        }
    }

    /**
     * Same flow as batchStatus0, but sets status -1. It stops at the first failure and reports
     * that bill's reason.
     */
    public IPage batchStatus3() {
        String[] chk = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM");) {
            if (chk == null) {
                buff.setValue("msg", "您未选中需作废的BOM，请选中后再作废！");
                return new RedirectPage(this, "TFrmBOM");
            } else {
                String msg = "";
                for (String tbNo : chk) {
                    LocalService svr = new LocalService(this, PdmServices.TAppBOM.update_status.id());
                    svr.dataIn().head().setValue("TBNo_", tbNo);
                    svr.dataIn().head().setValue("Status_", -1);
                    if (!svr.exec()) {
                        msg = tbNo + "作废失败，原因：" + svr.message();
                        break;
                    }
                }
                buff.setValue("msg", !"".equals(msg) ? msg : "批次作废完成！");
                return new RedirectPage(this, "TFrmBOM");
            }
        }
    }

    /**
     * Creates an empty BOM header with today's date, status 0, version 0, no customer and
     * UpdatePartLevel_ on. It then opens the new bill on the modify page. If the append service
     * fails, its message goes to the "TFrmBOM" buffer and the user returns to the list.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM");) {
            // 生成单据
            DataRow headIn = new DataRow();
            headIn.setValue("CorpNo_", getCorpNo());
            headIn.setValue("TB_", TBType.OM.name());
            headIn.setValue("TBDate_", new Datetime().getDate());
            headIn.setValue("Status_", 0);
            headIn.setValue("Final_", false);
            headIn.setValue("Ver_", 0);
            headIn.setValue("ManageNo_", "");
            headIn.setValue("UpdatePartLevel_", true);
            headIn.setValue("CusCode_", "");
            headIn.setValue("Remark_", "");
            ServiceSign svr = PdmServices.TAppBOM.AppendBOMH_B.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmBOM");
            }
            // The bill number is assigned by the service and read back from the result head; it is
            // passed to modify in the query string.
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "TFrmBOM.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Builds the bill's main edit page by filling the hooks of a CustomModifyDocument. The hooks
     * cover the head fields, the product-line grid, the footer buttons, the toolbar links, the
     * totals, the export and print links and the shopping record. The download, modify, status and
     * workflow service names must be set before execute, which calls the services and then the
     * hooks.
     */
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {
            @Override
            public void initScript(UIFormHorizontal search) {
                // The page script gets the bill status so it can switch editing on or off, and
                // initTran gets the auto-save interval taken from the user option.
                jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modify-3.js");
                int status = search.current().getInt("Status_");
                jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("clearNearHidden();");
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
            }

            @Override
            public void initHeadFields(UIFormHorizontal form) {
                // The status is kept as a hidden field so it is still posted with the form, even
                // though it is not shown.
                StringField fdStatus = new StringField(form, "单据状态", "Status_");
                fdStatus.setHidden(true);

                StringField fdTBNo = new StringField(form, "单据编号", "TBNo_");
                fdTBNo.setReadonly(true);

                DateField fdTBDate = new DateField(form, "单据日期", "TBDate_");
                fdTBDate.setDialog(DialogConfig.showDateDialog()).setPlaceholder("yyyy-MM-dd")
                        .setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);

                // The applicable customer is read-only in the text box and can only be chosen
                // through the BOM object dialog.
                CodeNameField fdCusCode = new CodeNameField(form, "适用对象", "CusCode_");
                fdCusCode.setNameField("CusName");
                fdCusCode.setReadonly(true);
                fdCusCode.setDialog("showBOMObjDialog");
                fdCusCode.setPlaceholder("点击选择获取对象");

                // 管理编号:文本框录入
                StringField fdManageNo = new StringField(form, "管理编号", "ManageNo_");

                StringField fdVer = new StringField(form, "版本编号", "Ver_");
                fdVer.setReadonly(true);

                StringField fdRemark = new StringField(form, "备注", "Remark_");

                // 更新人员
                UserField fdUpdateUser = new UserField(form, "更新人员", "UpdateUser_", "UpdateName");
                fdUpdateUser.setReadonly(true);

                // 建档人员
                UserField fdAppUser = new UserField(form, "建档人员", "AppUser_", "AppName");
                fdAppUser.setReadonly(true);

                // 更新商品基本档料品类别为制成品
                BooleanField fdUpdatePartLevel = new BooleanField(form, "更新商品基本档料品类别为制成品",
                        "UpdatePartLevel_");
            }

            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                StringField fdIt = new StringField(grid, "序", "It_", 2);
                fdIt.setAlign("center");
                fdIt.setShortName("");

                StringField fdPartCode = new StringField(grid, "产品编码", "PartCode_", 5);
                DescSpecField fdName = new DescSpecField(grid, "品名规格", "PartCode_");
                fdName.setShortName("");

                // Only bills in status 0 get the delete column. On phones, the row number, product
                // code and delete link share the first line.
                if (status == 0) {
                    grid.addComponent(fdDelete);

                    if (TFrmBOM.this.getClient().isPhone()) {
                        grid.addLine().addItem(fdIt, fdPartCode, fdDelete);
                    }

                    // The delete link calls the page's deleteAlter script with this form's
                    // deleteBody_BOM action and the line's It_, for example
                    // ("TFrmBOM.deleteBody_BOM", 3).
                    fdDelete.createUrl((dataRow, url) -> {
                        url.setSite(String.format("javascript:deleteAlter('%s.deleteBody_BOM',%s)", getFormId(),
                                dataRow.getInt("It_")));
                    });
                } else {
                    if (TFrmBOM.this.getClient().isPhone()) {
                        grid.addLine().addItem(fdIt, fdPartCode);
                    }
                }

                if (TFrmBOM.this.getClient().isPhone()) {
                    grid.addLine().addItem(fdName).setTable(true);
                }

                return null;
            }

            // In status 0 the footer offers "增加", which opens product selection tagged "BOM" for
            // this bill. In status 2 the workflow buttons are added; they use flowIt from the
            // request and post to TFrmBOM.check.
            @Override
            public void initBottom(UIFooter footer, int status) {
                String flowIt = getRequest().getParameter("flowIt");
                String TBNo = dataOut().head().getString("TBNo_");
                if (status == 0) {
                    String url = "TFrmBOM.selectProduct?selectTag=BOM&tbNo=" + TBNo;
                    footer.addButton("增加", url);
                }
                if (status == 2) {
                    WorkflowConfig.addWorkflowButton(this, TBNo, flowIt, footer, null, "TFrmBOM.check");
                }
            }

            @Override
            public void initHeadInfo(UIToolbar bar, DataSet dataOut) {
                UISheetHelp help = new UISheetHelp(bar);
                help.addLine("维护产品BOM表");
            }

            @Override
            public void initDataTotal(UISheetLine module, DataSet dataOut) {
                // 商品合计
                new StrongItem(module).setName("商品合计").setValue((double) dataOut.size());
            }

            @Override
			public void initLinkOpera(UIToolbar bar, DataSet dataOut, MemoryBuffer buff) {
                // Links for copying the bill, deriving several new bills from it (multipleBOM,
                // which receives it as bomNo), and opening its material list and process list. The
                // sign-off record link appears only in status 2.
                String TBNo = dataOut.head().getString("TBNo_");
                UISheetUrl sheet = new UISheetUrl(bar);

                UrlRecord url1 = sheet.addUrl();
                url1.setName("复制此BOM表为新BOM表");
                url1.setSite("javascript:copyBOM('%s')", TBNo);

                UrlRecord url4 = sheet.addUrl();
                url4.setName("复制BOM产生多个新的BOM");
                url4.setSite("TFrmBOM.multipleBOM");
                url4.putParam("bomNo", dataOut.head().getString("TBNo_"));

                UrlRecord url2 = sheet.addUrl();
                url2.setName("材料使用清单");
                url2.setSite("TFrmBOM.downloadBOMHL1");
                url2.putParam("tbNo", TBNo);

                UrlRecord url3 = sheet.addUrl();
                url3.setName("生产制程清单");
                url3.setSite("TFrmBOM.downloadBOMHL2");
                url3.putParam("tbNo", TBNo);

                int status = dataOut.head().getInt("Status_");
                if (status == 2) {
                    sheet.addUrl().setName("查看签核记录")
                            .setSite(String.format("javascript:showFlowRecord('%s')", TBNo));
                }
			}

            @Override
            public void initExportFile(UISheetExportUrl urls, DataRow headRow, String current_id, ExportFile statistics) {
                UrlRecord url = urls.addUrl();
                url.setName("导出BOM表");
                url.setSite("TFrmBOM.exportDetail").putParam("tbNo", current_id);
            }

            // Print links appear only when the bill's status is "1" or the user holds the finish
            // right for "make.base.data". Plugins may add more print links in the same case.
            @Override
            public void initPrintReport(UISheetUrl pdf, DataRow headRow, String current_id, ExportFile statistics) {
                String status = headRow.getString("Status_");
                PassportRecord passport = new PassportRecord(this, "make.base.data");
                if ("1".equals(status) || passport.isFinish()) {
                    // 输出为pdf格式
                    UrlRecord url = pdf.addUrl();
                    url.setName("打印BOM表");
                    url.setSite("TFrmBOM.exportPdf");
                    url.putParam("tbNo", current_id);
                    url.setTarget("_blank");

                    // sendPrint2 receives the download service, its export key, the bill number,
                    // the status and the export and report class names. It stores them for
                    // FrmSendPrint.
                    pdf.addUrl().setSite("TFrmBOM.sendPrint2").setName("打印单据").putParam("service", getServiceDownload())
                            .putParam("key", getServiceDownloadExportKey()).putParam("tbNo", current_id)
                            .putParam("status", String.valueOf(status)).putParam("class", "TExportTranOM")
                            .putParam("printClassName", "TRptTranBOM3");

                    PluginsFactory.getPluginsOne(this, TFrmBOM_modifyImpl.class)
                            .ifPresent(item -> item.modify_addSheetUrl(this, pdf));
                }
            }

            // While the bill is in status 0, the shopping record for OM and this bill holds its
            // line count, so product selection can add to it. In any other status the record is
            // deleted.
            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                DataRow head = dataOut.head();
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                if (status == 0) {
                    shop.write(TBType.OM, tbNo, dataOut.size());
                } else {
                    shop.delete(TBType.OM, tbNo);
                }
            }
        };
        // The form id "TFrmBOM" also prefixes the line actions, such as deleteBody_BOM, used in
        // the grid's script links.
        build.setFormId("TFrmBOM");
        build.setFormName("产品BOM表");
        build.setServiceDownload("TAppBOM.DownloadBOMH_B");
        build.setServiceModify("TAppBOM.ModifyBOMH_B");
        build.setServiceUpdateStatus("TAppBOM.update_status");
        build.setServiceWorkFlowStatus("TAppBOM.updateFlowH_B");
        build.execute();
        // Hidden sign-off remark box, shown by the page script. Its confirm button submits the
        // remark to TFrmBOM.check.
        jspPage.appendContent(childPage -> {
            childPage.println("<div id='checkRemarkHtml' style='display: none;'>");
            childPage.println("<div style='margin-top: 2em;'>");
            childPage.println("签核备注：<input id='checkRemark' name='checkRemark'");
            childPage.println("placeholder='在此输入签核备注' />");
            childPage.println("</div>");
            childPage.println("<div style='margin: 1.5em;'>");
            childPage.println("<p style='color:red;' id='checkMsg'></p>");
            childPage.println("<button onclick='submitCheck(\"TFrmBOM.check\")'>确认</button>");
            childPage.println("</div>");
            childPage.println("</div>");
        });
        return jspPage;
    }

    // 删除其中一行
    public IPage deleteBody_BOM() throws IOException {
        // Deletes one product line of the bill named by "tbNo" in the "TFrmBOM.modify" buffer. The
        // line's It_ comes from the "it" request parameter. The result is written straight to the
        // response as a ResultMessage, and null is returned so no page is rendered.
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");

            // 调用查询服务
            ServiceSign svr1 = PdmServices.TAppBOM.DownloadBOMH_B.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            // If no line has that It_, nothing is removed, but the set is still renumbered and
            // saved.
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }

            dataOut.first();
            while (dataOut.fetch()) {
                dataOut.setValue("It_", dataOut.recNo());
            }
            // 调用修改服务
            ServiceSign svr2 = PdmServices.TAppBOM.ModifyBOMH_B.callLocal(this, dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setResult(true);
                rm.setMessage("删除成功！");
            }
        }

        getResponse().getWriter().print(rm);

        return null;
    }

    // 复制此BOM表为新BOM表
    public IPage copyBOM() {
        // Copies the bill named by copyTBNo into a new bill for the product partCode. The new
        // number comes back in the result head. A failure returns to the modify page with its
        // message; success opens the new bill.
        final String copyTBNo = getRequest().getParameter("copyTBNo");
        final String partCode = getRequest().getParameter("partCode");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            ServiceSign sign = PdmServices.TAppBOM.AppendBOM.callLocal(this,
                    DataRow.of("TBNo_", copyTBNo, "PartCode_", partCode));
            if (sign.isFail()) {
                buff.setValue("msg", sign.message());
                return new RedirectPage(this, "TFrmBOM.modify");
            }
            String newTBNo = sign.dataOut().head().getString("TBNo_");
            buff.setValue("msg", String.format("新BOM表 %s 复制完成！", newTBNo));
            return new RedirectPage(this, "TFrmBOM.modify?tbNo=" + newTBNo);
        }
    }

    /**
     * Plugin hook for extra print links on the modify page. It is called only for the first plugin
     * found, and only when printing is allowed for the bill.
     */
    public interface TFrmBOM_modifyImpl extends PluginsImpl {
        void modify_addSheetUrl(IHandle ih, UISheetUrl sheet);
    }

    /**
     * Shows and edits the material list of the bill whose number is in the "TFrmBOM.modify"
     * buffer. The head is read-only, and a "商品搜索" field filters the lines by product. In status 0
     * the lines can be edited in the grid, saved together or deleted. In other statuses the page
     * is view-only and the save button is removed. The toolbar shows totals and links to sorting,
     * Excel import, substitutes and assembly removal.
     */
    public IPage downloadBOMHL1() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        header.addLeftMenu("TFrmBOM.modify", "修改产品BOM表");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without a bill number in the buffer, nothing can be loaded, so the page stops with a
            // notice.
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的材料使用清单单号！");
                return jspPage;
            }

            // 数据查询
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBOM.downloadBOMHL1");
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());
            new StringField(search, "单据编号", "TBNo_").setReadonly(true);
            new DateField(search, "单据日期", "TBDate_").setReadonly(true);
            CodeNameField cusCode = new CodeNameField(search, "适用对象", "CusCode_");
            cusCode.setNameField("CusName");
            cusCode.setReadonly(true);
            new StringField(search, "管理编号", "ManageNo_").setReadonly(true);
            new StringField(search, "版本编号", "Ver_").setReadonly(true);
            new StringField(search, "备注", "Remark_").setReadonly(true);
            new UserField(search, "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
            new UserField(search, "建档人员", "AppUser_", "AppName").setReadonly(true);
            // The search text is marked "data-unsave", so the page script leaves it out of saved
            // data; it only filters the downloaded lines.
            new StringField(search, "商品搜索", "PartCode_").setCssProperty("data-unsave", "true");
            new BooleanField(search, "更新商品基本档料品类别为制成品", "UpdatePartLevel_");
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('TFrmBOM.saveData',this)");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            // 下载数据
            ServiceSign svr3 = PdmServices.TAppBOM.DownloadBOMH_L1
                    .callLocal(this, DataRow.of("TBNo_", tbNo, "PartCode_",
                            search.current().getString("PartCode_"), "ShowAccessoryNum", true));
            if (svr3.isFail()) {
                jspPage.setMessage(svr3.dataOut().message());
                return jspPage;
            }
            var dataOut = svr3.dataOut();
            // The search form shows the downloaded head, replacing what readAll put there.
            search.setRecord(dataOut.head());
            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            if (status == 0) {
                header.setPageTitle("修改材料使用清单");
            } else {
                // For status 2 the form keeps its own Status_; for every other non-zero status the
                // downloaded status is copied in. Unless the bill is voided (-1), the shopping
                // record gets the line count.
                if (status != 2) {
                    search.current().setValue("Status_", status);
                }
                header.setPageTitle("查看材料使用清单");
                search.getButtons().remove(bt0);
                if (status != -1) {
                    ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                    shop.write(TBType.OM, tbNo, dataOut.size());
                }
            }

            // 主体
            jspPage.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
            jspPage.addSummerCssFile("css/viewer/viewer.min.css");
            jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modifyBOMHL1-2.js");
            // page_main receives the form's status. When the bill is not editable, the script also
            // removes every image inside forms from the page.
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", search.current().getInt("Status_"));
                html.println("clearNearHidden();"); // 清除附近隐藏
                html.println("trPosition();"); // 定位到数据行
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                html.println("unInit();");
                // 图片查看器
                html.println("$('td[role=ImgUrl_] img').viewer({url: 'data-original'});");
                if (status != 0) {
                    html.println("$(\"form img\").remove();");
                }
            });
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("TFrmBOM.deleteBody");
            DataGrid grid = jspPage.createGrid(acform, dataOut);
            grid.setId("grid");
            // A page size of 10000 puts all lines on one page, so the grid and its saved data
            // always hold the whole list.
            grid.getPages().setPageSize(10000);
            // The delete column is built without an owner and only joins the grid through
            // addComponent when the bill is in status 0.
            OperaField fdDelete = new OperaField(null);
            fdDelete.setWidth(3);
            fdDelete.setField("fdDelete");
            fdDelete.setValue("删除");
            fdDelete.setShortName("");
            fdDelete.createUrl((record, url) -> {
                url.setSite(String.format("javascript:deleteAlter('TFrmBOM.deleteBody',%s)", record.getInt("It_")));
            });
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            StringField col12 = new StringField(grid, "料号", "PartCode_", 5);
            AliyunOssProcess process = new AliyunOssProcess();
            // Material images are drawn at 100 by 100 through the OSS image process. A line
            // without an image URL gets an empty cell.
            StringField col20 = new StringField(grid, "材料图片", "ImgUrl_", 5);
            col20.createText((record, html) -> {
                String url = record.getString("ImgUrl_");
                if (!"".equals(url)) {
                    UIImage image = new UIImage();
                    image.setProcess(process);
                    image.setSrc(url).setWidth("100").setHeight("100");
                    image.output(html);
                } else {
                    html.print("");
                }
            });
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            StringField col6 = new StringField(grid, "单位", "Unit_", 2);
            // ProcCode_ has width 0, so it is carried in the grid but not shown. "领料制程" opens the
            // process picker, which writes into that hidden code field.
            AbstractField col7 = new StringField(grid, "制程代码", "ProcCode_", 0);
            col7.setReadonly(status != 0);
            StringField col2 = new StringField(grid, "领料制程", "ProcName_", 4);
            col2.setShortName("制程");
            col2.setOnclick(String.format("selectProcess(this,'%s')", col7.getField()));
            col2.setReadonly(status != 0);
            // Each editable number calls onGridEdit when changed, so the page script can react,
            // for example by updating the totals shown under "数据合计". All are read-only unless the
            // status is 0.
            DoubleField col3 = new DoubleField(grid, "用量", "AssNum_", 4);
            col3.getEditor().setOnUpdate("onGridEdit()");
            col3.setReadonly(status != 0);
            DoubleField col4 = new DoubleField(grid, "底数", "BaseNum_", 4);
            col4.getEditor().setOnUpdate("onGridEdit()");
            col4.setReadonly(status != 0);
            DoubleField col5 = new DoubleField(grid, "损耗率", "LoseRate_", 4);
            col5.getEditor().setOnUpdate("onGridEdit()");
            col5.setReadonly(status != 0);
            DoubleField col10 = new DoubleField(grid, "固定损耗", "FixedLoss_", 4);
            col10.getEditor().setOnUpdate("onGridEdit()");
            col10.setReadonly(status != 0);
            DoubleField col11 = null;
            // Only for the corporation with this number, an axle-count column is added; the import
            // template, the single-line editor and the batch pages do the same.
            if ("224023".equals(this.getCorpNo())) {
                col11 = new DoubleField(grid, "轴数", "AxleNum_", 4);
                col11.getEditor().setOnUpdate("onGridEdit()");
                col11.setReadonly(status != 0);
            }
            new StringField(grid, "组件", "Genre_", 4).setReadonly(status != 0);
            new StringField(grid, "组件名称", "GenreName_", 12);
            BooleanField col8 = new BooleanField(grid, "主材", "MainMaterial_", 3);
            col8.setReadonly(status != 0);
            BooleanField col18 = new BooleanField(grid, "仅算成本", "AtCost_", 3);
            col18.setReadonly(status != 0);
            StringField col9 = new StringField(grid, "主供应商", "SupName_", 4);
            col9.setReadonly(true);
            RadioField col13 = new RadioField(grid, "商品来源", "PartSource_", 4);
            col13.add(PartinfoEntity.PartSourceEnum.values());
            DoubleField col16 = new DoubleField(grid, "图片数量", "FileNum_", 4);
            DoubleField col17 = new DoubleField(grid, "附件数量", "PartAccessoryNum", 4);
            // 随单发货，显示勾选项
            BooleanField col15 = new BooleanField(grid, "随单发货", "Select_", 3);
            col15.setReadonly(status != 0);

            // 查看
            OperaField opera = new OperaField(grid);
            opera.setName("查看");
            opera.setShortName("");
            opera.createUrl((record, url) -> {
                url.setSite("TFrmBOM.modifyBOMHL1Body");
                url.putParam("tbNo", record.getString("TBNo_"));
                url.putParam("it", record.getString("It_"));
            });
            // row 1
            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(3);
            opera2.setField("opera2");
            opera2.setValue("备注");
            opera2.setName("备注");
            opera2.setShortName("");
            opera2.createUrl((record, url) -> {
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });
            new StringField(grid.getLine(1), "", "blank");
            new StringField(grid.getLine(1), "备注", "Remark_", 2).setReadonly(status != 0);
            // Span the remark cell across the master columns after the blank cell so the second
            // line of each record fills the whole row width.
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1); // 合并td
            // 根据终端显示界面
            if (status == 0) {
                grid.addComponent(fdDelete);
                if (getClient().isPhone()) {
                    // On phones, the editable case puts the row number, name, view link and delete
                    // link on the first line.
                    grid.addLine().addItem(it, col1, opera, fdDelete);
                }
                fdDelete.createUrl((record, url) -> {
                    url.setSite(String.format("javascript:deleteAlter('TFrmBOM.deleteBody_BOMHL1',%s)", record.getInt("It_")));
                });
            } else {
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                }
            }
            if (getClient().isPhone()) {
                grid.addLine().addItem(col12, col6).setTable(true);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col10, col8).setTable(true);
                grid.addLine().addItem(col9, col13).setTable(true);
                if ("224023".equals(this.getCorpNo())) {
                    grid.addLine().addItem(col11).setTable(true);
                }
                grid.addLine().addItem(col15, col18).setTable(true);

            } else {
                // On desktops, remark rows with no text are hidden, and saved column settings for
                // "TFrmBOM.downloadBOMHL1" are applied. The listed columns are passed as a
                // separate list.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmBOM.downloadBOMHL1", List.of(
                    col16, col17, col18, col15, col20), true);
            }
            // 插入页脚的内容
            UIFooter footer = jspPage.getFooter();
            UIToolbar toolbar = jspPage.getToolBar();
            // 右侧菜单
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("维护产品BOM表_材料使用清单");
            section1.addLine("如若需要进行商品替换，请点击内容进行作业！");
            section1.addLine(String.format("适用产品：%s", dataOut.head().getString("Products_")));
            // 右侧扩展字段信息
            if (dataOut.size() > 0) {
                UISheetLine section3 = new UISheetLine(toolbar);
                section3.setCaption("数据合计");
                double totalAssNum = 0;
                double totalBaseNum = 0;
                double totalLoseRate = 0;
                double totalFixedLoss = 0;
                dataOut.first();
                while (dataOut.fetch()) {
                    totalAssNum += dataOut.getDouble("AssNum_");
                    totalBaseNum += dataOut.getDouble("BaseNum_");
                    totalLoseRate += dataOut.getDouble("LoseRate_");
                    totalFixedLoss += dataOut.getDouble("FixedLoss_");
                }
                new StrongItem(section3).setName("用量").setValue(
                        totalAssNum).setId("totalAssNum");
                new StrongItem(section3).setName("底数").setValue(
                        totalBaseNum).setId("totalBaseNum");
                new StrongItem(section3).setName("损耗率").setValue(
                        totalLoseRate).setId("totalLoseRate");
                new StrongItem(section3).setName("固定损耗").setValue(
                        totalFixedLoss).setId("totalFixedLoss");
            }
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // Sorting and Excel import are offered only while the bill is in status 0. The
            // substitute and assembly-removal links are always shown.
            if (dataOut.head().getInt("Status_") == 0) {
                section2.addUrl().setSite("TFrmBOM.setSortByClass").setName("按类别及品名规格排序")
                        .putParam("tbNo", dataOut.head().getString("TBNo_"));
                section2.addUrl().setSite("TFrmBOM.importExcel").setName("从excel导入")
                        .putParam("tbNo", dataOut.head().getString("TBNo_"));
            }
            section2.addUrl().setName("替换料维护").setSite("TFrmBOM.materialReplace").putParam("tbNo", tbNo);
            section2.addUrl().setName("移除所有组件").setSite("TFrmBOM.removeAssembly")
                    .setHintMsg("您确认要移除所有组件吗？");
            if (!getClient().isPhone())
                section2.addUrl().setName("表格自定义").setSite("TFrmBOM.setDownloadBOMHL1CustomGrid");
            if (status == 0) {
                // "增加" opens product selection tagged "BOMHL1" for this bill. The save button
                // posts all grid lines to updateData_BOMHL1.
                footer.addButton("增加", "TFrmBOM.selectProduct?selectTag=BOMHL1&tbNo=" + tbNo);

                // The lines edited in the grid are saved together, as on the process list.
                if (!getClient().isPhone())
                    footer.addButton("保存", "javascript:updateData('TFrmBOM.updateData_BOMHL1')");
            }
            // 弹框信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Column customization for the material-list grid. Its owner page matches the key used when
     * downloadBOMHL1 loads its column settings.
     */
    public IPage setDownloadBOMHL1CustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TFrmBOM.downloadBOMHL1", "材料使用清单");
        page.setOwnerPage("TFrmBOM.downloadBOMHL1");
        page.setAction("TFrmBOM.setDownloadBOMHL1CustomGrid");
        page.call();
        return page;
    }

    /**
     * Removes all assemblies from the bill in the "TFrmBOM.modify" buffer through the
     * removeAssembly service. The result message goes to that buffer, and the user always returns
     * to the material list.
     */
    public IPage removeAssembly() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", "缓存出错，找不到要清除组件的BOM单单号！");
                return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
            }

            ServiceSign svr = PdmServices.TAppBOM.removeAssembly.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "已将组件全部移除！");
            }
        }
        return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
    }


    /**
     * Upload page for adding material lines from Excel to the bill given by "tbNo". The same
     * action serves both buttons: a head flag "exportTemplate" streams the template and returns
     * null, and "importFile" imports every uploaded file. Any exception is shown as text inside
     * the form.
     */
    public IPage importExcel() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        header.addLeftMenu("TFrmBOM.modify", "修改BOM表");
        header.addLeftMenu("TFrmBOM.downloadBOMHL1", "材料使用清单");
        header.setPageTitle("从Excel导入");

        // 制作工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("注：若excel文件数据较多，建议您分多次进行导入！");
        section.addLine("制程栏位填写名称即可！");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        // The bill number is kept as a hidden field, so the multipart post carries it back to this
        // same action in the import data's head.
        form.addHidden("tbNo", getRequest().getParameter("tbNo"));
        // 请选择文件
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        // 下载模板
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        // Each button's data value "true" is what sets the matching head flag that the code below
        // tests.
        btn1.setData("true").setName("下载模版").setId("exportTemplate");
        // 导入
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");
        // Clicking import shows a waiting notice in spanMsg while the upload runs.
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmBOM.import");
            imp.init();
            // Only for the corporation with this number, an axle-count column is added to the
            // template, so its exported template and its imports include it.
            if ("224023".equals(this.getCorpNo())) {
                ImportNumberColumn col1 = new ImportNumberColumn();
                col1.setCode("AxleNum_");
                col1.setName("轴数");
                imp.getTemplate().getColumns().add(col1);
            }

            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                String tbNo = imp.dataSet().head().getString("tbNo");
                // An import post with no file yields an empty data set and a prompt; otherwise
                // each file row is read and imported in turn.
                if (dataSet.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        excelAppend(data, form, tbNo);
                    }
                }
            }
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    private void excelAppend(DataSet data, UIForm form, String tbNo) throws WorkingException {
        // Adds the read lines to the bill through importMaterial. A failure throws
        // WorkingException, which ends the loop over files and is shown by importExcel's catch.
        // Files imported earlier in the loop stay imported.
        data.head().setValue("TBNo_", tbNo);
        ServiceSign svr = PdmServices.TAppBOM.importMaterial.callLocal(this, data);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        // Excel 材料清单导入完成！
        new UIText(form).setText("<p>材料清单导入完成！</p>");
    }

    /**
     * Reorders the material lines by category and product description. The getSortData service
     * returns the lines in the new order; they are renumbered by position and saved with the head
     * flag ReSort.
     */
    public IPage setSortByClass() {
        // 获取缓存信息
        UICustomPage jspPage = new UICustomPage(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(), "TFrmBOM.modify"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(String.format("缓存出错，找不到要修改的单号%s！", tbNo));
                return jspPage;
            }

            /* 调用服务 */
            LocalService svr1 = new LocalService(this, PdmServices.TAppBOM.getSortData.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);

            // 服务没有调通
            if (!svr1.exec()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
            }
            // 服务调通的情况下，按返回顺序重新编排序号
            DataSet dataOut = svr1.dataOut();
            // Each line's It_ becomes its position in the returned order. For example, lines
            // returned as 3, 1, 2 are saved as 1, 2, 3.
            DataSet dataSort = new DataSet();
            dataOut.first();
            while (dataOut.fetch()) {
                dataSort.append();
                dataSort.copyRecord(dataOut.current());
                dataSort.setValue("It_", dataSort.recNo());
            }
            dataSort.head().copyValues(dataOut.head());
            dataSort.head().setValue("ReSort", "true");
            /* 调用服务 */
            ServiceSign svr = PdmServices.TAppBOM.ModifyBOMH_L1.callLocal(this, dataSort);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "按类别及品名规格排序成功！");
            }
        }
        return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
    }

    /**
     * Shows the material lines used by one product, with optional cost. Nothing is searched until
     * "submit" is present. Each row whose IsPartCode_ is set gets a "+" link that loads that
     * material's own materials into the row below, so the tree can be expanded level by level.
     */
    public IPage searchBooms() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/ord/od/TFrmTranOD_searchMaterials.js");
        jspPage.addScriptCode(html -> html.println("page_main();"));

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("用料明细查询");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(), "TFrmBOM.searchBooms"})) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBOM.searchBooms");

            String pid = getRequest().getParameter("pid");
            String partCode = getRequest().getParameter("PartCode_");

            // 商品编号
            EntityOne<PartinfoEntity> entity = EntityOne.open(this, PartinfoEntity.class, partCode);
            if (entity.isPresent()) {
                PartinfoEntity partinfoEntity = entity.get();
                String descSpec = partinfoEntity.getDesc_();
                if (!"".equals(partinfoEntity.getSpec_())) {
                    descSpec = String.format("%s，%s", descSpec, partinfoEntity.getSpec_());
                }
                buff.setValue("PartCode__name", descSpec);
            }
            CodeNameField fdPartCode = new CodeNameField(search, "商品编号", "PartCode_");
            fdPartCode.setDialog(DialogConfig.showProductDialog()).setReadonly(true);

            if (getClient().isPhone()) {
                // IsPhone_ tells the service the request comes from a phone.
                search.current().setValue("IsPhone_", true);
            }

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            DataSet dataOut = new DataSet();
            String submit = getRequest().getParameter("submit");
            if (!Utils.isEmpty(submit)) {
                ServiceSign svr = PdmServices.TAppBOM.searchMaterials.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                dataOut = svr.dataOut();
            }
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            OperaField col0 = new OperaField(grid);
            col0.setWidth(2);
            col0.setField("opera2");
            col0.setName("");
            // The row id passed to showBillDetailed nests the levels: with pid "3" and record 2 it
            // is "3-2", and at the top level just "2". The pid goes through escapeJs because it
            // comes from the request and is placed inside a quoted script string.
            col0.createUrl((record, url) -> {
                if (!Utils.isEmpty(record.getString("IsPartCode_"))) {
                    col0.setValue("+");
                    String url1 = String.format("TFrmBOM.searchBooms?PartCode_=%s&submit=true", record.getString("IsPartCode_"));
                    String it1 = pid == null ? "" : escapeJs(pid) + "-";
                    it1 += record.dataSet().recNo();
                    url.setSite(String.format("javascript:showBillDetailed('%s','%s')", it1, url1))
                            .setCssStyle("font-size: 1.6rem");
                } else {
                    col0.setValue("");
                }
            });
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "料号", "PartCode_", 4);
            DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
            col2.setShortName("");
            StringField col3 = new StringField(grid, "单位", "Unit_", 2);
            StringField col4 = new StringField(grid, "领料制程", "ProcName_", 3);
            DoubleField col5 = new DoubleField(grid, "用量", "AssNum_", 4);
            DoubleField col6 = new DoubleField(grid, "底数", "BaseNum_", 4);
            DoubleField col7 = new DoubleField(grid, "损耗率", "LoseRate_", 4);
            DoubleField col8 = new DoubleField(grid, "固定损耗", "FixedLoss_", 4);
            BooleanField col11 = new BooleanField(grid, "主材", "MainMaterial_", 3);
            StringField col12 = new StringField(grid, "主供应商", "SupName_", 4);
            StringField col13 = new StringField(grid, "BOM单号", "TBNo_", 4);
            col13.createUrl((ds, url) -> {
                url.setSite("TFrmBOM.modify");
                url.putParam("tbNo", ds.getString("TBNo_"));
                url.setTarget("_blank");
            });

            // 根据单价显示权限决定是否显示成本
            ReportOptions report = new ReportOptions(this);
            TUserUPControl showInUP = report.getShowInUP();
            DoubleField col10 = null;
            if (showInUP != TUserUPControl.upHide) {
                col10 = new DoubleField(grid, "成本", "CostUP_", 3);
            }

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col12, col13).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Saves the grid edits of the material list as JSON posted in "data". Only the listed columns
     * are copied from each posted row, so other posted values never reach ModifyBOMH_L1_body. The
     * bill number comes from the "TFrmBOM.modify" buffer, not from the post. The result goes to
     * the response with data "reload" on success.
     */
    public String updateData_BOMHL1() throws IOException {
        ResultMessage rm = new ResultMessage();

        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        String tbNo;

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(), "TFrmBOM.modify"})) {
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        // The whitelist includes It_, so each posted row can be matched to its stored line.
        FieldDefs defs = new FieldDefs();
        for (String code : Arrays.asList("It_", "ProcCode_", "AssNum_", "BaseNum_", "LoseRate_"
                , "FixedLoss_", "AxleNum_", "Genre_", "GenreName_", "Remark_", "MainMaterial_"
                , "Select_", "AtCost_")) {
            defs.add(code);
        }
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBNo_", tbNo);
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.copyRecord(dataSet.current(), defs);
        }

        ServiceSign svr = PdmServices.TAppBOM.ModifyBOMH_L1_body.callLocal(this, dataIn);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
            rm.setData("reload");
        } else {
            rm.setMessage(svr.message());
        }

        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Deletes one material line by It_ and saves the list through ModifyBOMH_L1. Unlike
     * contentDeleteBody_BOMHL1, it leaves the remaining It_ values as they are. The result is
     * written to the response for the page script.
     */
    public IPage deleteBody_BOMHL1() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(), "TFrmBOM.modify"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");

            /* 调用服务下载明细 */
            ServiceSign svr1 = PdmServices.TAppBOM.DownloadBOMH_L1.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();

            // 删除指定序号的明细
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }

            /*  调用程式服务 */
            ServiceSign svr2 = PdmServices.TAppBOM.ModifyBOMH_L1.callLocal(this, dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setResult(true);
                rm.setMessage("删除成功！");
            }

        }
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Single-line editor for one material line, chosen by "it". It shows the line's fields and the
     * head's UpdatePartLevel_ flag. On a post with "opera", it copies the form back into that line
     * and saves the whole list. In status 0 the footer offers save and delete; unless the bill is
     * voided, a link starts a one-product replacement.
     */
    public IPage modifyBOMHL1Body() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        header.addLeftMenu("TFrmBOM.modify", "修改产品BOM表");
        header.addLeftMenu("TFrmBOM.downloadBOMHL1", "修改材料使用清单");
        header.setPageTitle("修改单身明细");

        UIFooter footer = jspPage.getFooter();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmBOM.modifyBOMHL1Body");
            search.setId("modifyBOMHL1Body");

            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr1 = PdmServices.TAppBOM.DownloadBOMH_L1.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();
            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modifyBOMHL1_body.js");
            jspPage.addScriptCode(html -> html.println("page_main(%s);", status));

            // A missing line number stops the page, because nothing could be located or saved.
            String it = jspPage.getValue(buff, "it");
            if (it == null || "".equals(it)) {
                jspPage.setMessage("序不允许为空！");
                return jspPage;
            }

            if (status == 0) {
                footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", search.getId()));
                footer.addButton("删除", "TFrmBOM.contentDeleteBody_BOMHL1?it=" + it);
            }
            dataOut.first();
            // If the line is not found, the form stays empty apart from the head flag set below.
            if (dataOut.locate("It_", it)) {
                search.setRecord(dataOut.current());
            }
            search.current().setValue("UpdatePartLevel_", dataOut.head().getBoolean("UpdatePartLevel_"));

            // 商品编号
            StringField col1 = new StringField(search, "商品编号", "PartCode_");
            col1.setReadonly(true);

            // 品名规格
            new StringField(search, "品名规格", "descSpec").createText((rs, html) -> {
                String descSpec = rs.getString("Desc_");
                String spec = rs.getString("Spec_");
                if (!"".equals(spec)) {
                    descSpec += "，" + spec;
                }
                html.println(descSpec);
            }).setReadonly(true);

            // 单位
            StringField col21 = new StringField(search, "单位", "Unit_");
            col21.setReadonly(true);

            // 制程名称
            CodeNameField col3 = new CodeNameField(search, "制程名称", "ProcCode_");
            col3.setNameField("ProcName_");
            col3.setDialog("showBOMProcessDialogDialog");
            col3.setReadonly(true);

            // 用量
            DoubleField col4 = new DoubleField(search, "用量", "AssNum_");
            col4.setAutofocus(true);
            col4.setOnclick("this.select()");

            // 底数
            DoubleField col5 = new DoubleField(search, "底数", "BaseNum_");
            col5.setOnclick("this.select()");

            // 损耗率
            DoubleField col6 = new DoubleField(search, "损耗率", "LoseRate_");
            col6.setOnclick("this.select()");

            // 固定损耗
            DoubleField col14 = new DoubleField(search, "固定损耗", "FixedLoss_");
            col14.setOnclick("this.select()");

            // 轴数
            if ("224023".equals(this.getCorpNo())) {
                DoubleField col15 = new DoubleField(search, "轴数", "AxleNum_");
                col15.setOnclick("this.select()");
            }
            // 组件
            StringField col7 = new StringField(search, "组件", "Genre_");
            col7.setOnclick("this.select()");
            // 主材
            BooleanField col13 = new BooleanField(search, "主材", "MainMaterial_");
            // 备注
            StringField col9 = new StringField(search, "备注", "Remark_");
            // 更新商品基本档料品类别为制成品
            BooleanField col8 = new BooleanField(search, "更新商品基本档料品类别为制成品", "UpdatePartLevel_");
            // 更新人员
            CodeNameField col10 = new CodeNameField(search, "更新人员", "UpdateUser_");
            col10.setNameField("UpdateName");
            col10.setReadonly(true);
            // 更新日期
            StringField col11 = new StringField(search, "更新日期", "UpdateDate_");
            col11.setReadonly(true);
            // 建档人员
            CodeNameField col12 = new CodeNameField(search, "建档人员", "AppUser_");
            col12.setNameField("AppName");
            col12.setReadonly(true);
            // 建档日期
            StringField col16 = new StringField(search, "建档日期", "AppDate_");
            col16.setReadonly(true);

            // 加载数据
            search.readAll();
            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section0 = new UISheetHelp(toolbar);
            section0.addLine("请依照实际情况填写 ");

            // 信息页提示
            section0.addLine("一次只能替换一个商品");
            if (status != -1) {
                UISheetUrl section1 = new UISheetUrl(toolbar);
                UrlRecord url = section1.addUrl();
                url.setName("商品替换");
                url.setSite("TFrmBOM.selectProduct");

                // 装入参数
                url.putParam("selectTag", "replace");
                url.putParam("replacePart", col1.getString());
            }

            // 保存按钮
            String submit = this.getRequest().getParameter("opera");
            // Saving happens only when "opera" is posted and the line is still found. The form
            // row, now holding the read values, is copied over the line, and the two checkbox
            // values are written into the head before the full list is sent back.
            if (submit != null && !"".equals(submit) && dataOut.locate("It_", it)) {
                dataOut.copyRecord(search.current());
                dataOut.head().setValue("UpdatePartLevel_", col8.getBoolean());
                dataOut.head().setValue("MainMaterial_", col13.getBoolean());
                ServiceSign svr2 = PdmServices.TAppBOM.ModifyBOMH_L1.callLocal(this, dataOut);
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.message());
                } else {
                    jspPage.setMessage("保存成功!");
                }
            }
            return jspPage;
        }
    }

    /**
     * Deletes one material line from the single-line editor, renumbers the rest 1..n and saves the
     * list. The outcome goes to the buffer message, and the user is sent back to the material
     * list.
     */
    public IPage contentDeleteBody_BOMHL1() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify")) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");

            ServiceSign svr1 = PdmServices.TAppBOM.DownloadBOMH_L1.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
            }
            DataSet dataOut = svr1.dataOut();
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }
            dataOut.first();
            while (dataOut.fetch()) {
                dataOut.setValue("It_", dataOut.recNo());
            }
            ServiceSign svr2 = PdmServices.TAppBOM.ModifyBOMH_L1.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }
        return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
    }

    /**
     * Shows and edits the bill's process list through a CustomModifyDocument configured with the
     * L2 download and modify services. Process and overhead prices can be edited in the grid only
     * in status 0. No export, print, link or buffer hooks are used.
     */
    public IPage downloadBOMHL2() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        header.addLeftMenu("TFrmBOM.modify", "修改产品BOM表");

        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {

            @Override
            public void initScript(UIFormHorizontal search) {
                this.jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modifyBOMHL2.js");
                int status = search.current().getInt("Status_");
                this.jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("clearNearHidden();");
                    html.println("trPosition();");
                });
            }

            @Override
            public void initHeadFields(UIFormHorizontal search) {
                // 单据编号
                new StringField(search, "单据编号", "TBNo_").setReadonly(true);
                // 单据日期
                new DateField(search, "单据日期", "TBDate_").setReadonly(true);
                // 适用对象
                CodeNameField col3 = new CodeNameField(search, "适用对象", "CusCode_");
                col3.setNameField("CusName");
                col3.setReadonly(true);
                // 管理编号
                new StringField(search, "管理编号", "ManageNo_").setReadonly(true);
                // 版本编号
                new StringField(search, "版本编号", "Ver_").setReadonly(true);
                // 备注
                new StringField(search, "备注", "Remark_").setReadonly(true);
                // 更新人员
                new UserField(search, "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
                // 建档人员
                new UserField(search, "建档人员", "AppUser_", "AppName").setReadonly(true);
                // 更新商品基本档料品类别为制成品
                new BooleanField(search, "更新商品基本档料品类别为制成品", "UpdatePartLevel_");
            }

            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                // 次序
                StringField it = new StringField(grid, "次序", "It_", 2);
                it.setAlign("center");
                it.setShortName("");

                // 制程代码
                StringField col1 = new StringField(grid, "制程代码", "ProcCode_", 5);

                // 制程名称
                StringField col2 = new StringField(grid, "制程名称", "ProcName_", 6);

                // 加工单价
                DoubleField col3 = new DoubleField(grid, "加工单价", "ProcUP_", 4);
                // Both price columns call onGridEdit when changed and are read-only unless the
                // status is 0.
                col3.getEditor().setOnUpdate("onGridEdit()");
                col3.setReadonly(status != 0);

                // 制费单价
                DoubleField col4 = new DoubleField(grid, "制费单价", "MakeUP_", 4);
                col4.getEditor().setOnUpdate("onGridEdit()");
                col4.setReadonly(status != 0);

                // 尾制程
                BooleanField col5 = new BooleanField(grid, "尾制程", "EndProcess_", 3);

                // 查看
                OperaField opera = new OperaField(grid);
                opera.setName("查看");
                opera.setShortName("");
                opera.createUrl((rs, url) -> {
                    url.setSite(this.getFormId() + ".modifyBOMHL2Body");
                    url.putParam("tbNo", rs.getString("TBNo_"));
                    url.putParam("it", rs.getString("It_"));
                });

                // 备注按钮
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setField("opera2");
                opera2.setValue("备注");
                opera2.setName("备注");
                opera2.setShortName("");
                opera2.createUrl((rs, url) -> {
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", rs.dataSet().recNo()));
                });

                new StringField(grid.getLine(1), "", "blank");
                // 备注
                StringField col6 = new StringField(grid.getLine(1), "备注", "Remark_", 2);
                col6.setReadonly(status != 0);
                // The remark cell spans the master columns after the blank cell, so it fills the
                // whole row.
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

                if (status == 0) {
                    // 删除按钮
                    grid.addComponent(fdDelete);
                    if (TFrmBOM.this.getClient().isPhone()) {
                        grid.addLine().addItem(it, col1, opera, fdDelete);
                    }
                    fdDelete.createUrl((rs, url) -> {
                        url.setSite(String.format("javascript:deleteAlter('%s.deleteBody_BOMHL2',%s)", this.getFormId(),
                                rs.getInt("It_")));
                    });
                } else {
                    if (TFrmBOM.this.getClient().isPhone()) {
                        grid.addLine().addItem(it, col1);
                    }
                }
                if (TFrmBOM.this.getClient().isPhone()) {
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                } else {
                    // 控制备注显示或隐藏
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                }

                return null;
            }

            @Override
            public void initBottom(UIFooter footer, int status) {
                // "增加" opens the process picker. The save button, which posts the grid to
                // updateData_BOMHL2, is only offered off phones.
                if (status == 0) {
                    footer.addButton("增加", "TFrmBOM.selectProcCode");
                    if (!this.jspPage.getForm().getClient().isPhone()) {
                        footer.addButton("保存", "javascript:updateData('TFrmBOM.updateData_BOMHL2')");
                    }
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine("维护产品BOM表_生产制程清单");
            }

            // The totals are plain sums of the two prices over all process lines. For example,
            // processing prices 1.5 and 2 give 3.5.
            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                double totalProcUP = 0;
                double totalMakeUP = 0;
                dataOut.first();
                while (dataOut.fetch()) {
                    // 加工单价；制费单价
                    totalProcUP += dataOut.getDouble("ProcUP_");
                    totalMakeUP += dataOut.getDouble("MakeUP_");
                }
                new StrongItem(section).setName("加工单价").setValue(totalProcUP).setId("totalProcUP");
                new StrongItem(section).setName("制费单价").setValue(totalMakeUP).setId("totalMakeUP");
            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
            }

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {

            }

            @Override
            public void initExportFile(UISheetExportUrl section, DataRow currentRow, String tbNo, ExportFile excelFile) {
            }

            @Override
            public void initPrintReport(UISheetUrl section, DataRow currentRow, String tbNo, ExportFile excelFile) {
            }

        };

        build.setFormId("TFrmBOM");
        build.setFormName("生产制程清单");
        build.setServiceDownload("TAppBOM.DownLoadBOMH_L2");
        build.setServiceModify("TAppBOM.ModifyBOMH_L2");
        build.setServiceUpdateStatus("TAppBOM.update_status");
        build.execute();
        return jspPage;
    }

    /**
     * Saves grid edits of the process list posted as JSON in "data". Only It_, ProcUP_, MakeUP_
     * and Remark_ are passed on, under the bill number from the "TFrmBOM.modify" buffer. The
     * result is written to the response.
     */
    public String updateData_BOMHL2() throws IOException {
        ResultMessage rm = new ResultMessage();

        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        // 获取预备变量
        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify")) {
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        // 字段筛选
        FieldDefs defs = new FieldDefs();
        for (String code : Arrays.asList("It_", "ProcUP_", "MakeUP_", "Remark_")) {
            defs.add(code);
        }

        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBNo_", tbNo);
        dataSet.first();
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.copyRecord(dataSet.current(), defs);
        }

        ServiceSign svr = PdmServices.TAppBOM.ModifyBOMH_L2_body.callLocal(this, dataIn);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        } else {
            rm.setMessage(svr.message());
        }

        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Deletes one process line by It_, renumbers the rest in It_ order and saves the whole list.
     * The result is written to the response for the page script, and nothing is returned.
     */
    public void deleteBody_BOMHL2() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify")) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");
            ServiceSign svr1 = PdmServices.TAppBOM.DownLoadBOMH_L2.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return;
            }
            DataSet dataOut = svr1.dataOut();
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }
            dataOut.first();
            // 按it字段进行升序排序
            dataOut.setSort("It_");
            while (dataOut.fetch()) {
                dataOut.setValue("It_", dataOut.recNo());
            }
            ServiceSign svr2 = PdmServices.TAppBOM.ModifyBOMH_L2.callLocal(this, dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setResult(true);
                rm.setMessage("删除成功！");
            }
        }
        getResponse().getWriter().print(rm);
    }


    /**
     * 修改制程清单
     *
     * @return 返回执行结果
     */
    public IPage modifyBOMHL2Body() {
        // Single-line editor for one process line, chosen by "it", together with its cost-item
        // detail grid. It stores the line's process code as "procCode" in the "TFrmBOM.modify"
        // buffer, which saveProcessData, appendProcessDetail and deleteBodyProcessDetail read
        // afterwards. The "getOriUP" post fills the processing price with the latest quoted price
        // for that process.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(TFrmBOM.class.getSimpleName(), "产品BOM表");
        header.addLeftMenu("TFrmBOM.modify", "修改产品BOM表");
        header.addLeftMenu("TFrmBOM.downloadBOMHL2", "修改生产制程清单");
        header.setPageTitle("修改单身明细");

        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmBOM.modifyBOMHL2Body");
            search.setId("modifyBOMHL2Body");

            // 先取出 bom表单类 调取接口赋予 form类对象
            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr1 = PdmServices.TAppBOM.DownLoadBOMH_L2.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            DataSet dataOut = svr1.dataOut();

            // 获取制程清单的状态 当前制程清单为已审核状态时不允许新增和删除单身
            int status = dataOut.head().getInt("Status_");

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modifyBOMHL2_body.js");
            jspPage.addScriptCode(html -> html.println("page_main(%s);", status));

            // 获取单身项次
            var it = jspPage.getValue(buff, "it");
            if (it == null || "".equals(it)) {
                jspPage.setMessage("序不允许为空！");
                return jspPage;
            }

            // Save, add, fetch-price and delete are offered only in status 0. Phones use a
            // different save script function.
            if (status == 0) {
                if (isPhone()) {
                    footer.addButton("保存", "javascript:saveTran_phone('TFrmBOM.saveProcessData',this)");
                } else {
                    // 注意单标点符号的使用
                    footer.addButton("保存", "javascript:saveTran('TFrmBOM.saveProcessData',this)");
                }
                footer.addButton("增加", "TFrmBOM.appendProcessDetail");
                // 获取最新加工单价点击事件
                footer.addButton("取最新报价",
                        String.format("javascript:submitForm('%s','%s')", search.getId(), "getOriUP"));
                // 删除
                footer.addButton("删除", "TFrmBOM.contentDeleteBody_BOMHL2?it=" + it);
            }

            // 定位BOM表表头单身
            dataOut.first();
            // The line is located before the fields are built, so the form shows its values, and
            // the head flag is added on top.
            if (dataOut.locate("It_", it)) {
                search.setRecord(dataOut.current());
            }
            search.current().setValue("UpdatePartLevel_", dataOut.head().getBoolean("UpdatePartLevel_"));

            StringField col1 = new StringField(search, "制程名称", "ProcName_");
            col1.setReadonly(true);
            StringField col2 = new StringField(search, "次序", "It_");
            col2.setOnclick("this.select()");
            DoubleField col3 = new DoubleField(search, "加工单价", "ProcUP_", 4);
            col3.setOnclick("this.select()");
            col3.setAutofocus(true);

            DoubleField col4 = new DoubleField(search, "制费单价", "MakeUP_", 4);
            col4.setOnclick("this.select()");

            var col5 = new StringField(search, "备注", "Remark_");
            var col10 = new BooleanField(search, "更新商品基本档案品类别为制成品", "UpdatePartLevel_");
            var col6 = new CodeNameField(search, "更新人员", "UpdateUser_");
            col6.setNameField("UpdateName");
            col6.setReadonly(true);
            var col7 = new StringField(search, "更新日期", "UpdateDate_");
            col7.setReadonly(true);
            var col8 = new CodeNameField(search, "建档人员", "AppUser_");
            col8.setNameField("AppName");
            col8.setReadonly(true);
            var col9 = new StringField(search, "建档日期", "AppDate_");
            col9.setReadonly(true);

            // dataOut is still positioned on the located line here, so its process code is stored.
            buff.setValue("procCode", dataOut.getString("ProcCode_"));

            search.readAll();

            // 制程明细表
            ServiceSign svr = PdmServices.SvrProcessDetail.download.callLocal(this,
                    DataRow.of("tb_no_", tbNo, "proc_code_", dataOut.getString("ProcCode_")));

            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }

            DataSet dataOut2 = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut2).setPrimaryKey("it_");

            var col = new StringField(grid, "序", "it_", 2).setAlign("center").setShortName("");

            var col11 = new StringField(grid, "成本项目", "name_", 5);
            col11.setReadonly(status != 0);

            var col15 = new StringField(grid, "单价类别", "type_", 5);
            // The price type is a drop-down built per row from the ProcessDetailType values, with
            // the row's type_ selected. Its change handler reports edits to the page script.
            col15.createText((ds, html) -> {
                var select = new UISelect(null);
                select.setName("type_");
                select.setCssProperty("onChange", "tableOnChanged(this)");
                select.setOptions(ProcessDetailEntity.ProcessDetailType.values());
                select.setSelected(ds.getString("type_"));
                html.print(select.toString());
            });

            var col12 = new DoubleField(grid, "单价", "ori_up_", 5);
            col12.setReadonly(status != 0);
            var col13 = new StringField(grid, "备注", "remark_", 10);
            col13.setReadonly(status != 0);

            AbstractField col14 = null;
            if (status == 0) {
                // 自定义一个删除按钮，删除当前行
                col14 = new OperaField(grid).setValue("删除").setShortName("").createUrl((ds, url) -> {
                    url.setSite(String.format("javascript:deleteAlter('TFrmBOM.deleteBodyProcessDetail',%s)",
                            ds.getInt("it_")));
                });
            }

            // 执行加工单价更新操作
            var submit = getRequest().getParameter("opera");
            // "getOriUP" asks getProcUp for this bill's process price. If one is found and the
            // line is still located, it overwrites the processing price shown in the form; it is
            // not saved until the user saves.
            if ("getOriUP".equals(submit)) {
                ServiceSign svr3 = PdmServices.TAppBOM.getProcUp.callLocal(this, DataRow.of("TBNo_", tbNo, "ProcCode_",
                        dataOut.getString("ProcCode_")));
                if (svr3.isFail()) {
                    jspPage.setMessage(svr3.message());
                    return jspPage;
                } else {
                    var dataOut3 = svr3.dataOut();
                    if (!dataOut3.eof()) {
                        if (dataOut.locate("It_", it)) {
                            search.current().setValue(col3.getField(), dataOut3.getDouble("OriUp_"));
                            jspPage.setMessage("加工单价更新成功!");
                        }
                    } else {
                        jspPage.setMessage("没有找到符合条件单价，无法更新！");
                    }
                }
            }

            if (isPhone()) {
                grid.addLine().addItem(col, col11, col14);
                grid.addLine().addItem(col12, col13).setTable(true);
                grid.addLine().addItem(col15).setTable(true);
            }
            // The message is read straight from the buffer, so messages from appendProcessDetail
            // show here once.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            var toolbar = jspPage.getToolBar(this);
            UISheetHelp section0 = new UISheetHelp(toolbar);
            section0.addLine("请依照实际情况填写 ");

            return jspPage;
        }
    }

    /**
     * 删除制程清单单身
     *
     * @return 跳转页面
     */
    public IPage contentDeleteBody_BOMHL2() {
        // Deletes one process line from the single-line editor, renumbers the rest in It_ order
        // and saves the list. The outcome goes to the buffer message before returning to the
        // process list.
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            // 删除制程 调取保存外加重新下载
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");
            // 先取出 bom表单类 调取接口赋予 form类对象
            ServiceSign svr1 = PdmServices.TAppBOM.DownLoadBOMH_L2.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmBOM.downloadBOMHL2");
            }

            DataSet dataOut = svr1.dataOut();

            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }
            // 同时去重新新增 后续数据的项次 重新给项次排序
            dataOut.first();
            // The list is sorted by It_ before renumbering. For example, 1, 2, 4, 5 left after a
            // delete become 1, 2, 3, 4.
            dataOut.setSort("It_");
            while (dataOut.fetch()) {
                dataOut.setValue("It_", dataOut.recNo());
            }

            // 保存BOM明细 提交单头 直接提交
            ServiceSign svr2 = PdmServices.TAppBOM.ModifyBOMH_L2.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }
        return new RedirectPage(this, "TFrmBOM.downloadBOMHL2");
    }

    /**
     * 根据selectTag不同 返回产品选择页面
     *
     * @return 产品选择页面
     */
    public IPage selectProduct() throws TBNotSupportException {
        // Opens product selection in one of three modes chosen by selectTag. A tag in the request
        // is stored in the "TFrmBOM.modify" buffer; a request without one reuses the stored tag,
        // so later steps of the selection keep the same mode. "BOMHL1" and "replace" use the
        // material selector; "BOMHL2" only changes the menu path and owner.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {

            SelectPage gather = SelectPageFactory.get(this, "TFrmBOM.selectProduct");
            String selectTag = getRequest().getParameter("selectTag");
            if (selectTag == null || "".equals(selectTag)) {
                selectTag = buff.getString("selectTag");
            } else {
                buff.setValue("selectTag", selectTag);
            }
            if ("BOMHL1".equals(selectTag)) {
                gather = SelectPageFactory.get(this, "TFrmBOM.selectBOMHL1");
                gather.getMenuPath().put("TFrmBOM.downloadBOMHL1", "材料清单");
                gather.setOwnerPage("TFrmBOM.downloadBOMHL1");
                gather.setAction("TFrmBOM.selectProduct");
                gather.setShowBackButton(true);
                // Only the "BOMHL1" mode allows choosing line numbers and shows tabs. The line
                // number travels with the product code after a backtick, which bomHL1AppendBody
                // splits out.
                gather.setChangeIt(true);
                gather.setShowTabs(true);
            } else if ("replace".equals(selectTag)) {
                gather = SelectPageFactory.get(this, "TFrmBOM.selectBOMHL1");
                gather.getMenuPath().put("TFrmBOM.downloadBOMHL1", "材料清单");
                gather.setOwnerPage("TFrmBOM.downloadBOMHL1");
                gather.setAction("TFrmBOM.selectProduct");
                gather.setShowBackButton(true);
            } else if ("BOMHL2".equals(selectTag)) {
                gather.getMenuPath().put("TFrmBOM.downloadBOMHL2", "制程清单");
                gather.setOwnerPage("TFrmBOM.downloadBOMHL2");
            }

            var page = (UICustomPage) gather.execute();
            // Reading replacePart here keeps the product to be replaced available to
            // replacePartCode once the user has chosen its successor.
            page.getValue(buff, "replacePart");
            return page;
        }
    }

    /**
     * 赋予生产配件组装数据至单身
     *
     * @return 跳转页面
     */
    public IPage assemblyAppendBody() {
        // Adds the components of one assembly, given by "code", as material lines under the
        // default process. Products already on the product list, or already under the default
        // process, are reported and not added; if any such message exists, nothing is saved and
        // the user returns to selection. New lines go after the existing ones.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.selectProduct")) {

            String tbNo = buff.getString("tbNo");
            ServiceSign svr1 = PdmServices.TAppBOM.DownloadBOMH_L1.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
            }
            DataRow headOut = svr1.dataOut().head();
            // 取出所有的单身数据
            DataSet dataOut1 = svr1.dataOut();

            ServiceSign svr2 = PdmServices.TAppBOM.GetBOMBDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
            }
            DataSet dataOut2 = svr2.dataOut();

            DataSet dataIn2 = new DataSet();
            var headIn = dataIn2.head();
            // 赋予头数据包含主键的数据
            headIn.copyValues(headOut);

            String msg = "";
            // 默认制程码
            var defProcCode = DefaultProcCode.getSetup(this);

            DataSet notItData = new DataSet();
            String code = getRequest().getParameter("code");
            // Each assembly row supplies a part code, a usage, a ship-with-order flag and a
            // remark. The assembly's own code, from the result head, becomes the line's Genre_.
            ServiceSign svr4 = PdmServices.SvrPartAssembly.download.callLocal(this, DataRow.of("code_", code));
            if (svr4.isFail()) {
                buff.setValue("msg", svr4.message());
                return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
            }
            DataSet dataOut = svr4.dataOut();

            while (dataOut.fetch()) {
                Double num = dataOut.getDouble("ass_num_");
                String partCode = dataOut.getString("part_code_");

                // Two checks per component: already on the bill's product list, or already present
                // under the default process code.
                if (dataOut2.locate("PartCode_", partCode)) {
                    msg += String.format("商品 %s 已存在于产品BOM表成品中，无法增加！<br/>", partCode);
                }

                // 校验相应制程项次中是否包含当前商品
                if (dataOut1.locate("PartCode_;ProcCode_", partCode, defProcCode)) {
                    msg += String.format("商品编号 %s 已存在相应制程 %s，不用重复添加！", partCode, defProcCode);
                }

                if (!"".equals(msg)) {
                    continue;
                }

                // 从商品基础档案中取出当前商品
                ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this,
                        DataRow.of("PartCode_", partCode));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
                }
                DataSet data = svr.dataOut();

                // 赋予其它必要字段
                DataRow row = new DataRow();
                row.setValue("CorpNo_", getCorpNo());
                row.setValue("TBNo_", tbNo);
                row.setValue("ProcCode_", defProcCode);
                row.setValue("PartCode_", partCode);
                row.setValue("AssNum_", num);

                row.setValue("Select_", dataOut.getBoolean("select_"));
                // Fixed starting values: base 1 and no loss or axle count. Usage and flags come
                // from the assembly row.
                row.setValue("BaseNum_", 1);
                row.setValue("LoseRate_", 0);
                row.setValue("FixedLoss_", 0);
                row.setValue("AxleNum_", 0);
                row.setValue("Unit_", data.getString("Unit_"));
                row.setValue("Final_", false);
                row.setValue("AppUser_", getUserCode());
                row.setValue("AppDate_", new Datetime());
                row.setValue("UpdateUser_", getUserCode());
                row.setValue("UpdateDate_", new Datetime());
                row.setValue("Genre_", dataOut.head().getString("code_"));
                row.setValue("Remark_", dataOut.getString("remark_"));
                row.setValue("newIt_", 0);

                // 增添到新增数据集中
                notItData.append().copyRecord(row);
            }

            // 如果有错误信息 返回
            if (!Utils.isEmpty(msg)) {
                buff2.setValue("msg", msg);
                return new RedirectPage(this, "TFrmBOM.selectProduct");
            }

            // 赋予项次数据 注意赋的项次不能重复
            while (notItData.fetch()) {
                int newIt = dataOut1.size() + 1;
                notItData.setValue("It_", newIt);
                dataOut1.append().copyRecord(notItData.current());
            }

            // 保存材料清单单身
            ServiceSign svr3 = PdmServices.TAppBOM.ModifyBOMH_L1.callLocal(this, dataOut1);
            buff.setValue("msg", svr3.isFail() ? svr3.message() : "添加成功");
            return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
        }
    }

    /**
     * Called when product selection finishes. It dispatches on the selectTag stored in the
     * "TFrmBOM.modify" buffer: "BOM" adds product lines, "BOMHL1" adds material lines and
     * "replace" swaps one material. Any exception is turned into a message on the shopping handle
     * instead of failing the request.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            // 通过判断不同的选择标签进行不同的赋值逻辑
            String selectTag = jspPage.getValue(buff, "selectTag");
            String tbNo = jspPage.getValue(buff, "tbNo");

            if ("BOM".equals(selectTag)) {
                bomAppendBody(sh, items, tbNo);
            } else if ("BOMHL1".equals(selectTag)) {
                bomHL1AppendBody(sh, items, tbNo);
            } else if ("replace".equals(selectTag)) {
                replacePartCode(jspPage, sh, items, tbNo, buff);
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Adds the selected products to the bill's product list. The downloaded list is copied into
     * dataIn and new lines are appended at the end. Products already on the list are skipped and
     * named in the message. The whole list is saved through ModifyBOMH_B, and the shopping record
     * gets the new count.
     */
    private void bomAppendBody(ShoppingHandle sh, List<ShopRecord> items, String tbNo) {
        ServiceSign sign;
        // 1、加载BOM数据
        sign = PdmServices.TAppBOM.DownloadBOMH_B.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (sign.isFail()) {
            sh.addMessage(sign.message());
            return;
        }
        DataSet dataOut = sign.dataOut();

        // 2、设置主档
        DataSet dataIn = new DataSet();
        dataIn.appendDataSet(dataOut);
        DataRow headIn = dataIn.head();
        headIn.copyValues(dataOut.head());

        StringBuilder msg = new StringBuilder();
        for (var item : items) {
            // A selected code may carry a suffix after a backtick; only the part before it is the
            // product code.
            String[] part = item.getPartCode().split("`");
            String partCode = part[0];
            if (dataOut.locate("PartCode_", partCode)) {
                msg.append(String.format("产品编号 %s 已存在，不用重复添加！", partCode));
                continue;
            }
            // Moving to the last record before append makes the new line's It_ equal its position.
            // For example, with 3 lines, the appended one gets It_ 4.
            dataIn.setRecNo(dataIn.size());
            // 3、追加商品到BOM
            dataIn.append();
            dataIn.setValue("CorpNo_", this.getCorpNo());
            dataIn.setValue("PartCode_", partCode);
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("Final_", false);
        }

        // 4、更新到数据库
        sign = PdmServices.TAppBOM.ModifyBOMH_B.callLocal(this, dataIn);
        if (sign.isFail()) {
            sh.addMessage(sign.message());
            return;
        }
        sh.addMessage("添加成功!" + msg.toString());
        sh.setResult(true);
        sh.setNum(dataIn.size());

        // 记录采购的次数
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        shop.write(TBType.OM, tbNo, dataIn.size());
    }

    // 半成品添加（一级）
    private void bomHL1AppendBody(ShoppingHandle sh, List<ShopRecord> items, String tbNo) {
        ServiceSign sign;
        // 1、加载制程档
        sign = PdmServices.TAppBOM.DownloadBOMH_L1.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (sign.isFail()) {
            sh.addMessage(sign.message());
            return;
        }
        DataRow headOut = sign.dataOut().head();
        DataSet dataOut1 = sign.dataOut();

        // 1.1加载材料表
        sign = PdmServices.TAppBOM.GetBOMBDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (sign.isFail()) {
            sh.addMessage(sign.message());
            return;
        }
        DataSet dataOut2 = sign.dataOut();

        // 2、设置主档
        DataSet dataIn2 = new DataSet(); // 插入新增的制程
        DataRow headIn = dataIn2.head();
        headIn.copyValues(headOut);

        String msg = "";
        String defProcCode = DefaultProcCode.getSetup(this);

        DataSet data1 = new DataSet();// 用于存放需要插进原有制程
        DataSet notItData = new DataSet();// 用于存放不带序号的商品

        for (var item : items) {
            double num = item.getNum();
            String[] part = item.getPartCode().split("`");
            String partCode = part[0];
            int newIt = 0;
            // Integer.parseInt throws on a non-numeric suffix; appendBody turns that into a
            // message.
            if (part.length > 1) {
                newIt = Integer.parseInt(part[1]);
            }

            // 判断该商品在BOM表是否已存在
            if (dataOut2.locate("PartCode_", partCode)) {
                msg += String.format("商品 %s 已存在于产品BOM表成品中，无法增加！<br/>", partCode);
            }
            // 判断该商品在该生产制程是否已存在
            if (dataOut1.locate("PartCode_;ProcCode_", partCode, defProcCode)) {
                msg += String.format("商品编号 %s 已存在相应制程 %s，不用重复添加！", partCode, defProcCode);
            }
            if (!"".equals(msg)) {
                continue;
            }

            // 加载该商品资料
            sign = StockServices.TAppPartStock.SelectProduct.callLocal(this, DataRow.of("PartCode_", partCode));
            if (sign.isFail()) {
                sh.addMessage(sign.message());
                return;
            }
            DataSet data = sign.dataOut();

            DataRow row = new DataRow();
            row.setValue("CorpNo_", getCorpNo());
            row.setValue("TBNo_", tbNo);
            row.setValue("ProcCode_", defProcCode); // 默认生产制程
            row.setValue("PartCode_", partCode);
            row.setValue("AssNum_", num);
            row.setValue("BaseNum_", 1);
            row.setValue("LoseRate_", 0);
            row.setValue("FixedLoss_", 0);
            row.setValue("AxleNum_", 0);
            row.setValue("Unit_", data.getString("Unit_"));
            row.setValue("Final_", false);
            row.setValue("AppUser_", getUserCode());
            row.setValue("AppDate_", new Datetime());
            row.setValue("UpdateUser_", getUserCode());
            row.setValue("UpdateDate_", new Datetime());
            row.setValue("newIt_", newIt);

            // A newIt_ of 0 means no position was asked for, so the line goes to the end list; any
            // other value goes to the insert list.
            if (newIt == 0) {
                notItData.append().copyRecord(row);
            } else {
                data1.append().copyRecord(row);
            }
        }

        // 把需要插队的根据it排序，从小到大
        data1.setSort("newIt_");

        while (data1.fetch()) {
            int newIt = data1.getInt("newIt_");
            // With no existing lines at all, each insert simply takes the next record number of
            // the insert list.
            if (dataOut1.eof()) {
                data1.setValue("It_", data1.recNo());
                dataOut1.append().copyRecord(data1.current());
                continue;
            }
            dataOut1.first();
            while (dataOut1.fetch()) {
                // 将大于等于要插入的部分的原有的商品的序号加1
                if (newIt <= dataOut1.getInt("It_")) {
                    dataOut1.setValue("It_", (dataOut1.getInt("It_") + 1));
                }
            }
            data1.setValue("It_", newIt);
            dataOut1.append().copyRecord(data1.current());
        }

        // 把不带序号的直接插到原来的后面
        while (notItData.fetch()) {
            notItData.setValue("It_", dataOut1.size() + 1);
            dataOut1.append().copyRecord(notItData.current());
        }

        // 3、更新到数据库
        sign = PdmServices.TAppBOM.ModifyBOMH_L1.callLocal(this, dataOut1);
        if (sign.isFail()) {
            sh.addMessage(sign.message());
            return;
        }

        // Even after a successful save, any duplicate message is returned instead of the success
        // notice, and the result flag stays unset.
        if (!"".equals(msg)) {
            sh.addMessage(msg);
        } else {
            sh.addMessage("添加成功！");
            sh.setResult(true);
            sh.setNum(dataOut1.size());
        }
    }

    // 替换bom原有部件
    private void replacePartCode(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items, String tbNo,
            MemoryBuffer buff) {
        ServiceSign sign;
        String replacePart = jspPage.getValue(buff, "replacePart");

        // Exactly one product must be chosen; anything else ends with a message before any service
        // call.
        if (items.size() != 1) {
            sh.addMessage("请您一次只选择一个商品进行替换！");
            return;
        }
        // 1、加载制程档
        sign = PdmServices.TAppBOM.DownloadBOMH_L1.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (sign.isFail()) {
            sh.addMessage(sign.message());
            return;
        }
        DataRow headOut = sign.dataOut().head();
        DataSet dataOut1 = sign.dataOut();

        // 1.1加载材料表，避免商品重复使用
        sign = PdmServices.TAppBOM.GetBOMBDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (sign.isFail()) {
            sh.addMessage(sign.message());
            return;
        }
        DataSet dataOut2 = sign.dataOut();

        // 2、设置主档
        DataSet dataIn = new DataSet();
        dataIn.appendDataSet(dataOut1);
        DataRow headIn = dataIn.head();
        headIn.copyValues(headOut);

        String msg = "";
        String newPartCode = "";
        for (var item : items) {
            String[] part = item.getPartCode().split("`");
            newPartCode = part[0];

            // 判断该商品在BOM表是否已存在
            if (dataOut2.locate("PartCode_", newPartCode)) {
                msg += String.format("商品 %s 已存在于产品BOM表成品中，无法替换！<br/>", newPartCode);
            }
            if (!"".equals(msg)) {
                continue;
            }
            // Only the first line found with the old code is changed; if none holds it, the list
            // is saved unchanged.
            if (dataIn.locate("PartCode_", replacePart)) {
                // 加载该商品资料
                sign = StockServices.TAppPartStock.SelectProduct.callLocal(this,
                        DataRow.of("PartCode_", newPartCode));
                if (sign.isFail()) {
                    sh.addMessage(sign.message());
                    return;
                }
                DataSet data = sign.dataOut();

                dataIn.setValue("PartCode_", newPartCode);
                dataIn.setValue("Unit_", data.getString("Unit_"));
                dataIn.setValue("UpdateDate_", new Datetime());
                dataIn.setValue("UpdateUser_", getUserCode());
                dataIn.setValue("ReplacePart", "true");
            }
        }

        if (!"".equals(msg)) {
            sh.addMessage(msg);
        } else {
            // 3、更新到数据库
            dataIn.head().setValue("ReplacePart", true);
            sign = PdmServices.TAppBOM.ModifyBOMH_L1.callLocal(this, dataIn);
            if (sign.isFail()) {
                sh.addMessage(sign.message());
            } else {
                sh.setResult(true);
                sh.addMessage(String.format("商品 %s 已成功替换为商品 %s ！", replacePart, newPartCode));
            }
        }
    }

    // 选择生产制程
    public IPage selectProcCode() {
        // Lists enabled production processes for adding to the bill's process list. Checked rows
        // are posted from form2 to bomHL2AppendBody.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        header.addLeftMenu("TFrmBOM.modify", "修改产品BOM表");
        header.addLeftMenu("TFrmBOM.downloadBOMHL2", "修改生产制程清单");
        header.setPageTitle("选择生产制程");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkProcCode");
        footer.addButton("加入", "javascript:submitForm('form2');");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // 查询条件
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBOM.selectProcCode");
            StringField fdSearchText = new StringField(search, "查询条件", "SearchText_");
            fdSearchText.setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();
            DataRow headIn = new DataRow();
            headIn.copyValues(search.current());
            // Disable_ false limits the search to processes that are in use.
            headIn.setValue("Disable_", false); // 只查询启用的制程

            // 服务参数
            ServiceSign svr = PdmServices.TAppBOM.SearchBOMProcess.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("TFrmBOM.bomHL2AppendBody");
            // 设置列表
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            AbstractField fdSelect = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
            fdSelect.createText((rs, html) -> {
                String code = rs.getString("Code_");
                double procUP = rs.getDouble("ProcUP_");
                double makeUP = rs.getDouble("MakeUP_");
                String remark = rs.getString("Remark_");

                // Each checkbox packs code, processing price, overhead price and remark as
                // "code=procUP=makeUP=remark", for example "P01=1.5=0.8=cut". bomHL2AppendBody
                // splits this on "=". Text parts are attribute-escaped because they go inside
                // quoted HTML attributes.
                html.print("<input type=\"checkbox\" name=\"chkProcCode\" id=\"%s\" value=\"%s=%s=%s=%s\"/>",
                        escapeAttr(code), escapeAttr(code), procUP, makeUP, escapeAttr(remark));
            });
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "制程代码", "Code_", 6);
            col1.setShortName("代码");
            StringField col2 = new StringField(grid, "制程名称", "Name_", 6);
            col2.setShortName("名称");
            AbstractField col3 = new DoubleField(grid, "加工单价", "ProcUP_", 4);
            AbstractField col4 = new DoubleField(grid, "制费单价", "MakeUP_", 4);
            AbstractField col5 = new StringField(grid, "备注", "Remark_", 12);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, it, col1, col2);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("添加生产制程到生产制程清单");
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Escapes the five HTML-special characters for use inside an attribute value; null stays null.
     * '&' is replaced first, so the entities added afterwards are not escaped again. For example,
     * "a<b" becomes "a&lt;b" and not "a&amp;lt;b".
     */
    private static String escapeAttr(String text) {
        if (text == null)
            return null;
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Appends the checked processes to the bill's process list. Processes already on the list are
     * skipped and named in the message. The list is saved through ModifyBOMH_L2 under the head of
     * the bill's product data. Success goes to the process list; every failure returns to the
     * picker with its message.
     */
    public IPage bomHL2AppendBody() {
        JspPageDialog jspPage = new JspPageDialog(this);
        // 1、取得待增加的生产制程
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            ServiceSign sign;
            String[] procCodes = this.getRequest().getParameterValues("chkProcCode");
            if (procCodes == null) {
                buff.setValue("msg", "请先选择需要加入生产制程清单的生产制程！");
                return new RedirectPage(this, "TFrmBOM.selectProcCode");
            }

            String tbNo = jspPage.getValue(buff, "tbNo");
            // 2、加载资料
            // 加载产品BOM表档资料
            sign = PdmServices.TAppBOM.DownloadBOMH_B.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (sign.isFail()) {
                buff.setValue("msg", sign.message());
                return new RedirectPage(this, "TFrmBOM.selectProcCode");
            }
            DataSet dataOut1 = sign.dataOut();
            // 加载生产制程清单
            sign = PdmServices.TAppBOM.DownLoadBOMH_L2.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (sign.isFail()) {
                buff.setValue("msg", sign.message());
                return new RedirectPage(this, "TFrmBOM.selectProcCode");
            }
            DataSet dataOut2 = sign.dataOut();

            DataSet dataIn = new DataSet();

            dataIn.appendDataSet(dataOut2);
            DataRow headIn = dataIn.head();
            headIn.copyValues(dataOut1.head());

            // 3、重复检索
            StringBuilder msg = new StringBuilder();
            for (String procCode : procCodes) {
                // For example, "P01=1.5=0.8=" splits into three parts, because Java's split drops
                // trailing empty strings. That is why the remark is read only when a fourth part
                // exists.
                String[] arr = procCode.split("=");

                if (dataOut2.locate("ProcCode_", arr[0])) {
                    msg.append(String.format("生产制程代码 %s 已存在，不用重复增加！", arr[0]));
                    continue;
                }
                // Moving to the last record makes the next number one more than the last line's
                // It_; an empty list starts at 1. For example, lines ending at 5 give 6.
                dataIn.setRecNo(dataIn.size());

                // 4、追加生产制程
                int it = dataIn.eof() ? 1 : dataIn.getInt("It_") + 1;
                dataIn.append();
                dataIn.setValue("ProcCode_", arr[0]);
                dataIn.setValue("It_", it);
                dataIn.setValue("ProcUP_", arr[1]);
                dataIn.setValue("MakeUP_", arr[2]);
                dataIn.setValue("Remark_", arr.length > 3 ? arr[3] : "");
            }
            sign = PdmServices.TAppBOM.ModifyBOMH_L2.callLocal(this, dataIn);
            if (sign.isFail()) {
                buff.setValue("msg", sign.message());
                return new RedirectPage(this, "TFrmBOM.selectProcCode");
            }
            buff.setValue("msg", "添加成功！" + msg.toString());
            return new RedirectPage(this, "TFrmBOM.downloadBOMHL2");
        }

    }

    // 批次更新BOM表（根据料号替换BOM里的料号）
    public IPage batchUpdateBOMPart() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        header.setPageTitle("批次更新BOM材料");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("批次更新", "javascript:submitForm('form2');");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOM.batchUpdateBOMPart")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // 快速检索
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBOM.batchUpdateBOMPart");
            StringField fdOldPartCode = new StringField(search, "旧料号", "oldPartCode");
            fdOldPartCode.setRequired(true);
            fdOldPartCode.setDialog(DialogConfig.showProductDialog());
            fdOldPartCode.setPlaceholder("被替换料号");
            StringField fdNewPartCode = new StringField(search, "新料号", "newPartCode");
            fdNewPartCode.setRequired(true);
            fdNewPartCode.setDialog(DialogConfig.showProductDialog());
            fdNewPartCode.setPlaceholder("替换料号（新料号）");
            StringField fdSearchText = new StringField(search, "商品查询", "SearchText_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            String oldPartCode = fdOldPartCode.getString();
            String newPartCode = fdNewPartCode.getString();
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // Validation and search run on an explicit search or on paging ("pageno"), so the
            // first visit shows only the empty form.
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                // 判断是否传递oldPartCode
                if ("".equals(oldPartCode)) {
                    jspPage.setMessage("被替换的料号不能为空，请输入需要被替换的料号！");
                    return jspPage;
                }

                // 判断是否传递newPartCode
                if ("".equals(newPartCode)) {
                    jspPage.setMessage("替换料号不能为空，请输入替换料号！");
                    return jspPage;
                }

                // 判断oldPartCode是否与newPartCode相同
                if (oldPartCode.equals(newPartCode)) {
                    jspPage.setMessage("被替换的料号与替换料号不能相同！");
                    return jspPage;
                }

                // searchBOMHL1 receives the old code and the optional product text and returns the
                // bills whose material lists use that code.
                ServiceSign svr = PdmServices.TAppBOM.searchBOMHL1.callLocal(this,
                        DataRow.of("OldPartCode", oldPartCode, "SearchText_", fdSearchText.getString()));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                form2.setAction("TFrmBOM.updateBOMPart");

                DataGrid grid = jspPage.createGrid(form2, dataOut);
                AbstractField fdSelect = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
                // Each checkbox carries only the bill number; the codes travel through the
                // "TFrmBOM.batchUpdateBOMPart" buffer.
                fdSelect.createText((record, html) -> {
                    String tbNo = record.getString("TBNo_");
                    html.print("<input type=\"checkbox\" name=\"checkBoxName\" id=\"%s\" value=\"%s\"/>", tbNo, tbNo);
                });

                ItField it = new ItField(grid);

                TBNoField col1 = new TBNoField(grid, "单据编号", "TBNo_", "Status_");
                col1.setShortName("");
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmBOM.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                DateField col2 = new DateField(grid, "单据日期", "TBDate_");
                StringField col3 = new StringField(grid, "适用产品", "Products_", 12);
                CusField col4 = new CusField(grid, "适用对象", "CusCode_", "CusName");
                StringField col5 = new StringField(grid, "管理编号", "ManageNo_", 6);
                StringField col6 = new StringField(grid, "版本编号", "Ver_", 3);

                if (getClient().isPhone()) {
                    grid.addLine().addItem(fdSelect, it, col1);
                    grid.addLine().addItem(col2).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                    grid.addLine().addItem(col4, col6).setTable(true);
                    grid.addLine().addItem(col5).setTable(true);
                }
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("批次更新BOM使用材料");
            section1.addLine("被替换的料号与替换料号不能相同！");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Applies the material replacement to each checked bill. The old and new codes are read from
     * the search page's buffer. The new code must exist in the stock catalogue, and its unit is
     * passed with it. Every bill is tried even when some fail; their messages are collected, and
     * the user returns to the search with submit=true so the list is rebuilt.
     */
    public IPage updateBOMPart() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOM.batchUpdateBOMPart")) {
            String oldPartCode = jspPage.getValue(buff, "oldPartCode");
            String newPartCode = jspPage.getValue(buff, "newPartCode");

            String[] tbNos = getRequest().getParameterValues("checkBoxName");
            if (tbNos == null || tbNos.length == 0) {
                buff.setValue("msg", "请先选择需要批次替换材料的BOM表！");
                return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPart?submit=true");
            }

            ServiceSign svr1 = StockServices.TAppPartStock.download.callLocal(this, DataRow.of("Code_", newPartCode));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPart?submit=true");
            }
            // 若新料号在商品档案中不存在, 则提示
            if (svr1.dataOut().eof()) {
                buff.setValue("msg", String.format("不存在新料号 %s 这样的商品", escapeHtml(newPartCode)));
                return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPart?submit=true");
            }
            // 获取该产品档案中的单位
            String newUnit = svr1.dataOut().getString("Unit_");

            StringBuilder msg = new StringBuilder();
            for (String tbNo : tbNos) {
                ServiceSign svr2 = PdmServices.TAppBOM.modifyBOMHL1.callLocal(this, DataRow.of("TBNo_", tbNo,
                        "OldPartCode", oldPartCode, "NewPartCode", newPartCode, "NewUnit", newUnit));
                if (svr2.isFail()) {
                    msg.append(svr2.message());
                } else {
                    // The codes are HTML-escaped because the message is later shown as page
                    // markup.
                    msg.append(String.format("BOM表 %s 使用材料 %s 已替换为 %s ！<br/>", escapeHtml(tbNo),
                            escapeHtml(oldPartCode), escapeHtml(newPartCode)));
                }
            }

            buff.setValue("msg", msg.toString());
        }
        return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPart?submit=true");
    }

    /**
     * Null yields "". Only the five listed characters are replaced, so "a<b & 'c'" becomes "a&lt;b
     * &amp; &#39;c&#39;".
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Each of the five characters becomes its entity, and every other character is copied
            // unchanged.
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Keeps letters, digits and '-' and writes any other character as a \\uXXXX escape, so the
     * value can sit inside a quoted script string.
     */
    private static String escapeJs(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '-')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    // 批次更新材料清单
    public IPage batchUpdateBOMPartList() {
        // Search page for changing material lines across bills at once. Each checkbox identifies
        // one line as "tbNo`It_". The footer can update chosen fields through a dialog, delete the
        // lines, or refresh their units. The hidden fields of form2 are filled by the page script
        // from the dialog before posting to updateBOMPartList.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        header.setPageTitle("批次更新材料清单");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("批次更新", "javascript:BOMPartList();");
        footer.addButton("批次删除", "javascript:submitForm('form2','','TFrmBOM.deleteBOMPartList');");
        footer.addButton("更新单位", "javascript:submitForm('form2','','TFrmBOM.batchUpdateUnit');");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOM.batchUpdateBOMPartList")) {
            jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modifyBOMHL1_body.js");

            jspPage.addScriptCode(html -> html.print("trCheck();"));

            // 生成弹出模块
            jspPage.appendContent(html -> {
                html.println("<div id='BOMPartList' style='display: none;'>");
                html.println("<div>");
                html.println("<input type='hidden' id='newProcCode' name='newProcCode'/>");
                html.println("制　　程：<input id='newProcName' name='newProcName'");
                html.println("readonly='readonly' placeholder='点击选择变更后的制程'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showBOMProcessDialogDialog('newProcCode,newProcName')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("用　　量：<input id='newAssNum' name='newAssNum' placeholder='请输入变更后的用量'/>　");
                html.println("</div>");
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("底　　数：<input id='newBaseNum' name='newBaseNum' placeholder='请输入变更后的底数'/>　");
                html.println("</div>");
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("损 耗 率 ： <input id='newLoseRate' name='newLoseRate' placeholder='请输入变更后的损耗率'/>　");
                html.println("</div>");
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("固定损耗：<input id='newFixedLoss' name='newFixedLoss' placeholder='请输入变更后的固定损耗'/>　");
                html.println("</div>");
                if ("224023".equals(getCorpNo())) {
                    html.println("<div style=\"margin-bottom:0.5rem;\">");
                    html.println("轴　　数：<input id='newAxleNum' name='newAxleNum' placeholder='请输入变更后的轴数'/>　");
                    html.println("</div>");
                }
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("备　　注：<input id='newRemark' name='newRemark' placeholder='请输入变更后的备注'/>　");
                html.println("</div>");
                html.println("<button onclick='BOMSubmit()'>确认</button>");
                html.println("</div>");
            });

            // 快速检索
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBOM.batchUpdateBOMPartList");
            new StringField(search, "材料查询", "SearchText_");
            new StringField(search, "成品查询", "Products_");
            CodeNameField procName = new CodeNameField(search, "制程查询", "newProcCode").setNameField("procName");
            procName.setPlaceholder("请点击获取制程").setReadonly(true);
            procName.setDialog("showBOMProcessDialogDialog");
            // "UnitStatus" filters lines by whether their unit matches the product's current unit:
            // "" all, "false" differing, "true" matching.
            new OptionField(search, "单位显示", "UnitStatus").put("", "全部").put("false", "不一致").put("true", "一致");
            new DoubleField(search, "载入笔数", "MaxRecord_").setRequired(true);
            search.current().setValue("MaxRecord_", 500);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            DataSet dataOut = new DataSet();
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // The search runs on an explicit submit or on paging; otherwise an empty grid is
            // shown.
            if (!(Utils.isEmpty(submit) && Utils.isEmpty(pageno))) {
                ServiceSign svr = PdmServices.TAppBOM.searchBOMHL1Lsit.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                dataOut = svr.dataOut();
            }

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("TFrmBOM.updateBOMPartList");
            form2.addHidden("procCode", "");
            form2.addHidden("assNum", "");
            form2.addHidden("baseNum", "");
            form2.addHidden("loseRate", "");
            form2.addHidden("fixedLoss", "");
            form2.addHidden("axleNum", "");
            form2.addHidden("remark", "");

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            AbstractField fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            fdSelect.createText((record, html) -> {
                String tbNo = record.getString("TBNo_");
                String it1 = record.getString("It_");
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s\"/>", tbNo, it1);
            });

            ItField it = new ItField(grid);
            TBNoField col1 = new TBNoField(grid, "单据编号", "TBNo_", "Status_");
            col1.setShortName("");
            col1.createUrl((record, url) -> {
                url.setSite("TFrmBOM.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            StringField col11 = new StringField(grid, "单序", "It_", 2);
            DateField col2 = new DateField(grid, "单据日期", "TBDate_");
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            StringField col4 = new StringField(grid, "适用产品", "Products_", 12);
            StringField col5 = new StringField(grid, "制程名称", "procName", 5);
            DoubleField col6 = new DoubleField(grid, "用量", "AssNum_", 2);
            DoubleField col7 = new DoubleField(grid, "底数", "BaseNum_", 2);
            DoubleField col8 = new DoubleField(grid, "损耗率", "LoseRate_", 3);
            DoubleField col9 = new DoubleField(grid, "固定损耗", "FixedLoss_", 3);
            DoubleField col10 = null;
            if ("224023".equals(getCorpNo())) {
                col10 = new DoubleField(grid, "轴数", "AxleNum_", 3);
            }
            // Shows the new unit above the old one, so differing units are easy to spot before
            // "更新单位" is used.
            AbstractField col12 = new StringField(grid, "单位", "Unit_", 4).createText((ds, html) -> {
                String oldUnit = String.format("<div>旧：%s</div>", ds.getString("OldUnit_"));
                String newUnit = String.format(
                        "<div  style='border-bottom: 1px solid #E1E2EB; margin-bottom: 5.25px; padding-bottom: 5.25px;'>新：%s</div>",
                        ds.getString("NewUnit_"));
                html.print(String.format("%s%s", newUnit, oldUnit));
            });
            OperaField opera = new OperaField(grid);
            opera.setWidth(3);
            opera.setField("opera2");
            opera.setValue("备注");
            opera.setName("备注");
            opera.setShortName("");
            opera.createUrl((record, url) -> url
                    .setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

            // 备注
            new StringField(grid.getLine(1), "", "blank");
            new StringField(grid.getLine(1), "备注", "Remark_", 2);
            // The remark cell spans the master columns after the blank cell, so it fills the row
            // under its record.
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            if (getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, it, col3);
                grid.addLine().addItem(col1, col11).setTable(true);
                grid.addLine().addItem(col4, col12).setTable(true);
                grid.addLine().addItem(col2, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                if ("224023".equals(getCorpNo())) {
                    grid.addLine().addItem(col10).setTable(true);
                }

            } else {
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("批次更新BOM材料清单");
            section1.addLine("输入需要修改的材料料号，查询出所有材料清单使用了该材料的BOM表");
            section1.addLine("选择需要修改的BOM表，点击批次更新，填入需要修改的字段，不需要修改不填");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }


    /**
     * 批次修改材料清单
     *
     * @return 跳转回批次修改页面
     */
    public IPage updateBOMPartList() {
        // Sends the new field values in the data set head and one row per chosen line to
        // modifyBOMHL1List. Per the page's help text, fields left empty are meant to stay
        // unchanged, and the service decides how empty values are treated. The user returns to the
        // search with submit=true.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.batchUpdateBOMPartList")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先选择需要批次修改的BOM表！");
                return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPartList")
                        .put("submit", "true");
            }

            String procCode = getRequest().getParameter("procCode");
            String assNum = getRequest().getParameter("assNum");
            String baseNum = getRequest().getParameter("baseNum");
            String loseRate = getRequest().getParameter("loseRate");
            String fixedLoss = getRequest().getParameter("fixedLoss");
            String axleNum = getRequest().getParameter("axleNum");
            String remark = getRequest().getParameter("remark");
            DataSet dataSet = new DataSet();
            dataSet.head().setValue("ProcCode_", procCode);
            dataSet.head().setValue("AssNum_", assNum);
            dataSet.head().setValue("BaseNum_", baseNum);
            dataSet.head().setValue("LoseRate_", loseRate);
            dataSet.head().setValue("FixedLoss_", fixedLoss);
            dataSet.head().setValue("AxleNum_", axleNum);
            dataSet.head().setValue("Remark_", remark);
            for (String item : items) {
                // The value "tbNo`It_" is split into bill and line, for example "OM0001`3" into
                // "OM0001" and "3".
                String[] arr = item.split("`");
                dataSet.append();
                dataSet.setValue("TBNo_", arr[0]);
                dataSet.setValue("It_", arr[1]);
            }
            var svr = PdmServices.TAppBOM.modifyBOMHL1List.callLocal(this, dataSet);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "批次修改材料清单成功!");
            }
        }
        return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPartList").put("submit", "true");
    }

    /**
     * 删除BOM清单
     *
     * @return 跳转回批次修改页面
     */
    public IPage deleteBOMPartList() {
        // Deletes the chosen material lines, one row per "tbNo`It_", through DeleteBOMPartList in
        // a single call, then returns to the search with submit=true.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.batchUpdateBOMPartList")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先选择需要批次删除的BOM表！");
                return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPartList")
                        .put("submit", "true");
            }
            var dataSet = new DataSet();
            for (String item : items) {
                String[] arr = item.split("`");
                dataSet.append().setValue("TBNo_", arr[0]).setValue("It_", arr[1]);
            }
            var svr1 = PdmServices.TAppBOM.DeleteBOMPartList.callLocal(this, dataSet);
            if (svr1.isFail())
                buff.setValue("msg", svr1.message());
            else
                buff.setValue("msg", "删除成功！");
        }
        return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPartList").put("submit", "true");
    }

    /**
     * Queues an Excel export of one bill's product data through DownloadBOMH_B. A missing tbNo
     * throws before anything is queued.
     */
    public IPage exportDetail() throws WorkingException {
        String tbNo = getRequest().getParameter("tbNo");
        if (Utils.isEmpty(tbNo)) {
            throw new RuntimeException("tbNo is null");
        }
        return new ExportExcelQueue(this, PdmServices.TAppBOM.DownloadBOMH_B)
                .headIn("TBNo_", tbNo)
                .export("TFrmBOM.modify", "TFrmBOM.exportDetail");
    }

    /**
     * 批量生成BOM表
     *
     * @return 商品选择页面
     */
    public IPage multipleBOM() throws WorkingException, TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmBOM.multipleBOM");
        UICustomPage jspPage = (UICustomPage) gather.execute();
        jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modify-3.js");
        jspPage.addScriptCode(html -> {
            html.println("initNextStep();");
        });

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.multipleBOM")) {
            String bomNo = jspPage.getValue(buff, "bomNo");
            if (Utils.isEmpty(bomNo)) {
                throw new WorkingException("BOM 单号不允许为空");
            }

            // 清除已选商品
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            shop.delete(TBType.OM);
        }
        return jspPage;
    }

    /**
     * Creates one new BOM per distinct chosen product from the bill in the "TFrmBOM.multipleBOM"
     * buffer, through the multipleBOM service. The returned data set is stored as JSON under
     * "tbNoList" for the difference pages. The answer is a JSON map with ok, msg and, on success,
     * the next URL.
     */
    public IPage nextStep() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.multipleBOM")) {
            JsonPage jsonPage = new JsonPage(this);
            String bomNo = buff.getString("bomNo");
            Map<String, Object> rm = new HashMap<>();
            rm.put("ok", false);

            String[] products = getRequest().getParameterValues("products");
            if (products == null || products.length == 0) {
                rm.put("msg", "商品不允许为空！");
                return jsonPage.setData(rm);
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", bomNo);
            // Duplicate product codes in the request are added only once. For example, ["P1",
            // "P2", "P1"] gives two rows.
            for (String product : products) {
                if (!dataIn.locate("PartCode_", product)) {
                    dataIn.append().setValue("PartCode_", product);
                }
            }
            ServiceSign svr = PdmServices.TAppBOM.multipleBOM.callLocal(this, dataIn);
            if (svr.isFail()) {
                rm.put("msg", svr.message());
            } else {
                rm.put("url", "TFrmBOM.getDownloadBOMHL1");
                rm.put("ok", true);
                rm.put("msg", "批量生成BOM成功！");
            }
            // tbNoList is written after both outcomes, using whatever the service returned.
            buff.setValue("tbNoList", svr.dataOut().json());
            return jsonPage.setData(rm);
        }
    }

    /**
     * 材料清单
     *
     * @return 材料清单页面
     */
    public IPage getDownloadBOMHL1() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        header.setPageTitle("材料清单");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.multipleBOM")) {
            String tbNo = jspPage.getValue(buff, "bomNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("单号不允许为空！");
                return jspPage;
            }

            // 调用服务接口获取材料清单详情
            ServiceSign svr = PdmServices.TAppBOM.DownloadBOMH_L1.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            DescSpecField Col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            Col1.setShortName("");
            StringField Col6 = new StringField(grid, "单位", "Unit_", 2);
            new StringField(grid, "制程代码", "ProcCode_", 4);
            StringField Col2 = new StringField(grid, "制程名称", "ProcName_", 4);
            DoubleField Col3 = new DoubleField(grid, "用量", "AssNum_", 4);
            Col3.getEditor().setOnUpdate("onGridEdit()");
            DoubleField Col4 = new DoubleField(grid, "底数", "BaseNum_", 4);
            Col4.getEditor().setOnUpdate("onGridEdit()");
            DoubleField Col5 = new DoubleField(grid, "损耗率", "LoseRate_", 4);
            Col5.getEditor().setOnUpdate("onGridEdit()");
            DoubleField Col7 = new DoubleField(grid, "固定损耗", "FixedLoss_", 4);
            Col7.getEditor().setOnUpdate("onGridEdit()");
            DoubleField Col8 = null;
            if ("224023".equals(getCorpNo())) {
                Col8 = new DoubleField(grid, "轴数", "AxleNum_");
                Col8.getEditor().setOnUpdate("onGridEdit()");
            }
            // 操作按钮
            OperaField opera = new OperaField(grid);
            opera.setValue("差异");
            opera.setShortName("");
            opera.createUrl((record, url) -> {
                url.setSite("TFrmBOM.batchDownloadBOMHL1");
                url.putParam("it", record.getString("It_"));
            });
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, Col1, opera);
                grid.addLine().addItem(Col6, Col2).setTable(true);
                grid.addLine().addItem(Col3, Col4).setTable(true);
                grid.addLine().addItem(Col5, Col7).setTable(true);
                if ("224023".equals(getCorpNo())) {
                    grid.addLine().addItem(Col8).setTable(true);
                }
            }
            //底部功能条
            UIToolbar toolbar = jspPage.getToolBar(this);
            // 页面使用说明
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("材料清单");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                //clear msg
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Lists, for one material line number, that line in every bill stored in "tbNoList", so the
     * values can be compared and edited together. Usage, base, loss, axle count and remark are
     * editable and saved by batchSaveData. Each row's "替换" link starts replacing that material in
     * its own bill.
     */
    public IPage batchDownloadBOMHL1() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        header.addLeftMenu("TFrmBOM.getDownloadBOMHL1", "材料清单");
        header.setPageTitle("差异材料清单");
        //底部功能条
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 页面使用说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("差异材料清单");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", "javascript:updateData('TFrmBOM.batchSaveData')");

        jspPage.addScriptFile("js/modifyDocument-7.js");
        jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modify-3.js");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.multipleBOM")) {
            String oldIt = jspPage.getValue(buff, "it");
            if ("".equals(oldIt)) {
                jspPage.setMessage("商品编号不允许为空！");
                return jspPage;
            }
            DataSet tbNoList = new DataSet();
            // The stored list becomes the service input, and the chosen line number is added to
            // its head.
            tbNoList.setJson(buff.getString("tbNoList"));
            tbNoList.head().setValue("It_", oldIt);

            ServiceSign svr = PdmServices.TAppBOM.batchDownloadBOMH_L1.callLocal(this, tbNoList);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // Shows the finished product of each bill from PartCode1_ with its own description and
            // spec fields, so rows from different bills can be told apart.
            DescSpecField col7 = new DescSpecField(grid, "成品品名规格", "PartCode1_");
            col7.setShortName("");
            col7.setDescField("Desc1_");
            col7.setSpecField("Spec1_");
            TBLinkField col9 = new TBLinkField(grid, "单号", "TBNo_");
            col9.setWidth(0);

            StringField it = new StringField(grid, "次序", "It_", 3);
            it.setAlign("center");
            it.setShortName("");
            DescSpecField Col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            Col1.setShortName("");
            StringField Col6 = new StringField(grid, "单位", "Unit_", 2);
            StringField Col2 = new StringField(grid, "制程名称", "ProcName_", 4);
            DoubleField Col3 = new DoubleField(grid, "用量", "AssNum_", 3);
            Col3.setReadonly(false);
            DoubleField Col4 = new DoubleField(grid, "底数", "BaseNum_", 3);
            Col4.setReadonly(false);
            DoubleField Col5 = new DoubleField(grid, "损耗率", "LoseRate_", 3);
            Col5.setReadonly(false);
            DoubleField Col9 = new DoubleField(grid, "固定损耗", "FixedLoss_", 3);
            Col9.setReadonly(false);
            DoubleField Col10 = null;
            if ("224023".equals(getCorpNo())) {
                Col10 = new DoubleField(grid, "轴数", "AxleNum_", 3);
                Col10.setReadonly(false);
            }

            StringField col8 = new StringField(grid, "备注", "Remark_", 8);
            col8.setReadonly(false);
            // 操作按钮
            OperaField opera = new OperaField(grid);
            opera.setValue("替换");
            opera.setShortName("");
            opera.createUrl((record, url) -> {
                url.setSite("TFrmBOM.selectStuff");
                url.putParam("replacetbNo", record.getString("TBNo_"));
                url.putParam("replacePart", record.getString("PartCode_"));
            });
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, Col1, opera);
                grid.addLine().addItem(Col6, Col2).setTable(true);
                grid.addLine().addItem(Col3, Col4).setTable(true);
                grid.addLine().addItem(Col5, Col9).setTable(true);
                if ("224023".equals(getCorpNo())) {
                    grid.addLine().addItem(Col10).setTable(true);
                }
            }

            UISheetHelp section2 = new UISheetHelp(toolbar);
            section2.addLine("差异材料清单");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                //clear msg
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Opens product selection for a replacement on the difference page. Reading "replacePart" and
     * "replacetbNo" through the "TFrmBOM.multipleBOM" buffer keeps them for replaceStuff, which
     * the page script's initReplaceStuff calls.
     */
    public IPage selectStuff() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmBOM.selectStuff");
        UICustomPage jspPage = (UICustomPage) gather.execute();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.multipleBOM")) {
            jspPage.getValue(buff, "replacePart");
            jspPage.getValue(buff, "replacetbNo");
        }

        jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modify-3.js");
        jspPage.addScriptCode(html -> {
            html.println("initReplaceStuff();");
        });
        return jspPage;
    }

    /**
     * Replaces a material in one derived bill with the product posted as "products". It reuses
     * replacePartCode with the "TFrmBOM.multipleBOM" buffer, so the old code comes from
     * "replacePart" and the bill from "replacetbNo". The answer is JSON with ok, msg and, on
     * success, the URL of the difference page.
     */
    public IPage replaceStuff() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.multipleBOM")) {
            String partCode = getRequest().getParameter("products");
            Map<String, Object> rm = new HashMap<>();
            rm.put("ok", false);

            JspPageDialog jspDialog = new JspPageDialog(this);
            ShoppingHandle sh = new ShoppingHandle();
            List<ShopRecord> items = new ArrayList<>();
            items.add(new ShopRecord(partCode, 0.0, false));
            replacePartCode(jspDialog, sh, items, buff.getString("replacetbNo"), buff);

            if (sh.isResult()) {
                rm.put("url", "TFrmBOM.batchDownloadBOMHL1");
                rm.put("ok", sh.isResult());
            }
            rm.put("msg", sh.getMsg());
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Saves the head fields posted as JSON from the material-list page. The stored product data is
     * downloaded, the posted head values are copied over its head, and the whole set is sent back
     * through ModifyBOMH_B.
     */
    public IPage saveData() {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            String tbNo = buff.getString("tbNo");
            var svr1 = PdmServices.TAppBOM.DownloadBOMH_B.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                return new JsonPage(this).setData(rm);
            }
            DataSet dataOut = svr1.dataOut();
            dataOut.head().copyValues(dataSet.head());
            // UpdatePartLevel_ is set from whether the posted head has any value for it, so a
            // missing key saves false.
            dataOut.head().setValue("UpdatePartLevel_", dataSet.head().hasValue("UpdatePartLevel_"));
            var svr2 = PdmServices.TAppBOM.ModifyBOMH_B.callLocal(this, dataOut);
            if (svr2.isFail())
                rm.setMessage(svr2.message());
            else {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            }
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Saves edits from the difference page, where rows may belong to different bills. Only bill,
     * line and the editable number and remark columns are copied into one data set for
     * batchModifyBOMH_L1.
     */
    public IPage batchSaveData() {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        DataSet headIn = new DataSet();
        while (dataSet.fetch()) {
            headIn.append().copyRecord(dataSet.current(),
                    "TBNo_", "It_", "AssNum_", "BaseNum_", "LoseRate_", "FixedLoss_", "AxleNum_", "Remark_");
        }

        var svr = PdmServices.TAppBOM.batchModifyBOMH_L1.callLocal(this, headIn);
        if (svr.isFail())
            rm.setMessage(svr.message());
        else {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        }
        return new JsonPage(this).setData(rm);
    }

    /**
     * Streams the bill's BOM report as PDF straight to the response. If the report service fails,
     * a PDF holding the error message is written instead. Null is returned because the response is
     * already written.
     */
    public IPage exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, PdmServices.TAppRptBomDetail.GetBOMReportDetail.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBOMReport export = new TranBOMReport(this, getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        return null;
    }

    /**
     * Queues an Excel export of the list search; the service and key come from the parameters the
     * list page put on the link.
     */
    public IPage batchExportBom() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TFrmBOM", "TFrmBOM.batchExportBom");
    }



    /**
     * Plugin hooks for the BOM import. The first plugin returning a page replaces the built-in
     * import page. Every plugin may add template columns before the flags are checked.
     */
    public interface TFrmBOM_batchImportBomImpl extends PluginsImpl {
        IPage batchImportBom_getPage(TFrmBOM sender);
        void batchImportBom_addCol(ImportExcel imp);
    }

    /**
     * Upload page for creating whole BOMs from Excel. It works like importExcel, but with its own
     * template and no bill number: each file goes to batchImportBom, and the new bill numbers are
     * listed as links. Errors, including a failed import, are shown as text in the form.
     */
    public IPage batchImportBom() throws IllegalArgumentException, SecurityException {
        List<TFrmBOM_batchImportBomImpl> plugins = PluginsFactory.getPluginsList(this, TFrmBOM_batchImportBomImpl.class);
        if (!plugins.isEmpty()) {
            for (TFrmBOM_batchImportBomImpl plugin : plugins) {
                IPage page = plugin.batchImportBom_getPage(this);
                if (page != null)
                    return page;
            }
        }

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        header.setPageTitle("导入BOM表");
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("下载excel模板填写BOM表数据后导入");
        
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
        
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });
        
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmBOM.batchImportBom");
            imp.init();
            // Plugin columns are added after init and before the template is exported, so the
            // template and the import both include them.
            plugins.forEach(item -> item.batchImportBom_addCol(imp));
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                if (dataSet.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        bomExcelAppend(data, form);
                    }
                }
            } 
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Lists self-made or outsourced products with no BOM, filtered by text, category, order number
     * and pending-shipment quantity. The search runs on every visit with the current conditions,
     * up to "MaxRecord_" rows. The export link carries the service and key so export() can rerun
     * it.
     */
    public IPage searchNoBOM() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        header.setPageTitle("无BOM产品查询");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("无BOM产品查询，查询自制件和委外件并且没有BOM的记录");
        section1.addLine("订单编号查询只对销售订单和生产订单编号有效");

        // The buffer is closed in finally instead of try-with-resources, so it is closed on every
        // return path.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.searchNoBOM");
        try {
            jspPage.addScriptCode(html -> html.println("trPosition();"));
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBOM.searchNoBOM");
            
            StringField fdSearchText = new StringField(search, "商品搜索", "SearchText_");
            fdSearchText.setAutofocus(true);
            new StringField(search, "品名搜索", "Desc_");
            new StringField(search, "规格搜索", "Spec_");
            StringField fdPartClass = new StringField(search, "商品类别", "partClass");
            fdPartClass.setPlaceholder("请点击选择大类"); 
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            new StringField(search, "订单编号", "TBNo_");
            new BooleanField(search, "待出货量不等于0", "CheckOrdNum");
            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();

            // 查询条件传递给服务
            String[] partClass = fdPartClass.getString().split("->");
            LocalService svr = new LocalService(this, PdmServices.TAppBOM.searchNoBOM.id());
            DataRow head = svr.dataIn().head();
            head.copyValues(search.current());
            if (partClass.length > 0) {
                head.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                head.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                head.setValue("Class3_", partClass[2]);
            }
            if (svr.exec()) {
                DataSet dataOut = svr.dataOut();

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                AbstractField col2 = new StringField(grid, "商品类别", "Class1_", 6);
                // Shows the category as "A-B-C", leaving out empty lower levels. For example,
                // Class1_ "A", Class2_ "B" and Class3_ "" give "A-B".
                col2.createText((record, html) -> {
                    String partClass1 = record.getString("Class1_");
                    if (!"".equals(record.getString("Class2_")))
                        partClass1 += "-" + record.getString("Class2_");
                    if (!"".equals(record.getString("Class3_")))
                        partClass1 += "-" + record.getString("Class3_");
                    html.print(partClass1);
                });
                StringField col3 = new StringField(grid, "商品编号", "PartCode_", 6);
                DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
                col4.setShortName("");
                StringField col5 = new StringField(grid, "单位", "Unit_", 3);
                StringField col6 = new StringField(grid, "生产部门", "DeptName_", 4);
                DoubleField col7 = new DoubleField(grid, "待出货量", "OrdNum_");

                // 导出到excel功能
                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                UrlRecord url = section2.addUrl();
                url.setName("导出到Excel");
                url.setSite("TFrmBOM.export");
                url.putParam("service", svr.service());
                url.putParam("exportKey", svr.getExportKey());

                // 手机的定制显示
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col4);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7).setTable(true);
                }
            } else {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            buff.close();
        }
        return jspPage;
    }
    
    //根据未完成的销售订单，查询自制件和委外件中没有BOM的数据
    public IPage searchNoBOMByNotFinishOD() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        header.setPageTitle("无BOM产品查询");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("无BOM产品查询，查询未完成销售订单中是自制件和委外件的并且没有BOM的记录");        
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.searchNoBOMByNotFinishOD");
        try {
            jspPage.addScriptCode(html -> html.println("trPosition();"));
            // 条件栏
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBOM.searchNoBOMByNotFinishOD");
            StringField fdSearchText = new StringField(search, "商品搜索", "SearchText_");
            fdSearchText.setAutofocus(true);
            new StringField(search, "品名搜索", "Desc_");
            new StringField(search, "规格搜索", "Spec_");
            StringField fdPartClass = new StringField(search, "商品类别", "partClass");
            fdPartClass.setPlaceholder("请点击选择大类"); 
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            
            // 查询条件传递给服务
            String[] partClass = fdPartClass.getString().split("->");
            LocalService svr = new LocalService(this, PdmServices.TAppBOM.searchNoBOMByNotFinishOD.id());
            DataRow head = svr.dataIn().head();
            head.copyValues(search.current());
            if (partClass.length > 0) {
                head.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                head.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                head.setValue("Class3_", partClass[2]);
            }
            if (svr.exec()) {
                DataSet dataOut = svr.dataOut();

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                AbstractField col2 = new StringField(grid, "商品类别", "Class1_", 6);
                col2.createText((record, html) -> {
                    String partClass1 = record.getString("Class1_");
                    if (!"".equals(record.getString("Class2_")))
                        partClass1 += "-" + record.getString("Class2_");
                    if (!"".equals(record.getString("Class3_")))
                        partClass1 += "-" + record.getString("Class3_");
                    html.print(partClass1);
                });
                StringField col3 = new StringField(grid, "商品编号", "PartCode_", 6);
                DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
                col4.setShortName("");
                StringField col5 = new StringField(grid, "单位", "Unit_", 3);
                StringField col6 = new StringField(grid, "生产部门", "DeptName_", 4);

                // 导出到excel功能
                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                UrlRecord url = section2.addUrl();
                url.setName("导出到Excel");
                url.setSite("TFrmBOM.export");
                url.putParam("service", svr.service());
                url.putParam("exportKey", svr.getExportKey());

                // 手机的定制显示
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col4);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                }
            } else {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            buff.close();
        }
        return jspPage;
    }

    /**
     * Queues an Excel export of a no-BOM search, using the service and key on the link.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TFrmBOM.searchNoBOM", "TFrmBOM.searchNoBOM");
    }

    /**
     * Queues an Excel export of material lines using DownloadBOMH_L1 as the download service, with
     * the list search's service and key from the link.
     */
    public IPage batchExportBomDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                .setDownloadService(PdmServices.TAppBOM.DownloadBOMH_L1)
                .export("TFrmBOM.searchNoBOM", "TFrmBOM.batchExportBomDetail");
    }

    /**
     * Imports one uploaded file through batchImportBom and reports the created bills as links to
     * their modify pages. A failure throws RuntimeException, which batchImportBom's catch shows as
     * text.
     */
    private void bomExcelAppend(DataSet data, UIForm form) {
        ServiceSign svr = PdmServices.TAppBOM.batchImportBom.callLocal(this, data);
        if (svr.isFail())
            throw new RuntimeException(svr.message());

        StringBuilder str = new StringBuilder();
        String strTbNos = svr.dataOut().head().getString("TBNos");
        String tmp = "";
        if (!Utils.isEmpty(strTbNos)) {
            // The returned numbers are comma-separated; each becomes a link followed by "，", and
            // the last separator is cut off. For example, "A1,B2" gives links to A1 and B2
            // separated by one "，".
            String[] tbNos = strTbNos.split(",");
            for (String tbNo : tbNos) {
                str.append(String.format("<a href='TFrmBOM.modify?tbNo=%s'>%s</a>", tbNo, tbNo)).append("，");
            }
            tmp = str.toString().substring(0, str.toString().length() - 1);
        }
        new UIText(form).setText(String.format("<p>BOM导入完成，单号：<br/>%s</p>", tmp));
    }

    /**
     * Search page for adding one material or one process to many bills at once. Bills are found by
     * category or product within a date range. The two hidden dialogs collect the values, and
     * their submit functions fill the hidden fields of form2 and post to batchAppend or
     * batchAppendProc.
     */
    public IPage batchAppendBOMPartList() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        header.setPageTitle("批次增加材料");

        UIFooter footer = jspPage.getFooter();
        // 全选按钮
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("增加材料", "javascript:BOMPartList(true);");
        footer.addButton("增加制程", "javascript:BOMProcList();");

        // 缓存查询条件与提示信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.batchAppendBOMPartList")) {
            jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modifyBOMHL1_body.js");
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });
            // 批次增加材料弹窗
            jspPage.appendContent(html -> {
                html.println("<div id='BOMPartList' style='display: none;'>");
                html.println("<div>");
                html.println("<input type='hidden' id='newPartCode' name='newPartCode'/>");
                html.println("料　　号：<input id='newPartCodeName' name='newPartCodeName'");
                html.println("readonly='readonly' placeholder='点击选择料号'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showProductDialog('newPartCode,newPartCodeName')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("<input type='hidden' id='newProcCode' name='newProcCode'/>");
                html.println("制　　程：<input id='procName' name='procName'");
                html.println("readonly='readonly' placeholder='点击选择制程'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showBOMProcessDialogDialog('newProcCode,procName')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("用　　量：<input id='newAssNum' name='newAssNum' placeholder='请输入用量'/>　");
                html.println("</div>");
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("底　　数：<input id='newBaseNum' name='newBaseNum' placeholder='请输入底数'/>　");
                html.println("</div>");
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("损 耗 率 ： <input id='newLoseRate' name='newLoseRate' placeholder='请输入损耗率'/>　");
                html.println("</div>");
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("固定损耗：<input id='newFixedLoss' name='newFixedLoss' placeholder='请输入固定损耗'/>　");
                html.println("</div>");
                if ("224023".equals(getCorpNo())) {
                    html.println("<div style=\"margin-bottom:0.5rem;\">");
                    html.println("轴　　数：<input id='newAxleNum' name='newAxleNum' placeholder='请输入轴数'/>　");
                    html.println("</div>");
                }

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("备　　注：<input id='newRemark' name='newRemark' placeholder='请输入备注'/>　");
                html.println("</div>");
                html.println("<button onclick='BOMSubmit(true)'>确认</button>");
                html.println("</div>");
            });
            // 批次增加制程弹窗
            jspPage.appendContent(html -> {
                html.println("<div id='BOMProcList' style='display: none;'>");

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("<input type='hidden' id='newProcCode1' name='newProcCode1'/>");
                html.println("制　　程：<input id='procName1' name='procName1'");
                html.println("readonly='readonly' placeholder='点击选择制程'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showBOMProcessDialogDialog('newProcCode1,procName1')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("加工单价：<input id='newProcUP' name='newProcUP' placeholder='不填默认取制程基本资料表单价'/>　");
                html.println("</div>");
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("制费单价：<input id='newMakeUP' name='newMakeUP' placeholder='不填默认取制程基本资料表单价'/>　");
                html.println("</div>");
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("备　　注：<input id='newRemark1' name='newRemark1' placeholder='不填默认取制程基本资料表备注'/>　");
                html.println("</div>");
                html.println("<button onclick='BOMProcSubmit()'>确认</button>");
                html.println("</div>");
            });

            // 搜索表单内容
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBOM.batchAppendBOMPartList");
            // 商品类别
            StringField fdPartClass = new StringField(search, "商品类别", "PartClass_");
            fdPartClass.setPlaceholder("请点击选择大类");
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            // 成品查询
            StringField products = new StringField(search, "成品查询", "Products_");

            // 日期查询
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());
            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To_");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().getDate());
            // 查询按钮
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            DataSet dataOut = new DataSet();
            if (!Utils.isEmpty(getRequest().getParameter("submit"))
                    || !Utils.isEmpty(getRequest().getParameter("pageno"))) {
                // 查询条件不能全部为空
                if ("".equals(fdPartClass.getString()) && "".equals(products.getString())) {
                    jspPage.setMessage("查询条件不能全部为空！");
                    return jspPage;
                }
                ServiceSign svr = PdmServices.TAppBOM.searchAppendBOMB.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                dataOut = svr.dataOut();
            }
            // form2隐藏
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.addHidden("partCode", "");
            form2.addHidden("procCode", "");
            form2.addHidden("assNum", "");
            form2.addHidden("baseNum", "");
            form2.addHidden("loseRate", "");
            form2.addHidden("fixedLoss", "");
            form2.addHidden("axleNum", "");
            form2.addHidden("remark", "");
            form2.addHidden("procUP", "");
            form2.addHidden("makeUP", "");

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            //选择列
            AbstractField fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            fdSelect.createText((record, html) -> {
                String tbNo = record.getString("TBNo_");
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>", tbNo);
            });

            ItField it = new ItField(grid);
            TBNoField col1 = new TBNoField(grid, "单据编号", "TBNo_", "Status_");
            col1.setShortName("");
            col1.createUrl((record, url) -> {
                url.setSite("TFrmBOM.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            DateField col2 = new DateField(grid, "单据日期", "TBDate_");
            StringField col4 = new StringField(grid, "适用产品", "Products_", 12);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, it, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
            }
            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("批次增加BOM材料清单，查询需要增加材料的成品");
            section1.addLine("选择需要增加材料的BOM表，批次增加");
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 批次增加选择的材料
    public IPage batchAppend() {
        // Adds the material given by "partCode" to each checked bill through batchAppendBOMPart.
        // The values go in the head and one row per bill number. A missing selection or part code
        // returns at once with a message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.batchAppendBOMPartList")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先选择需要增加材料的BOM表！");
                return new RedirectPage(this, "TFrmBOM.batchAppendBOMPartList").put("submit", "true");
            }

            String partCode = getRequest().getParameter("partCode");
            if (Utils.isEmpty(partCode)) {
                buff.setValue("msg", "料号不能为空！");
                return new RedirectPage(this, "TFrmBOM.batchAppendBOMPartList").put("submit", "true");
            }
            String procCode = getRequest().getParameter("procCode");
            String assNum = getRequest().getParameter("assNum");
            String baseNum = getRequest().getParameter("baseNum");
            String loseRate = getRequest().getParameter("loseRate");
            String fixedLoss = getRequest().getParameter("fixedLoss");
            String axleNum = getRequest().getParameter("axleNum");
            String remark = getRequest().getParameter("remark");

            DataSet dataSet = new DataSet();
            dataSet.head().setValue("PartCode_", partCode);
            dataSet.head().setValue("ProcCode_", procCode);
            dataSet.head().setValue("AssNum_", assNum);
            dataSet.head().setValue("BaseNum_", baseNum);
            dataSet.head().setValue("LoseRate_", loseRate);
            dataSet.head().setValue("FixedLoss_", fixedLoss);
            dataSet.head().setValue("AxleNum_", axleNum);
            dataSet.head().setValue("Remark_", remark);
            for (String item : items) {
                dataSet.append();
                dataSet.setValue("TBNo_", item);
            }
            ServiceSign svr = PdmServices.TAppBOM.batchAppendBOMPart.callLocal(this, dataSet);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "增加材料成功");
            }
            return new RedirectPage(this, "TFrmBOM.batchAppendBOMPartList").put("submit", "true");
        }
    }

    // 批次增加选择的制程
    public IPage batchAppendProc() {
        // Adds the process given by "procCode" to each checked bill through batchAppendBOMProc.
        // Per the dialog's hints, empty prices and remark are meant to be taken from the process
        // master data.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.batchAppendBOMPartList")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先选择需要增加材料的BOM表！");
                return new RedirectPage(this, "TFrmBOM.batchAppendBOMPartList").put("submit", "true");
            }
            String procCode = getRequest().getParameter("procCode");
            if (Utils.isEmpty(procCode)) {
                buff.setValue("msg", "制程不能为空！");
                return new RedirectPage(this, "TFrmBOM.batchAppendBOMPartList").put("submit", "true");
            }
            String procUP = getRequest().getParameter("procUP");
            String makeUP = getRequest().getParameter("makeUP");
            String remark = getRequest().getParameter("remark");

            DataSet dataSet = new DataSet();
            dataSet.head().setValue("ProcCode_", procCode);
            dataSet.head().setValue("ProcUP_", procUP);
            dataSet.head().setValue("MakeUP_", makeUP);
            dataSet.head().setValue("Remark_", remark);

            for (String item : items) {
                dataSet.append();
                dataSet.setValue("TBNo_", item);
            }
            ServiceSign svr = PdmServices.TAppBOM.batchAppendBOMProc.callLocal(this, dataSet);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "增加制程成功");
            }
            return new RedirectPage(this, "TFrmBOM.batchAppendBOMPartList").put("submit", "true");
        }
    }

    // 材料用量计算设置（定制）
    public IPage materialCal() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        header.setPageTitle("材料用量计算维护（定制）");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "TFrmBOM.appendFormula");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.materialCal")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBOM.materialCal");
            // 制造工艺代码
            new StringField(search, "制造工艺代码", "code_");
            // 制造工艺名称
            new StringField(search, "制造工艺名称", "name_");
            // 类型
            OptionField optionField = new OptionField(search, "制造工艺类型", "type_");
            optionField.put("", "全部");
            optionField.copyValues(MaterialCalculate.ProductTypeEnum.values());
            // 查询按钮
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            ServiceSign svr = PdmServices.TAppBOM.searchMaterialCal.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, "制造工艺代码", "code_", 4);
            StringField col2 = new StringField(grid, "制造工艺名称", "name_", 4);
            RadioField col3 = new RadioField(grid, "制造工艺类型", "type_", 4);
            col3.add(MaterialCalculate.ProductTypeEnum.values());
            StringField col4 = new StringField(grid, "材料用量计算公式", "formula_", 6);
            UserField col5 = new UserField(grid, "建档人员", "create_user_", "create_name_");
            StringField col6 = new StringField(grid, "建档日期", "create_date_", 6);

            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.createUrl((record, url) -> {
                url.setSite("TFrmBOM.modifyFormula");
                url.putParam("UID_", record.getString("UID_"));
            });
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }


    // 材料用量计算公式增加
    public IPage appendFormula() {
        // Form for adding a usage formula. An empty code is generated by the service, name, type
        // and formula are required, and the help text gives L, W and H as the length, width and
        // height variables. After a successful save the form is cleared for the next entry.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        header.addLeftMenu("TFrmBOM.materialCal", "材料用量计算维护（定制）");
        header.setPageTitle("新增材料用量计算公式");
        UIFormVertical form = new UIFormVertical(jspPage.getContent());
        form.setAction("TFrmBOM.appendFormula");
        form.setId("append");
        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("制造工艺代码是唯一的，请勿填写重复的代码。");
        section.addLine("制造工艺名称 + 工艺类型是唯一的，请勿填写重复的类型名称。");
        section.addLine("计算公式规则：L代表长，W代表宽，H代表高。");
        section.addLine("例如：(长 + 宽) x 2 ÷ 1.2 => (L + W) * 2 / 1.2 ");

        StringField pdField = new StringField(form, "制造工艺代码", "code_");
        pdField.setPlaceholder("若为空，系统将自动生成");

        AbstractField nameField = new StringField(form, "制造工艺名称", "name_")
                .setPlaceholder("制程名称不允许为空");
        nameField.setRequired(true);

        OptionField typeField = new OptionField(form, "制造工艺类型", "type_");
        typeField.setRequired(true);
        typeField.copyValues(MaterialCalculate.ProductTypeEnum.values());

        StringField fmField = new StringField(form, "计算公式", "formula_");
        fmField.setRequired(true);
        fmField.setPlaceholder("计算公式不允许为空");

        form.readAll();
        String submit = this.getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            ServiceSign svr = PdmServices.TAppBOM.appendFormula.callLocal(this, form.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            final DataSet dataOut = svr.dataOut();
            jspPage.setMessage(String.format("计算公式【%s】添加成功！", dataOut.getString("code_")));
            form.current().clear();
        }

        return jspPage;
    }

    /*-------------------------------------修改公式------------------------------------------------------*/

    public IPage modifyFormula() throws ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader forms = jspPage.getHeader();
        forms.addLeftMenu("TFrmBOM", "产品BOM表");
        forms.addLeftMenu("TFrmBOM.materialCal", "材料用量计算维护（定制）");
        forms.setPageTitle("修改材料用量计算公式");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("制造工艺代码是唯一的，请勿填写重复的代码，若不填则系统自动生成");
        section.addLine("制造工艺名称 + 工艺类型是唯一的，请勿填写重复的类型名称。");
        section.addLine("计算公式规则：L代表长，W代表宽，H代表高。");
        section.addLine("例如：(长 + 宽) x 2 ÷ 1.2 => (L + W) * 2 / 1.2 ");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modifyFormula")) {
            // This second buffer is only used to leave a message for the formula list; the inner
            // finally closes it on every path.
            MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.materialCal");
            try {
                String uid = jspPage.getValue(buff, "UID_");
                if (Utils.isEmpty(uid)) {
                    buff1.setValue("msg", "缓存失效，请刷新页面！");
                    return new RedirectPage(this, "TFrmBOM.materialCal");
                }
                ServiceSign callLocal = PdmServices.TAppBOM.searchMaterialCal.callLocal(this, DataRow.of("UID_", uid));
                // getDataOutElseThrow throws when the lookup fails.
                final DataSet dataOut = callLocal.getDataOutElseThrow();
                UIFormVertical form = new UIFormVertical(jspPage.getContent());
                form.setAction("TFrmBOM.modifyFormula");
                form.setId("modify");
                form.current().copyValues(dataOut.current());
                UIFooter footer = jspPage.getFooter();
                footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));
                UISheetUrl section1 = new UISheetUrl(toolbar);
                UrlRecord url1 = section1.addUrl();
                url1.setName("删除计算公式");
                url1.setSite("TFrmBOM.deleteFormula");

                StringField pdField = new StringField(form, "制造工艺代码", "code_");
                pdField.setRequired(true);

                new StringField(form, "制造工艺名称", "name_");
                OptionField typeField = new OptionField(form, "制造工艺类型", "type_");
                typeField.setRequired(true);
                typeField.copyValues(MaterialCalculate.ProductTypeEnum.values());

                StringField fmField = new StringField(form, "计算公式", "formula_");
                fmField.setRequired(true);
                form.readAll();
                String submit = this.getRequest().getParameter("opera");
                if (submit != null && !"".equals(submit)) {
                    form.current().setValue("UID_", dataOut.getInt("UID_"));
                    ServiceSign svr = PdmServices.TAppBOM.modifyFormula.callLocal(this, form.current());
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.message());
                        return jspPage;
                    }
                    final DataSet data = svr.dataOut();
                    buff.setValue("msg", "修改成功");
                    buff.setValue("UID_", data.getString("UID_"));
                    return new RedirectPage(this, "TFrmBOM.modifyFormula");
                }
                final String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            } finally {
                buff1.close();
            }
            return jspPage;
        }
    }

    /*-------------------------------------删除公式------------------------------------------------------*/
    public IPage deleteFormula() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modifyFormula");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.materialCal")) {
            String uid = jspPage.getValue(buff, "UID_");

            if (Utils.isEmpty(uid)) {
                jspPage.setMessage("制造工艺代码不允许为空");
                return jspPage;
            }

            ServiceSign callLocal = PdmServices.TAppBOM.deleteFormula.callLocal(this, DataRow.of("UID_", uid));
            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.message());
                return new RedirectPage(this, "TFrmBOM.modifyFormula");
            }
            buff1.setValue("msg", "删除成功");
        }
        return new RedirectPage(this, "TFrmBOM.materialCal");
    }

    /**
     * Prepares one bill's print for FrmSendPrint. The "FrmSendPrint" buffer receives the command,
     * bill, report class, bill type OM, head table name and return URL. A JSON "params" object is
     * also stored, holding the download service and key, the bill, the status, the export class
     * and the report class name as an extra key with an empty value. A missing report class sends
     * the user back to the bill with a message.
     */
    public IPage sendPrint2() {
        try (MemoryBuffer sendPrint = new MemoryBuffer(
                BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer modifyHm = new MemoryBuffer(
                     BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            String status = getRequest().getParameter("status");
            String tbNo = this.getRequest().getParameter("tbNo");
            String url = String.format("TFrmBOM.modify?tbNo=%s", tbNo);
            // 检测打印类别是否为空，若为空则转跳页面
            String printClassName = this.getRequest().getParameter("printClassName");
            if (Utils.isEmpty(printClassName)) {
                modifyHm.setValue("msg", "打印类别为空，请重新点击对应的打印链接进行打印");
                return new RedirectPage(this, url);
            }

            sendPrint.setValue("command", "printFile");
            sendPrint.setValue("tbNo", tbNo);

            // 打印类别
            sendPrint.setValue("printClassName", printClassName);
            // 打印单据
            String tb = TBType.OM.name();
            sendPrint.setValue("tb", tb);
            // 打印表
            String head = "BOMH";
            sendPrint.setValue("tableName", head);
            sendPrint.setValue("lastUrl", url);
            // 打印参数
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode param = mapper.createObjectNode();
            param.put("service", this.getRequest().getParameter("service"));
            param.put("exportKey", this.getRequest().getParameter("key"));
            param.put(this.getRequest().getParameter("printClassName"), "");
            param.put("tbNo", tbNo);
            param.put("status", status);
            param.put("className", this.getRequest().getParameter("class"));
            sendPrint.setValue("params", param.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Records a sign-off decision for one bill through the workflow service. isAgree "0" means a
     * rejection and needs a remark. When signatures are enabled, an agreement needs a signature,
     * and reusing a signature needs a number of days. Every check failure and service error
     * returns to the bill's modify page with flowIt and a message.
     */
    public IPage check() {
        try (MemoryBuffer modify = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmBOM.modify");
             MemoryBuffer model = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                modify.setValue("msg", "请输入拒签备注！");
                String url = String.format("TFrmBOM.modify?tbNo=%s&flowIt=%s", tbNo, it);
                return new RedirectPage(this, url);
            }
            // The literal text "null" is also treated as missing, since a script may send it for
            // an empty value.
            if (Utils.isEmpty(tbNo) || "null".equals(tbNo)) {
                model.setValue("msg", "单据编号为空，无法执行此操作，请重新点击单号进入");
                return new RedirectPage(this, "TFrmBOM");
            }
            // 对单据进行签核
            DataSet dataIn = new DataSet();
            DataRow headIn = dataIn.head();
            headIn.setValue("IsAgree_", !"0".equals(isAgree));
            headIn.setValue("CheckRemark_", remark);
            // The bill type is the first two characters of the number. For example, "OM123" gives
            // "OM". The earlier empty check comes first, so the substring always has a number to
            // work on.
            headIn.setValue("TB_", tbNo.substring(0, 2));

            // 业务数据
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);

            // 启用签名时附加传参
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    modify.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    String url = String.format("TFrmBOM.modify?tbNo=%s&flowIt=%s", tbNo, it);
                    return new RedirectPage(this, url);
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    modify.setValue("msg", "签名不允许为空！");
                    String url = String.format("TFrmBOM.modify?tbNo=%s&flowIt=%s", tbNo, it);
                    return new RedirectPage(this, url);
                }
                // 签名附加信息
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            ServiceSign callLocal = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (callLocal.isFail()) {
                modify.setValue("msg", callLocal.message());
                String url = String.format("TFrmBOM.modify?tbNo=%s&flowIt=%s", tbNo, it);
                return new RedirectPage(this, url);
            }
            // The "work_flow_" flag is left in the modify buffer after a successful sign-off.
            modify.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmBOM.modify?tbNo=" + tbNo);
        }
    }

    /**
     * Shows one bill's sign-off record in a headerless page for the popup opened from modify. The
     * bill number, subject and remark are HTML-escaped before display, while the record text is
     * printed as the service returns it.
     */
    public IPage showFlowRecord() {
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/TFrmTranBC_updateFinish.css");
        page.addScriptCode(html -> html.print("$('header').hide();"));
        String tbNo = this.getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            page.setMessage("调用错误，必须传入单据编号！");
            return page;
        }

        ServiceSign callLocal = TradeServices.SvrMyWorkFlow.download.callLocal(this, DataRow.of("TBNo_", tbNo));

        if (callLocal.isFail()) {
            page.setMessage(callLocal.message());
            return page;
        }

        final DataRow cdsTranH = callLocal.dataOut().head();

        // An empty head means the bill has no sign-off record yet.
        if (cdsTranH.size() == 0) {
            page.setMessage("暂无签核记录");
            return page;
        }

        UISheetLine sect = new UISheetLine(page.getContent());
        sect.setCaption("签核信息");

        UIComponent sect1 = new UIComponent(sect);
        new UIText(sect1).setText(String.format("单据编号：%s", escapeHtml(tbNo)));
        UIComponent sect2 = new UIComponent(sect);
        new UIText(sect2).setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));
        UIComponent sect3 = new UIComponent(sect);
        new UIText(sect3).setText(String.format("备注：%s", escapeHtml(cdsTranH.getString("Remark_"))));
        UIComponent sect4 = new UIComponent(sect);
        new UIText(sect4).setText("<hr>签核记录：");
        new UIText(sect4).setText(cdsTranH.getString("Remark"));
        new UIText(sect4).setText("<hr>");
        return page;
    }

    // 替換料維護
    public IPage materialReplace() {
        final UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("替换料维护");
        header.addLeftMenu("TFrmBOM.downloadBOMHL1", "查看材料使用清单");
        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmBOM.materialReplace"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return jspPage.setMessage("缓存出错，找不到单据编号");
            }
            footer.addButton("增加",
                    String.format("TFrmBOM.appendStep1?tbNo=%s", tbNo));

            ServiceSign calls = PdmServices.SvrMaterialReplace.search.callLocal(this,
                    DataRow.of("tb_no_", tbNo));
            if (calls.isFail()) {
                return jspPage.setMessage(calls.message());
            }
            DataSet dataOut = calls.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            {
                ItField itField = new ItField(grid);
                StringField col1 = new StringField(grid, "材料料号", "part_code_", 6);
                DescSpecField col2 = new DescSpecField(grid, "品名规格", "part_code_");
                StringField col5 = new StringField(grid, "单位", "Unit_", 3);

                StringField col3 = new StringField(grid, "替换材料料号", "repart_code_", 6);
                DescSpecField col4 = new DescSpecField(grid, "品名规格", "reDescSpec", "repart_code_");
                col4.setDescField("ReDesc_");
                col4.setSpecField("ReSpec_");
                StringField col6 = new StringField(grid, "单位", "ReUnit_", 3);
                StringField col7 = new StringField(grid, "备注", "remark_", 8);

                BooleanField col8 = new BooleanField(grid, "状态", "enable_", 2);
                col8.setBooleanText("启用", "停用");
                AbstractField col9 = new OperaField(grid).setShortName("").setValue("内容").createUrl((ds, url) -> {
                    url.setSite("TFrmBOM.modifyMaterialReplace").putParam("uid", ds.getString("UID_"));
                });

                String msg = buff.getString("msg");
                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }

                if (isPhone()) {
                    grid.addLine().addItem(itField, col9).setTable(true);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col5, col3).setTable(true);
                    grid.addLine().addItem(col4, col6).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                }
            }
        }
        return jspPage;
    }

    // 添加替換料
    public IPage appendStep1() {
        final UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("选择BOM表材料");
        header.addLeftMenu("TFrmBOM.materialReplace", "替换料维护");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmBOM.appendStep1"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return jspPage.setMessage("缓存出错，找不到单据编号");
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            new StringField(search, "商品搜索", "PartCode_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            ServiceSign calls = PdmServices.TAppBOM.DownloadBOMH_L1.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "PartCode_", search.current().getString("PartCode_")));
            if (calls.isFail()) {
                return jspPage.setMessage(calls.message());
            }
            DataSet dataOut = calls.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            {
                ItField itField = new ItField(grid);
                StringField col1 = new StringField(grid, "商品料号", "PartCode_", 6);
                DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
                DoubleField col4 = new DoubleField(grid, "库存量", "CurStock_");
                AbstractField col3 = new OperaField(grid).setShortName("").setValue("选择").createUrl((ds, url) -> {
                    url.setSite("TFrmBOM.appendStep2").putParam("tbNo", tbNo).putParam("code",
                            ds.getString("PartCode_"));
                });
                if (isPhone()) {
                    grid.addLine().addItem(itField, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4);
                }
            }
        }
        return jspPage;
    }

    // 選擇替換料
    public IPage appendStep2() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "SelectProduct_byPage"})) {
            buff.setValue("selectTarget", "TFrmBOM.appendMaterialReplace");
            buff.setValue("selectTitle", "选择替换商品");
            buff.setValue("proirPage", "TFrmBOM.appendStep1");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmBOM.appendMaterialReplace"})) {
            buff.setValue("tbNo", getRequest().getParameter("tbNo"));
            buff.setValue("code", getRequest().getParameter("code"));
        }

        return new RedirectPage(this, "SelectProduct_byPage");
    }

    // 添加替換料
    public IPage appendMaterialReplace() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmBOM.appendMaterialReplace"});
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{getUserCode(), "SelectProduct_byPage"});
             MemoryBuffer buff3 = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{getUserCode(), "TFrmBOM.modifyMaterialReplace"})) {
            String tbNo = buff.getString("tbNo");
            String partCode = buff.getString("code");
            String rePartCode = getRequest().getParameter("partCode");

            ServiceSign calls = PdmServices.SvrMaterialReplace.append.callLocal(this,
                    DataRow.of("tb_no_", tbNo, "part_code_", partCode, "repart_code_", rePartCode));
            if (calls.isFail()) {
                buff2.setValue("msg", calls.message());
                return new RedirectPage(this, "SelectProduct_byPage");
            }
            DataRow headOut = calls.dataOut().head();
            buff3.setValue("msg", "新增成功");
            buff2.clear();// 清除會話緩存
            return new RedirectPage(this,
                    String.format("TFrmBOM.modifyMaterialReplace?uid=%s", headOut.getString("UID_")));
        }
    }

    // 修改替換料
    public IPage modifyMaterialReplace() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("修改");
        header.addLeftMenu("TFrmBOM.materialReplace", "替换料维护");
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolBar = jspPage.getToolBar();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmBOM.modifyMaterialReplace"})) {
            String uid = jspPage.getValue(buff, "uid");
            if (Utils.isEmpty(uid)) {
                return jspPage.setMessage("缓存出错，找不到uid");
            }

            ServiceSign calls = PdmServices.SvrMaterialReplace.download.callLocal(this, DataRow.of("UID_", uid));
            if (calls.isFail()) {
                return jspPage.setMessage(calls.message());
            }
            DataRow headOut = calls.dataOut().head();
            UISheetHelp section = new UISheetHelp(toolBar);
            section.addLine("建档人员：%s", headOut.getString("create_name_"));
            section.addLine("建档日期：%s", headOut.getString("create_time_"));
            section.addLine("更新人员：%s", headOut.getString("update_name_"));
            section.addLine("更新日期：%s", headOut.getString("update_time_"));

            UIFormVertical form = jspPage.createForm();
            footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));
            form.setRecord(headOut);
            {
                new StringField(form, "", "UID_").setHidden(true);
                new StringField(form, "单据编号", "tb_no_").setReadonly(true);

                CodeNameField fdPartCode = new CodeNameField(form, "材料名称", "part_code_");
                fdPartCode.setDialog(DialogConfig.showProductDialog()).setReadonly(true);
                fdPartCode.setNameField("part_name_");

                CodeNameField fdRePartCode = new CodeNameField(form, "替换材料名称", "repart_code_");
                fdRePartCode.setDialog(DialogConfig.showProductDialog()).setReadonly(true);
                fdRePartCode.setNameField("repart_name_");
                new StringField(form, "备注", "remark_");
                new BooleanField(form, "启用否", "enable_");

                if (!Utils.isEmpty(form.readAll())) {
                    ServiceSign calls2 = PdmServices.SvrMaterialReplace.modify.callLocal(this, form.current());
                    if (calls2.isFail()) {
                        return jspPage.setMessage(calls2.message());
                    }
                    buff.setValue("msg", "修改成功");
                    return new RedirectPage(this, "TFrmBOM.modifyMaterialReplace");
                }

                String msg = buff.getString("msg");
                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    // 批量修改单位
    public IPage batchUpdateUnit() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmBOM.batchUpdateBOMPartList"})) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先选择需要批次更新的BOM表！");
                return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPartList").put("submit", "true");
            }

            DataSet dataSet = new DataSet();
            for (String item : items) {
                String[] arr = item.split("`");
                dataSet.append().setValue("TBNo_", arr[0]).setValue("It_", arr[1]);
            }
            ServiceSign calls = PdmServices.TAppBOM.batchUpdateUnit.callLocal(this, dataSet);
            if (calls.isFail()) {
                buff.setValue("msg", calls.message());
            } else {
                buff.setValue("msg", "更新成功！");
            }
        }
        return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPartList").put("submit", "true");
    }

    // A-BOM對比到B-BOM
    public IPage compareToBOM() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("BOM表对比");
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        UIToolbar toolBar = jspPage.getToolBar();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmBOM.compareToBOM"})) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            map.put("0", "BOM差异对比表");
            map.put("1", "B料品无此项");
            map.put("2", "A料品无此项");
            map.put("3", "料品A-BOM展开");
            map.put("4", "料品B-BOM展开");
            search.addTabs(map);
            // 頁簽綁定
            String typeValue = jspPage.getValue(buff, "searchTab");
            // The tab value comes from the request or buffer and defaults to "0", the full
            // comparison.
            search.current().setValue("searchTab", Utils.isEmpty(typeValue) ? "0" : typeValue);
            int type = search.current().getInt("searchTab");

            CodeNameField fdPartCode1 = new CodeNameField(search, "商品A", "partCode1");
            fdPartCode1.setDialog(DialogConfig.showProductDialog());
            CodeNameField fdPartCode2 = new CodeNameField(search, "商品B", "partCode2");
            fdPartCode2.setDialog(DialogConfig.showProductDialog());
            new OptionField(search, "展开阶次", "type").put("1", "仅展开到下阶").put("2", "对比到底阶");
            new BooleanField(search, "过滤相同结果", "filterTheSame");
            search.current().setValue("filterTheSame", true);

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // readAll returns the button used to submit, so null means a plain visit and no
            // comparison.
            ButtonField submit = search.readAll();
            DataSet dataOut = new DataSet();
            if (submit != null) {
                ServiceSign calls = PdmServices.TAppBOM.compareToBOM.callLocal(this, search.current());
                if (calls.isFail()) {
                    return jspPage.setMessage(calls.message());
                }
                dataOut = calls.dataOut();
            }
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            {
                ItField itField = new ItField(grid);
                if (type == 0) {
                    StringField col1 = new StringField(grid, "商品编号", "PartCode_", 5);
                    DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
                    StringField col3 = new StringField(grid, "制程", "ProcName_", 5);
                    StringField col4 = new StringField(grid, "单位", "Unit_", 3);
                    DoubleField col5 = new DoubleField(grid, "A产品用量", "AssNum1_");
                    DoubleField col6 = new DoubleField(grid, "B产品用量", "AssNum2_");
                    RadioField col7 = new RadioField(grid, "比较结果", "Result_", 5);
                    col7.add(SvrBOMCompareToBOM.ResultType.values());
                    RadioField col8 = new RadioField(grid, "商品来源", "PartSource_", 4);
                    col8.add(PartinfoEntity.PartSourceEnum.values());
                    if (isPhone()) {
                        grid.addLine().addItem(itField, col1);
                        grid.addLine().addItem(col2, col3).setTable(true);
                        grid.addLine().addItem(col4, col5).setTable(true);
                        grid.addLine().addItem(col6, col7).setTable(true);
                        grid.addLine().addItem(col8).setTable(true);
                    }
                } else {
                    StringField col1 = new StringField(grid, "商品编号", "PartCode_", 5);
                    DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
                    StringField col3 = new StringField(grid, "制程", "ProcName_", 5);
                    StringField col4 = new StringField(grid, "单位", "Unit_", 3);
                    // For example, tab 3 (A expanded) shows AssNum1_, and tab 4 (B expanded) shows
                    // AssNum2_.
                    DoubleField col5 = new DoubleField(grid, "产品用量",
                            type == 1 || type == 3 ? "AssNum1_" : "AssNum2_");
                    RadioField col6 = new RadioField(grid, "商品来源", "PartSource_", 4);
                    col6.add(PartinfoEntity.PartSourceEnum.values());
                    if (isPhone()) {
                        grid.addLine().addItem(itField, col1);
                        grid.addLine().addItem(col2, col3).setTable(true);
                        grid.addLine().addItem(col4, col5).setTable(true);
                        grid.addLine().addItem(col6).setTable(true);
                    }
                }
            }
            if (submit != null) {
                UISheetHelp section = new UISheetHelp(toolBar);
                section.setCaption("操作说明");
                section.addLine("A料号：%s", search.current().getString("partCode1"));
                section.addLine("B料号：%s", search.current().getString("partCode2"));
            }
        }
        return jspPage;
    }


    // 保存工序L3信息
    public IPage saveProcessData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmBOM.class.getSimpleName() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            if (Utils.isEmpty(tbNo)) {
                rm.setMessage("单号不能为空");
                this.getResponse().getWriter().print(rm);
                return null;
            }

            // 下载BOM表头信息
            ServiceSign svr1 = PdmServices.TAppBOM.DownLoadBOMH_L2.callLocal(this,
                DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();

            int it = buff.getInt("it"), newIt = dataSet.head().getInt("It_");
            // 输入的项次信息不能小于等于0,并且不能重复
            if (newIt <= 0) {
                rm.setMessage("单序不能小于等于0");
                this.getResponse().getWriter().print(rm);
                return null;
            }
            if (it != newIt && dataOut.locate("It_", newIt)) {
                rm.setMessage("此单序已存在，无法保存！");
                this.getResponse().getWriter().print(rm);
                return null;
            }

            // 根据下载到的数据修改相关字段
            if (dataOut.locate("It_", it)) {
                // All posted head values, including the new It_, are copied onto the original
                // line, so a renumbered line keeps its other data.
                dataOut.copyRecord(dataSet.head());
            }
            dataOut.head().setValue("UpdatePartLevel_",
                dataSet.head().getBoolean("UpdatePartLevel_"));
            //调用TAppBOM的方法保存BOM表头信息
            ServiceSign svr2 = PdmServices.TAppBOM.ModifyBOMH_L2.callLocal(this,
                dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }

            // 下载工序L3的信息
            ServiceSign svr =
                PdmServices.SvrProcessDetail.download.callLocal(
                    this, DataRow.of("tb_no_", tbNo, "proc_code_",
                        buff.getString("procCode")));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut2 = svr.dataOut();

            // Only name, price and remark of each cost item are taken from the post. Every posted
            // item must already exist by it_, or the save stops with a message after the process
            // line has already been saved.
            String[] fields = new String[]{"name_", "ori_up_", "remark_"};
            while (dataSet.fetch()) {
                if (dataOut2.locate("it_", dataSet.getInt("it_"))) {
                    dataOut2.copyRecord(dataSet.current(), fields);
                } else {
                    rm.setMessage(
                        String.format("找不到序号为 %s 的记录", dataSet.getInt("it_")));
                    this.getResponse().getWriter().print(rm);
                    return null;
                }
            }
            ServiceSign svr3 = PdmServices.SvrProcessDetail.modify.callLocal(this,
                dataOut2);
            if (svr3.isFail()) {
                rm.setMessage(svr3.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }

            rm.setMessage("保存成功");
            rm.setResult(true);
            rm.setData("reload");
        }
        return new JsonPage(this).setData(rm);
    }

    /**
     * Deletes one cost item, given by "it", of the process stored in the buffer, and saves the
     * rest unchanged. The result is written to the response with data "reload".
     */
    public IPage deleteBodyProcessDetail() throws IOException {
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff =
                 new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     TFrmBOM.class.getSimpleName() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            String procCode = buff.getString("procCode");
            String it = this.getRequest().getParameter("it");
            ServiceSign svr =
                PdmServices.SvrProcessDetail.download.callLocal(
                    this, DataRow.of("tb_no_", tbNo, "proc_code_", procCode));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr.dataOut();
            if (dataOut.locate("it_", it)) {
                dataOut.delete();
            }

            ServiceSign svr2 = PdmServices.SvrProcessDetail.modify.callLocal(this,
                dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
                this.getResponse().getWriter().print(rm);
                return null;
            }
            rm.setMessage("删除成功");
            rm.setResult(true);
            rm.setData("reload");
            this.getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Adds an empty cost item to the current process line and saves it. The new it_ is its record
     * number after append. For example, with 2 items the new one is 3. The message is left in the
     * buffer for modifyBOMHL2Body.
     */
    public IPage appendProcessDetail() {
        try (MemoryBuffer buff =
                 new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     TFrmBOM.class.getSimpleName() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            String procCode = buff.getString("procCode");
            ServiceSign svr =
                PdmServices.SvrProcessDetail.download.callLocal(
                    this, DataRow.of("tb_no_", tbNo, "proc_code_", procCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmBOM.modifyBOMHL2Body");
            }
            DataSet dataOut = svr.dataOut();
            dataOut.append();
            dataOut.setValue("tb_no_", tbNo);
            dataOut.setValue("proc_code_", procCode);
            dataOut.setValue("it_", dataOut.recNo());
            dataOut.setValue("name_", "");
            dataOut.setValue("ori_up_", 0);
            dataOut.setValue("remark_", "");
            ServiceSign svr2 = PdmServices.SvrProcessDetail.modify.callLocal(this,
                dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmBOM.modifyBOMHL2Body");
            }
            buff.setValue("msg", "添加成功");
            return new RedirectPage(this, "TFrmBOM.modifyBOMHL2Body");
        }
    }

    /**
     * Passes a function code on to the base class's default call handling.
     */
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * Plugin hook that receives the material-list grid.
     */
    public interface TFrmBOM_downloadBOMHL1Impl extends PluginsImpl {
        void downloadBOMHL1_afterChangeGrid(DataGrid grid);
    }

}
