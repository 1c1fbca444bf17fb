package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;

import java.io.IOException;
import java.util.Arrays;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.CustomModifyDocument;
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

/**
 * Form for maintaining product BOM detail lines: the material lines (BOMH_L1) and the production
 * process lines (BOMH_L2). Every action reads the bill number "tbNo" from the user buffer keyed
 * "TFrmBOM.modify", so it always works on the bill last opened by the modify page.
 */
@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-03-25")
public class TFrmBOM extends CustomForm implements ShoppingForm {

    /**
     * Edits one material line, chosen by the "it" sequence number. The same request either shows
     * the line or, when "opera" is posted, saves it.
     */
    public IPage modifyBOMHL1Body() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        header.addLeftMenu("TFrmBOM.modify", "修改产品BOM表");
        header.addLeftMenu("TFrmBOM.downloadBOMHL1", "修改材料使用清单");
        header.setPageTitle("修改单身明细");

        UIFooter footer = jspPage.getFooter();
        // All BOM actions share this buffer key; a different key would lose the bill number set by
        // the modify page.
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

            String it = jspPage.getValue(buff, "it");
            // Without a sequence number there is no line to edit, so the page stops before any
            // save or delete button is added.
            if (it == null || "".equals(it)) {
                jspPage.setMessage("序不允许为空！");
                return jspPage;
            }

            // Save and delete are offered only when the bill Status_ is 0; any other status shows
            // the line without these buttons.
            if (status == 0) {
                footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", search.getId()));
                footer.addButton("删除", "TFrmBOM.contentDeleteBody_BOMHL1?it=" + it);
            }
            dataOut.first();
            // If no line has this sequence number, the form keeps its default record and the
            // fields show no line data.
            if (dataOut.locate("It_", it)) {
                search.setRecord(dataOut.current());
            }
            // The "update part level" flag lives on the bill head, so it is copied into the form
            // record for the checkbox to show it.
            search.current().setValue("UpdatePartLevel_", dataOut.head().getBoolean("UpdatePartLevel_"));

            // 商品编号
            StringField col1 = new StringField(search, "商品编号", "PartCode_");
            col1.setReadonly(true);

            // 品名规格
            new StringField(search, "品名规格", "descSpec").createText((rs, html) -> {
                String descSpec = rs.getString("Desc_");
                String spec = rs.getString("Spec_");
                // The spec is appended only when it is not empty, so no trailing separator
                // appears.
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
            // The replace link is hidden only for Status_ -1, so it also shows for statuses where
            // saving is not offered.
            if (status != -1) {
                UISheetUrl section1 = new UISheetUrl(toolbar);
                UrlRecord url = section1.addUrl();
                url.setName("商品替换");
                url.setSite("TFrmBOM.selectProduct");

                // 装入参数
                url.putParam("selectTag", "replace");
                // Must stay after search.readAll() so that col1 already holds the loaded part
                // code.
                url.putParam("replacePart", col1.getString());
            }

            // 保存按钮
            String submit = this.getRequest().getParameter("opera");
            // A non-empty "opera" parameter marks a form submit; a plain page load only displays
            // the line.
            if (submit != null && !"".equals(submit)) {
                // The posted values overwrite the line located above. Both checkboxes are written
                // to the head, because the modify service reads them from there.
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
     * Deletes one material line, then renumbers the rest and saves the whole set back. The result
     * message travels through the buffer to the redirect target.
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
                // The message is left in the buffer because the redirect target shows it.
                return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
            }
            DataSet dataOut = svr1.dataOut();
            // An unknown sequence number deletes nothing, but the set is still renumbered and
            // saved.
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }
            dataOut.first();
            // Renumbers It_ from record positions to close the gap, e.g. lines 1,2,3,4 with 2
            // removed are saved as 1,2,3.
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
     * Process-line page, built on CustomModifyDocument. The overrides only set fields, buttons and
     * totals; download, modify and status changes go through the services named at the end.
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
                col3.getEditor().setOnUpdate("onGridEdit()");
                // Unit prices are editable only while Status_ is 0, and each edit calls
                // onGridEdit() in the page script.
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
                    // Toggles the row with id tr<recNo>_1, which is this record's second grid line
                    // holding the remark.
                    url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", rs.dataSet().recNo()));
                });

                // Blank first cell so the remark lands in cell 1, which is then widened below.
                new StringField(grid.getLine(1), "", "blank");
                // 备注
                StringField col6 = new StringField(grid.getLine(1), "备注", "Remark_", 2);
                col6.setReadonly(status != 0);
                // The remark cell spans as many columns as the master line has fields, so it fills
                // the whole row.
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                if (status == 0) {
                    // 删除按钮
                    grid.addComponent(fdDelete);
                    // On phones the fields are regrouped into extra lines; the delete field joins
                    // the first one only when editing is allowed.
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
                if (status == 0) {
                    footer.addButton("增加", "TFrmBOM.selectProcCode");
                    // Phones get the add button but no save button.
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

            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                // Plain sums over all lines; an empty set shows 0 for both totals.
                double totalProcUP = 0;
                double totalMakeUP = 0;
                // Resets the cursor so the loop starts at the first line whatever the position was
                // before.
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
        // Service names for load, save and status change of the process lines.
        build.setServiceDownload("TAppBOM.DownLoadBOMH_L2");
        build.setServiceModify("TAppBOM.ModifyBOMH_L2");
        build.setServiceUpdateStatus("TAppBOM.update_status");
        build.execute();
        return jspPage;
    }

    /**
     * Ajax save of edited process lines. It writes a ResultMessage straight to the response and
     * returns null, so no page is rendered.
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
            // Without a bill number nothing is sent to the service.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        // 字段筛选
        FieldDefs defs = new FieldDefs();
        // Only these fields from the posted JSON are passed on; any other posted column is
        // dropped.
        for (String code : Arrays.asList("It_", "ProcUP_", "MakeUP_", "Remark_")) {
            defs.add(code);
        }

        DataSet dataIn = new DataSet();
        // The bill number comes from the buffer, not from the posted data.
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
     * Ajax delete of one process line by "it". The rest are renumbered from 1 and the whole set is
     * saved back.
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
                rm.setMessage("删除成功！");
            }
        }
        rm.setResult(true);
        getResponse().getWriter().print(rm);
    }

}
