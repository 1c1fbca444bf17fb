package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-03-25")
public class TFrmBOM extends CustomForm implements ShoppingForm {

    public interface TFrmBOM_batchImportBomImpl extends PluginsImpl {
        IPage batchImportBom_getPage(TFrmBOM sender);
        void batchImportBom_addCol(ImportExcel imp);
    }

    public IPage batchImportBom() throws IllegalArgumentException, SecurityException {
        // Plugins are asked in list order, and the first non-null page replaces this whole import
        // page. With no plugins, or only null pages, the default page below is built.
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
        // Multipart encoding is needed for the file input to upload its content.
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
        // The data "true" and this id are what the head check for "exportTemplate" looks for.
        // Renaming either id breaks the branch that matches it.
        btn1.setData("true").setName("下载模版").setId("exportTemplate");
        
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");
        
        // Clicking the import button only shows a progress note in spanMsg; the form submit itself
        // is unchanged.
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
            // This must run after init() and before the template is exported or files are read, so
            // plugin columns appear in the downloaded template and are read from uploaded files.
            plugins.forEach(item -> item.batchImportBom_addCol(imp));
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                // The template is written straight to the response. Returning null leaves no page
                // to render over the download.
                imp.exportTemplate();
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                if (dataSet.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    // Each row stands for one uploaded file, and each file is imported by its own
                    // service call. If a later file fails, the files before it stay imported, and
                    // the error is shown below.
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        bomExcelAppend(data, form);
                    }
                }
            } 
        } catch (Exception e) {
            // Every failure lands here, including a failed service call raised in bomExcelAppend.
            // Its message becomes the only feedback for that run.
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    public IPage searchNoBOM() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        header.setPageTitle("无BOM产品查询");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("无BOM产品查询，查询自制件和委外件并且没有BOM的记录");
        section1.addLine("订单编号查询只对销售订单和生产订单编号有效");

        // The buffer is keyed by user and page name, so each user keeps their own search
        // conditions for this page.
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
            // The default of 500 is set before readAll, so a submitted or buffered value still
            // takes its place.
            search.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();

            // 查询条件传递给服务
            String[] partClass = fdPartClass.getString().split("->");
            LocalService svr = new LocalService(this, PdmServices.TAppBOM.searchNoBOM.id());
            DataRow head = svr.dataIn().head();
            // Copying comes first so the parsed class levels overwrite any same-named values from
            // the search form.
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
                    // Empty levels are skipped in the display. Classes A, B, "" show as "A-B", and
                    // A, "", C show as "A-C".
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
                // The export link carries this query's service and export key, so the export
                // rebuilds the same result.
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
                // This early return skips the one-time message below, so it stays in the buffer,
                // but finally still closes the buffer.
                return jspPage;
            }
            
            // The message is shown once and then cleared, so a refresh does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            // This runs on every path, including the early return after a failed search.
            buff.close();
        }
        return jspPage;
    }
    
    //根据未完成的销售订单，查询自制件和委外件中没有BOM的数据
    public IPage searchNoBOMByNotFinishOD() {
        // Same flow as searchNoBOM, but without the order number, the CheckOrdNum filter and the
        // OrdNum_ column.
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
     * This serves the export link built by both search pages.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TFrmBOM.searchNoBOM", "TFrmBOM.searchNoBOM");
    }

    public IPage batchExportBomDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                .setDownloadService(PdmServices.TAppBOM.DownloadBOMH_L1)
                .export("TFrmBOM.searchNoBOM", "TFrmBOM.batchExportBomDetail");
    }

    private void bomExcelAppend(DataSet data, UIForm form) {
        // A failed import throws with the service's message, which batchImportBom catches and
        // shows on the form.
        ServiceSign svr = PdmServices.TAppBOM.batchImportBom.callLocal(this, data);
        if (svr.isFail())
            throw new RuntimeException(svr.message());

        StringBuilder str = new StringBuilder();
        String strTbNos = svr.dataOut().head().getString("TBNos");
        String tmp = "";
        if (!Utils.isEmpty(strTbNos)) {
            // TBNos is a comma-separated list of order numbers, each rendered as a link to
            // TFrmBOM.modify.
            String[] tbNos = strTbNos.split(",");
            for (String tbNo : tbNos) {
                str.append(String.format("<a href='TFrmBOM.modify?tbNo=%s'>%s</a>", tbNo, tbNo)).append("，");
            }
            // This drops the one trailing full-width comma; "B1,B2" renders as the link for B1,
            // then "，", then the link for B2. When TBNos is empty, the completion line shows no
            // numbers.
            tmp = str.toString().substring(0, str.toString().length() - 1);
        }
        new UIText(form).setText(String.format("<p>BOM导入完成，单号：<br/>%s</p>", tmp));
    }
}
