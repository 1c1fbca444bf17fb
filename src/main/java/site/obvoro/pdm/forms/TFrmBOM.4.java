package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.AliyunOssProcess;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-03-25")
public class TFrmBOM extends CustomForm implements ShoppingForm {

    /**
     * Builds the material list page for the order number stored in the user's form buffer. Status
     * 0 gives an editable grid; any other status gives a read-only view.
     */
    public IPage downloadBOMHL1() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        header.addLeftMenu("TFrmBOM.modify", "修改产品BOM表");
        // This buffer key is shared with removeAssembly. Both read tbNo and msg from it, and
        // try-with-resources closes it before the page returns.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // Without an order number from the buffer there is nothing to load, so only the error
            // message is shown.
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
            new StringField(search, "商品搜索", "PartCode_").setCssProperty("data-unsave", "true");
            new BooleanField(search, "更新商品基本档料品类别为制成品", "UpdatePartLevel_");
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('TFrmBOM.saveData',this)");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // readAll fills the search fields before the service call, because PartCode_ from the
            // form filters the detail rows.
            search.readAll();
            // 下载数据
            ServiceSign svr3 = PdmServices.TAppBOM.DownloadBOMH_L1
                    .callLocal(this, DataRow.of("TBNo_", tbNo, "PartCode_",
                            search.current().getString("PartCode_"), "ShowAccessoryNum", true));
            // On a failed download the page shows only the service message, with no grid or
            // toolbar.
            if (svr3.isFail()) {
                jspPage.setMessage(svr3.dataOut().message());
                return jspPage;
            }
            var dataOut = svr3.dataOut();
            // The service head replaces the search record, so the read-only header fields show the
            // stored order values.
            search.setRecord(dataOut.head());
            int status = dataOut.head().getInt("Status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            if (status == 0) {
                header.setPageTitle("修改材料使用清单");
            } else {
                // For every status except 2, the head status is written back into the search
                // record, which page_main reads in the page script.
                if (status != 2) {
                    search.current().setValue("Status_", status);
                }
                header.setPageTitle("查看材料使用清单");
                // Any nonzero status makes the order view-only, so the save button is removed.
                search.getButtons().remove(bt0);
                // The shopping record is written for every non-editable status except -1, using
                // the number of detail rows.
                if (status != -1) {
                    ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                    shop.write(TBType.OM, tbNo, dataOut.size());
                }
            }

            // 主体
            jspPage.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
            jspPage.addSummerCssFile("css/viewer/viewer.min.css");
            jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modifyBOMHL1-2.js");
            jspPage.addScriptCode(html -> {
                html.println("page_main(%s);", search.current().getInt("Status_"));
                html.println("clearNearHidden();"); // 清除附近隐藏
                html.println("trPosition();"); // 定位到数据行
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                html.println("unInit();");
                // 图片查看器
                html.println("$('td[role=ImgUrl_] img').viewer({url: 'data-original'});");
                // On view-only orders the images inside forms are removed; the grid image viewer
                // is bound before this runs.
                if (status != 0) {
                    html.println("$(\"form img\").remove();");
                }
            });
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("TFrmBOM.deleteBody");
            DataGrid grid = jspPage.createGrid(acform, dataOut);
            grid.setId("grid");
            // A page size of 10000 keeps the whole list on one page, so row positioning and the
            // sidebar totals cover all lines.
            grid.getPages().setPageSize(10000);
            // No parent grid here: the delete column only appears when an editable order adds it
            // below.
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
            AbstractField col7 = new StringField(grid, "制程代码", "ProcCode_", 0);
            col7.setReadonly(status != 0);
            StringField col2 = new StringField(grid, "领料制程", "ProcName_", 4);
            col2.setShortName("制程");
            // The picker gets the ProcCode_ field name so it can also fill the zero-width code
            // column next to the visible process name.
            col2.setOnclick(String.format("selectProcess(this,'%s')", col7.getField()));
            col2.setReadonly(status != 0);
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
            // This column exists only for this corp number. The phone layout repeats the same
            // check, so col11 is never added while null.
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
                // The element id tr<recNo>_1 names the remark line of this record, so the button
                // toggles only that line.
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo()));
            });
            new StringField(grid.getLine(1), "", "blank");
            new StringField(grid.getLine(1), "备注", "Remark_", 2).setReadonly(status != 0);
            // Span the remark cell across every master column so the second line of each record
            // fills the whole row width.
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size()); // 合并td
            // 根据终端显示界面
            if (status == 0) {
                grid.addComponent(fdDelete);
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1, opera, fdDelete);
                }
                // In editable mode the delete link points to deleteBody_BOMHL1.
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
                // On desktop the remark line of a record is shown only when Remark_ is not empty.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The key "TFrmBOM.downloadBOMHL1" must match the owner page set in
                // setDownloadBOMHL1CustomGrid, or the user's saved column layout is not applied
                // here.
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
                // Rewind before the fetch loop so every row is counted, not only the rows after
                // the current cursor.
                dataOut.first();
                while (dataOut.fetch()) {
                    totalAssNum += dataOut.getDouble("AssNum_");
                    totalBaseNum += dataOut.getDouble("BaseNum_");
                    // Loss rates are summed, not weighted: rows with 0.05 and 0.10 show 0.15 in
                    // the totals.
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
            // This reads the same head status as status above. Sort and Excel import are offered
            // only while the order is editable.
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
                // selectTag=BOMHL1 tells the product picker to add the chosen items to this
                // material list.
                footer.addButton("增加", "TFrmBOM.selectProduct?selectTag=BOMHL1&tbNo=" + tbNo);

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
     * Column customization page for the material list grid. It returns to downloadBOMHL1 through
     * the menu path.
     */
    public IPage setDownloadBOMHL1CustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TFrmBOM.downloadBOMHL1", "材料使用清单");
        // The owner page must stay equal to the key passed to loadFromMongo in downloadBOMHL1, so
        // both read and write the same layout.
        page.setOwnerPage("TFrmBOM.downloadBOMHL1");
        page.setAction("TFrmBOM.setDownloadBOMHL1CustomGrid");
        page.call();
        return page;
    }

    /**
     * Removes all components from the buffered order. The outcome is stored as msg in the shared
     * buffer and shown once by downloadBOMHL1.
     */
    public IPage removeAssembly() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            String tbNo = buff.getString("tbNo");
            // An empty order number is reported through the buffer and still redirects, so the
            // user lands back on the list page.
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
        // The redirect is built after the try block, so the buffer holding msg is already closed.
        return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
    }

}
