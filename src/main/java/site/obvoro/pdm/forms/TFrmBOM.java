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

@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-03-25")
public class TFrmBOM extends CustomForm implements ShoppingForm {

    /**
     * Hooks that plugins can use to add footer buttons, the check box column, toolbar links and
     * search fields.
     */
    public interface TFrmBOM_executeImpl extends PluginsImpl {

        void execute_addFooter(UIFooter footer);

        AbstractField execute_getCheckBox(DataGrid grid);

        void execute_addSheetUrl(IHandle handle, UISheetUrl urls);

        void execute_addSearchColumn(VuiForm search, SsrFormStyleDefault style);

        void execute_getCheckBox_phone(DataSet ds, VuiBlock2101 block, SsrBlockStyleDefault style);
    }

    /**
     * Builds the search form, runs SearchBOM with its values, then renders the result as cards on
     * phones or as a grid elsewhere, followed by the toolbar.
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
        // The add button appears only for users allowed to append under make.base.data.
        if (ps.isAppend()) {
            footer.addButton("新增BOM", "TFrmBOM.appendHead");
        }
        // 添加插件
        List<TFrmBOM_executeImpl> pluginsList = PluginsFactory.getPluginsList(this, TFrmBOM_executeImpl.class);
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
            // Defaults cover the current month, from its first day to its last, e.g. day 1 through
            // day 31 in a 31-day month, with at most 500 records.
            dataRow.setValue("TBNo_", "OM*");
            dataRow.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.action(TFrmBOM.class.getSimpleName());
            // Phones start with the optional search blocks hidden, while desktops let the user
            // choose. Each also gets its own template id, so their saved layouts stay apart.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(TFrmBOM.class.getSimpleName() + "_execute_" + "search" + "_" + "phone");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(TFrmBOM.class.getSimpleName() + "_execute_" + "search");
            }
            SsrFormStyleDefault style = search.defaultStyle();

            SsrFormStyleExtends extendsStyle = new SsrFormStyleExtends();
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
            SsrBlock statusBlock = search.addBlock(StatusField.get("Status_"));
            statusBlock.display(display);
            // The workflow flag is read once and reused for the status options, the third detail
            // line and its visibility rule. getHeadOutElseThrow throws if the option lookup gives
            // no head.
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

            // Layout config is loaded and strict checking turned off before readAll, so the
            // submitted values then override the defaults placed in dataRow above.
            search.loadConfig(this);
            search.strict(false);
            // 重新读取查询条件之值
            search.readAll(getRequest(), "submit");

            // The category is stored as up to three levels joined by "->", e.g. "A->B->C" sets
            // Class1_ to A, Class2_ to B and Class3_ to C. Further levels are ignored, and a blank
            // value still splits into one empty segment, so Class1_ is set empty.
            String[] partClass = dataRow.getString("partClass").split("->");
            if (partClass.length > 0)
                dataRow.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                dataRow.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                dataRow.setValue("Class3_", partClass[2]);

            // 调用后台查询返回数据
            ServiceSign svr = PdmServices.TAppBOM.SearchBOM.callLocal(this, dataRow);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 创建返回到浏览器的表格
            UIForm resultForm = new UIForm(jspPage.getContent());
            // The print links in the toolbar submit this form by the id "form2", so renaming it
            // breaks them.
            resultForm.setId("form2");

            // Only one plugin is taken here, unlike the list above, so a single plugin decides the
            // check box column.
            Optional<TFrmBOM_executeImpl> pluginsOne = PluginsFactory.getPluginsOne(this, TFrmBOM_executeImpl.class);

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(resultForm);

                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                // 使用样式
                SsrChunkStyleCommon commonChunkStyle = new SsrChunkStyleCommon();

                VuiBlock2101 mainBlock = new VuiBlock2101(chunk);

                // A present plugin fills slot0 itself; otherwise the plain row number is used.
                pluginsOne.ifPresentOrElse(item -> {
                            item.execute_getCheckBox_phone(dataOut, mainBlock, chunkStyle);
                        }, () -> {
                            mainBlock.slot0(chunkStyle.getIt());
                        }
                );
                // The URL supplier reads dataOut's current record when it runs, not when the block
                // is built.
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
                pluginsOne.ifPresent(item -> item.execute_getCheckBox(grid));
                new ItField(grid);
                TBNoField tbNoCol = new TBNoField(grid, "单据编号", "TBNo_", "Status_");
                tbNoCol.createUrl((record, url) -> {
                    url.setSite("TFrmBOM.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                new DateField(grid, "单据日期", "TBDate_");

                // Rows with ProductSite equal to 1 link to the part page showing Desc_ and Spec_;
                // other rows print Products_ as plain text.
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
                // Line 3 is always fetched, but it only gets fields when workflow is enabled.
                if (workFlowEnabled) {
                    new StringField(line3, "", "blank");
                    new StringField(line3, "签核意见", "check_remark_");
                }

                List<AbstractField> items = new ArrayList<>();
                items.add(updateUserCol);
                items.add(updateDateCol);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The third argument is true only when the search returned at least one row.
                gcm.loadFromMongo("TFrmBOM", items, grid.dataSet().size() > 0);
                // Detail lines whose value is empty are hidden. The Remark_ check stands alone,
                // while the CheckRecord_ and check_remark_ checks exclude each other, and
                // check_remark_ is only tested while workflow is enabled.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("Remark_"))
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    if (line.getFields().toString().contains("CheckRecord_"))
                        line.setVisible(!"".equals(line.dataSet().getString("CheckRecord_")));
                    else if (workFlowEnabled && line.getFields().toString().contains("check_remark_"))
                        line.setVisible(!"".equals(line.dataSet().getString("check_remark_")));
                });
                // Cell 0 of each detail line is the blank filler, so cell 1 spans the rest of the
                // master columns, e.g. 10 master fields give a span of 9.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                if (workFlowEnabled) {
                    line3.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 0);
                }
            }

            // 以下是工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);

            UISheetHelp helpSection = new UISheetHelp(toolbar);
            helpSection.addLine("产品BOM表");

            UISheetUrl queryUrls = new UISheetUrl(toolbar);
            UrlRecord noBomUrl = queryUrls.addUrl();
            noBomUrl.setName("无BOM产品查询");
            // In order-driven production mode the no-BOM query goes to a different page.
            boolean isOrderProduceMode = ProduceModeSelect.isTrue(this);
            if (isOrderProduceMode) {
                noBomUrl.setSite("TFrmBOM.searchNoBOMByNotFinishOD");
            } else {
                noBomUrl.setSite("TFrmBOM.searchNoBOM");
            }
            // Plugin links go after the no-BOM query and before the grid customisation link, so
            // this call must stay between them.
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
            // Both export links carry the id and export key of the SearchBOM call made above.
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
     * Lists the linked upstream suppliers. Each choice opens the BOM sync with that supplier's
     * code and corp number.
     */
    public IPage selectSup() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        header.setPageTitle("选择上游供应商");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("请先选择上游供应商再进行上游商品BOM同步");

        // The lookup asks for filtered suppliers only.
        ServiceSign svr = CrmServices.TAppCusShareBrand.GetSupList.callLocal(this, DataRow.of("Filter", true));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        // An empty result stops here with a message and no grid.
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

        // On phones the columns are regrouped into three lines; other clients keep the default
        // single row.
        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col1, opera);
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
        }
        return jspPage;
    }
}
