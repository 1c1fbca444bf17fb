/*
 * Web form for keeping pairs of a main product and a replacement product, each pair with a remark
 * and an enabled state. execute lists the pairs matching the search fields, append and modify show
 * vertical forms that post back to themselves, and importExcel uploads spreadsheet files and
 * passes their rows to the import service. Every read and write goes through a local
 * StockServices.SvrPartReplace call, and a failed call ends the request with the service's message
 * on the page. Per-user MemoryBuffer entries keyed by form name carry values between requests;
 * append and modify open the same "FrmPartReplace.modify" key.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 商品替换料维护
 */
@Webform(module = "Pdm", name = "商品替换料维护", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FrmPartReplace extends CustomForm {

    /**
     * Builds the list page: search box, result grid, edit links and an import link. The page is
     * rebuilt on every request from the buffer and the request values.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", "商品资料维护");
        header.setPageTitle("商品替换料维护");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("对商品替换料进行维护，是否启用");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "FrmPartReplace.append");

        // The "FrmPartReplace" buffer belongs to the current user and is closed by
        // try-with-resources. Besides the search values it holds a "msg" entry that is shown once
        // at the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartReplace")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmPartReplace");

            new StringField(search, "主商品", "PartCodeText_");
            new StringField(search, "替换商品", "RePartCodeText_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            // readAll must run before current() is passed to the service, so that PartCodeText_
            // and RePartCodeText_ hold the values typed into the search box.
            search.readAll();

            // The returned dataOut becomes the grid's data. On failure the page is returned
            // without a grid, and the import link below is never added.
            ServiceSign svr = StockServices.SvrPartReplace.search.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());

            ItField it = new ItField(grid);

            // col1 and col2 both read PartCode_. col1 shows the raw code, and DescSpecField shows
            // the product's name and spec for the same code.
            StringField col1 = new StringField(grid, "主商品编号", "PartCode_", 6);
            DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
            StringField col3 = new StringField(grid, "单位", "Unit_", 3);

            StringField col4 = new StringField(grid, "替换商品编号", "RePartCode_", 6);

            // Although bound to RePartCode_, this column's output is replaced by createText. It
            // prints a link to the PartInfo page for the replacement code, opening in a new
            // window, followed by its spec.
            StringField col5 = new StringField(grid, "品名规格", "RePartCode_", 12);
            col5.createText((record, html) -> {
                UrlRecord url = new UrlRecord();
                url.setSite("PartInfo");
                url.putParam("code", record.getString("RePartCode_"));
                url.setTarget("_blank");
                // Each value is escaped before printing. A ReDesc_ of "A<B" shows as "A&lt;B", so
                // text from the data cannot add markup to the page.
                html.print("<a href=\"%s\" target=\"%s\">%s</a> %s", escapeHtml(url.getUrl()), escapeHtml(url.getTarget()),
                        escapeHtml(record.getString("ReDesc_")), escapeHtml(record.getString("ReSpec_")));
            });

            StringField col6 = new StringField(grid, "单位", "ReUnit_", 3);
            StringField col8 = new StringField(grid, "备注", "Remark_", 8);
            BooleanField col7 = new BooleanField(grid, "状态", "Disable_", 4);
            col7.setBooleanText("启用", "停用");

            // The edit link passes the record's two codes as partcode and repartcode. These are
            // the two keys that modify reads through getValue.
            AbstractField opera = new OperaField(grid).setShortName("");
            opera.setValue("修改");
            opera.createUrl((record, url) -> {
                url.setSite("FrmPartReplace.modify");
                url.putParam("partcode", record.getString("PartCode_"));
                url.putParam("repartcode", record.getString("RePartCode_"));
            });

            // This toolbar entry links to importExcel. It is reached only when the search
            // succeeded.
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setSite("FrmPartReplace.importExcel").setName("从excel导入");

            // On a phone the columns are stacked into five lines per record, with name, spec and
            // the edit link first. On other clients the default row is kept, and beforeOutput
            // shows a line only when the record's Remark_ is not the empty string.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2, opera);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8);
            } else {
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }

            // The message is cleared in the buffer after it is shown, so it appears on one page
            // load only.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;

    }

    /**
     * Shows an empty entry form and, when it is posted back, adds one replacement pair through the
     * append service.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TBase", "基本资料");
        header.addLeftMenu("TFrmPartInfo", "商品资料维护");
        header.addLeftMenu("FrmPartReplace", "商品替换料维护");
        header.setPageTitle("商品替换料维护增加");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("可以新增商品替换料维护信息");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartReplace.modify")) {

            UIFormVertical form = jspPage.createForm();

            UIFooter footer = jspPage.getFooter();
            // The footer button submits this form by its id through the page's submitForm script,
            // with "append" as the second argument.
            footer.addButton("增加", String.format("javascript:submitForm('%s','append')", form.getId()));

            form.setAction("FrmPartReplace.append");
            CodeNameField col1 = new CodeNameField(form, "主商品编号", "PartCode_");
            // Both code fields are read-only, so their values come only from the product selection
            // dialog.
            col1.setDialog(DialogConfig.showProductDialog()).setReadonly(true);

            CodeNameField col2 = new CodeNameField(form, "替换商品编号", "RePartCode_");
            col2.setDialog(DialogConfig.showProductDialog()).setReadonly(true);

            new StringField(form, "备注", "Remark_");

            // If readAll yields an empty result, the blank form is returned without calling the
            // service. On a post, form.current() holds PartCode_, RePartCode_ and Remark_.
            if (Utils.isEmpty(form.readAll())) {
                return jspPage;
            }
            ServiceSign svr = StockServices.SvrPartReplace.append.callLocal(this, form.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // After a successful add the same form page is returned with a success message. It
            // does not go back to the list.
            jspPage.setMessage("增加商品替换料维护信息成功");
        }
        return jspPage;

    }

    /**
     * Loads one pair by its two codes, shows it for editing and saves the posted changes through
     * the modify service.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TBase", "基本资料");
        header.addLeftMenu("TFrmPartInfo", "商品资料维护");
        header.addLeftMenu("FrmPartReplace", "商品替换料维护");
        header.setPageTitle("商品替换料维护修改");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("可以修改商品替换料维护信息");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartReplace.modify")) {
            // Both keys must be non-empty. They come from the edit link's parameters or from
            // values kept in the "FrmPartReplace.modify" buffer.
            String partcode = jspPage.getValue(buff, "partcode");
            String repartcode = jspPage.getValue(buff, "repartcode");
            if (Utils.isEmpty(partcode) || Utils.isEmpty(repartcode)) {
                jspPage.setMessage("主商品编号或替换商品编号不可以为空");
                return jspPage;
            }
            // The pair is fetched by its composite key PartCode_ plus RePartCode_. The form is
            // built only if this succeeds.
            ServiceSign svr1 = StockServices.SvrPartReplace.download.callLocal(this, DataRow.of("PartCode_", partcode, "RePartCode_", repartcode));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            UIFormVertical form = jspPage.createForm();

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));

            // The loaded record is set before the fields are created, so that each field shows the
            // stored value.
            form.setRecord(svr1.dataOut().current());
            form.setAction("FrmPartReplace.modify");

            // The name part of each code field is filled with description and spec joined by a
            // space. For example, Desc_ "Bolt" and Spec_ "M6" give "Bolt M6".
            String descSpec1 = svr1.dataOut().getString("Desc_") + " " + svr1.dataOut().getString("Spec_");
            CodeNameField col1 = new CodeNameField(form, "主商品编号", "PartCode_");
            col1.setDialog(DialogConfig.showProductDialog());
            form.current().setValue(col1.getNameField(), descSpec1);

            String descSpec2 = svr1.dataOut().getString("ReDesc_") + " " + svr1.dataOut().getString("ReSpec_");
            CodeNameField col2 = new CodeNameField(form, "替换商品编号", "RePartCode_");
            col2.setDialog(DialogConfig.showProductDialog());
            form.current().setValue(col2.getNameField(), descSpec2);

            new StringField(form, "备注", "Remark_");
            new BooleanField(form, "是否启用", "Disable_");

            // Same post-back check as in append. A plain visit shows the loaded record without
            // saving.
            if (Utils.isEmpty(form.readAll())) {
                return jspPage;
            }
            ServiceSign svr = StockServices.SvrPartReplace.modify.callLocal(this, form.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // The saved codes are written back to the buffer. A later modify request without
            // parameters then loads this pair, including any code changed in this edit.
            buff.setValue("partcode", form.current().getString("PartCode_"));
            buff.setValue("repartcode", form.current().getString("RePartCode_"));
            jspPage.setMessage("修改商品替换料维护信息成功");
        }
        return jspPage;
    }

    /**
     * Shows an upload form. Depending on which button was posted, it either sends the import
     * template or imports each uploaded file through excelAppend.
     */
    public IPage importExcel() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TBase", "基本资料");
        header.addLeftMenu("TFrmPartInfo", "商品资料维护");
        header.addLeftMenu("FrmPartReplace", "商品替换料维护");
        header.setPageTitle("从Excel导入");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("注：若excel文件数据较多，建议您分多次进行导入！");
        section.addLine("制程栏位填写名称即可！");

        // The multipart encoding lets the file chosen in file1 be uploaded with the form.
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // The buttons are created without an owner and then attached to the form. Their data value
        // "true" is what ImportExcel's head later reports under exportTemplate or importFile,
        // telling the two actions apart.
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");

        // Clicking the import button writes a "please wait" message into spanMsg while the upload
        // runs.
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        try {
            // ImportExcel reads the multipart request. init must run before dataSet() is read, and
            // the template id selects the template used for export.
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("FrmPartReplace.import");
            imp.init();
            // The template is written straight to the response, so null is returned and no page is
            // rendered.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                // An empty head dataset means no file was uploaded.
                if (dataSet.eof())
                    jspPage.setMessage("请先选择需要导入的文件！");
                else {
                    // Each fetched row describes one uploaded file. readFileData turns that file
                    // into a dataset of sheet rows, which is then sent to the import service.
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        this.excelAppend(data, form);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including the WorkingException thrown by excelAppend, stops the loop
            // and shows its escaped message inside the form. Files handled before the failure
            // remain imported.
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
        }
        return jspPage;
    }

    /**
     * Copies the file's rows into a new DataSet and sends them in one importExcel service call. A
     * failure is turned into a WorkingException for importExcel to show, and each success adds one
     * completion line to the form.
     */
    private void excelAppend(DataSet data, UIForm form) throws WorkingException {
        DataSet headIn = new DataSet();
        headIn.appendDataSet(data);
        ServiceSign svr = StockServices.SvrPartReplace.importExcel.callLocal(this, headIn);
        if (svr.isFail())
            throw new WorkingException(svr.dataOut().message());
        new UIText(form).setText("<p>材料清单导入完成！</p>");
    }

    /**
     * Replaces the five HTML-significant characters and leaves all others as they are, e.g. "a<b"
     * becomes "a&lt;b". A null input returns null.
     */
    private static String escapeHtml(String text) {
        // Null is returned unchanged, so a null field value is passed on as null.
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * The requested function code is handed to the base form's callDefault, and its result is
     * returned unchanged.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
