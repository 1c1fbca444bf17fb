package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.excel.input.ImportNumberColumn;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;
import java.util.Arrays;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
@LastModified(main = "李华", name = "李华", date = "2024-03-25")
public class TFrmBOM extends CustomForm implements ShoppingForm {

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
        // tbNo is carried through the upload post so the import at line 124 knows which BOM to add
        // the materials to.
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
        btn1.setData("true").setName("下载模版").setId("exportTemplate");
        // 导入
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");
        // The click handler only shows a progress note, and the form still submits normally.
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
            // Only for corp 224023 the template gets an extra AxleNum_ column. It is added after
            // init() loads the template and before any export or read, so both the downloaded file
            // and the parsing include it.
            if ("224023".equals(this.getCorpNo())) {
                ImportNumberColumn col1 = new ImportNumberColumn();
                col1.setCode("AxleNum_");
                col1.setName("轴数");
                imp.getTemplate().getColumns().add(col1);
            }

            // The hidden button values come back in the parsed multipart head, so exportTemplate
            // or importFile equals "true" only for the button that was pressed.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                // The template has already been written to the response as a file download, so no
                // page is rendered.
                return null;
            }
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                String tbNo = imp.dataSet().head().getString("tbNo");
                if (dataSet.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    // Each row of the upload dataset is one uploaded file, and each file is parsed
                    // and imported on its own. A failing file throws, which stops the loop, while
                    // files imported before it stay imported.
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        excelAppend(data, form, tbNo);
                    }
                }
            }
        } catch (Exception e) {
            // Any import or service failure ends up here and is shown as text inside the form
            // rather than as a page error.
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    private void excelAppend(DataSet data, UIForm form, String tbNo) throws WorkingException {
        // The target BOM number goes into the head of each parsed file before the service call.
        data.head().setValue("TBNo_", tbNo);
        ServiceSign svr = PdmServices.TAppBOM.importMaterial.callLocal(this, data);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        // Excel 材料清单导入完成！
        new UIText(form).setText("<p>材料清单导入完成！</p>");
    }

    public IPage setSortByClass() {
        // 获取缓存信息
        UICustomPage jspPage = new UICustomPage(this);

        // This shares the buffer key with TFrmBOM.modify, which is where tbNo is read from. An
        // empty value means the modify page has not stored one for this user.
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
                // Messages are stored in the buffer, not set on this page, because the user is
                // redirected and the target page shows them.
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmBOM.downloadBOMHL1");
            }
            // 服务调通的情况下，按返回顺序重新编排序号
            DataSet dataOut = svr1.dataOut();
            DataSet dataSort = new DataSet();
            dataOut.first();
            // It_ is renumbered 1..n in the order the service returned the rows. For example, rows
            // that came back as 5, 2, 9 are saved as 1, 2, 3.
            while (dataOut.fetch()) {
                dataSort.append();
                dataSort.copyRecord(dataOut.current());
                dataSort.setValue("It_", dataSort.recNo());
            }
            // The head is copied after the rows are filled. ReSort is set last so it overrides any
            // same-named value copied from the service head.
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
                    // The Chinese comma is added only when Spec_ is non-empty. For example, "螺丝"
                    // and "M3" give "螺丝，M3", and "螺丝" with an empty spec stays "螺丝".
                    descSpec = String.format("%s，%s", descSpec, partinfoEntity.getSpec_());
                }
                buff.setValue("PartCode__name", descSpec);
            }
            CodeNameField fdPartCode = new CodeNameField(search, "商品编号", "PartCode_");
            fdPartCode.setDialog(DialogConfig.showProductDialog()).setReadonly(true);

            if (getClient().isPhone()) {
                search.current().setValue("IsPhone_", true);
            }

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            DataSet dataOut = new DataSet();
            String submit = getRequest().getParameter("submit");
            // The search service runs only on submit, so a first visit shows an empty grid.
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
            col0.createUrl((record, url) -> {
                // The "+" link is drawn only for rows whose IsPartCode_ is set, and it opens that
                // part's own material search.
                if (!Utils.isEmpty(record.getString("IsPartCode_"))) {
                    col0.setValue("+");
                    String url1 = String.format("TFrmBOM.searchBooms?PartCode_=%s&submit=true", record.getString("IsPartCode_"));
                    // The row path chains the parent pid with this row number. With pid "2" and
                    // row 3 it gives "2-3", and at top level just "3".
                    String it1 = pid == null ? "" : pid + "-";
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
                // The link uses BomNo, not the displayed TBNo_.
                url.putParam("tbNo", ds.getString("BomNo"));
                url.setTarget("_blank");
            });

            // 根据单价显示权限决定是否显示成本
            ReportOptions report = new ReportOptions(this);
            TUserUPControl showInUP = report.getShowInUP();
            DoubleField col10 = null;
            // The cost column exists only when the user's unit-price permission is not upHide.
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
            // The buffered message is shown once and then cleared so it does not reappear on the
            // next load.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public String updateData_BOMHL1() throws IOException {
        ResultMessage rm = new ResultMessage();

        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        String tbNo;

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{this.getUserCode(), "TFrmBOM.modify"})) {
            tbNo = buff.getString("tbNo");
            // tbNo comes from the modify page's buffer, never from the posted data.
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
        }

        FieldDefs defs = new FieldDefs();
        // Only these fields are copied from the posted JSON. Any other field the client sends is
        // dropped before the service call.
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
                rm.setMessage("删除成功！");
            }

        }
        rm.setResult(true);
        getResponse().getWriter().print(rm);
        return null;
    }
}
