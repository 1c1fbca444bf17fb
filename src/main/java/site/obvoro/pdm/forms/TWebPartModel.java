/*
 * A product model maintenance web form. It lists models with a search box, adds, edits or deletes
 * a model, assigns products to a model, lists the products already on a model, exports the list to
 * Excel or PDF, and parses uploaded Excel files. Each entry method builds a UICustomPage, reads
 * request and form values, calls a PdmServices.TAppPartModel function locally, and then renders
 * either the returned data or the service message. Per-user MemoryBuffers pass state between
 * requests. The "TWebPartModel.download_PartInfo" buffer holds the chosen model uid and a one-shot
 * message, and the "TWebPartModel" buffer carries the delete message back to the list. The
 * product-assignment pages stop when uid is empty, so a model must be opened through modifyModel
 * before they are used.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.FieldMark;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.itextpdf.text.DocumentException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.pdm.ui.PartClassField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Prototype scope makes Spring build a new instance each time the bean is obtained, instead of
 * sharing one instance.
 */
@Webform(module = "Pdm", name = "商品型号维护", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope("prototype")
@LastModified(name = "张伟", date = "2024-03-29")
public class TWebPartModel extends CustomForm {
    /**
     * Only importExcel uses this logger, to log the rows it parses from each uploaded file.
     */
    private static final Logger log = LoggerFactory.getLogger(TWebPartModel.class);

    /**
     * The list page has a single search box whose values go into the user's "TWebPartModel"
     * buffer. Those values are sent to the download service, and the result is shown as chunks on
     * a phone or as a grid on a PC. The page also carries the export links and shows any message
     * left in the buffer by a delete.
     */
    @Override
    public IPage execute() {
        // 自定义页面框架
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("商品型号维护");
        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "TWebPartModel.appendModel");

        // 自定义页面内容
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TWebPartModel")) {
            // Binding the form to buff ties the search values to the same per-user "TWebPartModel"
            // buffer that modifyModel writes its delete message into.
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            DataRow current = new DataRow();
            search.dataRow(current);
            // Non-strict mode lets the form's row hold fields that were not declared as blocks.
            search.strict(false); // 表单数据非严格模式
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // The whole search row (SearchText_ and anything else read into it) is the service
            // input. On failure, only the message is shown, with no list, toolbar or export links.
            ServiceSign svr = PdmServices.TAppPartModel.download.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Phones get stacked chunk blocks and PCs get a column grid. Both read the same Code_,
            // Name_, Remark_ and UID_ fields from dataOut.
            if (this.getClient().isPhone()) {
                // 手机端表格数据展现
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getRowString2("代码", "Code_"));
                // The link is computed when the block is rendered, from the UID_ of dataOut's
                // current row. It becomes the uid parameter that modifyModel reads as the model to
                // edit.
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TWebPartModel.modifyModel").putParam("uid", dataOut.getString("UID_"));
                    return url.getUrl();
                }));
                VuiBlock1101 block11 = new VuiBlock1101(chunk);
                block11.slot0(chunkStyle.getRowString2("名称", "Name_"));
                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                // PC端表格Grid数据展现
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);// 添加序号
                {
                    AbstractField col = new StringField(grid, "代码", "Code_", 4);
                    col.setMark(FieldMark.get("型号"));
                }
                new StringField(grid, "名称", "Name_", 6);
                new StringField(grid, "备注", "Remark_", 10);
                {
                    AbstractField opera = new OperaField(grid);
                    // Each row's "内容" link opens modifyModel with a uid query parameter.
                    opera.createText((record, html) -> {
                        String uid = svr.dataOut().getString("UID_");
                        html.print("<a href=\"%s?uid=%s\">内容</a>", "TWebPartModel.modifyModel", uid);
                    });
                }
            }

            // 左下角工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section0 = new UISheetHelp(toolbar);
            section0.addLine("点击内容链接，可以修改及删除型号，并查看和设置该型号下所包含的商品");

            UISheetUrl section1 = new UISheetUrl(toolbar);
            section1.addUrl().setName("商品品牌维护").setSite("TFrmPartBrand");
            section1.addUrl().setName("商品资料维护").setSite("TFrmPartInfo");

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // Both export links carry the service id and export key from the download call.
            // exportPdf uses that key to reload the saved input data.
            section2.addUrl().setName("导出excel").setSite("TWebPartModel.exportExcel").putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.setCaption("打印报表");
            section3.addUrl().setName("打印pdf").setSite("TWebPartModel.exportPdf").putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }
    
    /**
     * 点击导出excel按钮，跳转至当前方法 此方法将当前页面的字段及其数据导出excel文件
     * 
     * @return
     * @throws WorkingException
     */
    public IPage exportExcel() throws WorkingException {
        // The Excel export is handed to ExportExcelQueue built on this form. The service and
        // exportKey parameters it may need arrive on the request from execute's link.
        return new ExportExcelQueue(this).export("TWebPartModel", "TWebPartModel");
    }
    
    /**
     * 新增商品型号 点击新增时跳转至当前方法
     * 
     * @return
     */
    public IPage appendModel() {
        // One method both shows and handles the add form. Without an "opera" parameter it only
        // renders empty fields; a post made through the footer button saves the new model.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebPartModel", "商品型号维护");
        header.setPageTitle("新增商品型号");

        UIFormVertical form1 = jspPage.createForm();
        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form1.getId()));

        // The form posts back to this same method, so the submit branch below runs on the next
        // request.
        form1.setAction("TWebPartModel.appendModel");
        AbstractField col1 = new StringField(form1, "型号代码", "Code_");
        col1.setMark(FieldMark.get("型号"));
        col1.setRequired(true).setPlaceholder("不能为空").setAutofocus(true);
        AbstractField col2 = new StringField(form1, "型号名称", "Name_");
        col2.setRequired(true).setPlaceholder("不能为空");

        AbstractField col3 = new StringField(form1, "型号备注", "Remark_");

        // readAll loads the posted values into the fields. The checks below, and the redisplayed
        // form after a save, depend on them.
        form1.readAll();

        // 左下角操作链接、帮助信息
        UIToolbar toolbar = jspPage.getToolBar(this);

        PageHelp.get(toolbar, "TWebPartModel.append");

        UISheetUrl section = new UISheetUrl(toolbar);
        section.addUrl().setSite("TFrmPartBrand").setName("商品品牌维护");
        section.addUrl().setSite("TFrmPartInfo").setName("商品资料维护");

        // Any non-null opera value counts as a submit. The footer button sends "append", but the
        // value itself is not checked.
        String submit = this.getRequest().getParameter("opera");
        if (submit != null) {
            // These server-side checks repeat the required rule, so an empty code or name never
            // reaches the append service. The first empty field found stops processing and is the
            // only one reported.
            if ("".equals(col1.getString())) {
                jspPage.setMessage("型号代码不能为空！");
                return jspPage;
            }
            if ("".equals(col2.getString())) {
                jspPage.setMessage("型号名称不能为空！");
                return jspPage;
            }
            // The service receives only Code_, Name_ and Remark_. On failure its message is shown,
            // and the posted values stay in the form for correction.
            ServiceSign svr = PdmServices.TAppPartModel.append.callLocal(this,
                    DataRow.of("Code_", col1.getString(), "Name_", col2.getString(), "Remark_", col3.getString()));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            jspPage.setMessage(String.format("您已成功添加商品型号【%s】，如若需要可继续添加！", col1.getString()));
        }
        return jspPage;
    }

    /**
     * 根据UID修改对应商品型号
     * 
     * @return
     * @throws DataValidateException
     */
    public IPage modifyModel() throws DataValidateException {
        // Edits or deletes one model, whose uid is looked up through the download_PartInfo buffer.
        // That buffer is also where download_PartInfo, append_PartModel and modifyPartModel read
        // uid, so the model opened here fixes which model those pages act on. The second buffer is
        // used only to leave a message for the list page after a delete.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebPartModel", "商品型号维护");
        header.setPageTitle("修改商品型号");

        UIFormVertical form1 = jspPage.createForm();
        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form1.getId()));
        footer.addButton("删除", String.format("javascript:submitForm('%s','delete')", form1.getId()));
        
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TWebPartModel.download_PartInfo")) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TWebPartModel")) {
                // An empty uid throws DataValidateException before any form field is built or any
                // service is called.
                String uid = jspPage.getValue(buff, "uid");
                DataValidateException.stopRun("找不到您的商品型号，请确认是否存在！", "".equals(uid));
    
                form1.setAction("TWebPartModel.modifyModel");
                {
                    // The hidden field prints uid into the form, so saving or deleting posts the
                    // model id along with the other fields.
                    StringField col = new StringField(form1, "UID", "uid");
                    col.setHidden(true).createText((record, html) -> html.print(uid));
                }
                AbstractField col1 = new StringField(form1, "型号代码", "Code_");
                col1.setMark(FieldMark.get("型号"));
                // The code is read-only because the modify service receives only UID_, Name_ and
                // Remark_, so the code of an existing model cannot change here.
                col1.setReadonly(true);
                AbstractField col2 = new StringField(form1, "型号名称", "Name_");
                col2.setRequired(true).setPlaceholder("不能为空").setAutofocus(true);
                AbstractField col3 = new StringField(form1, "型号备注", "Remark_");
                form1.readAll();
    
                // The name is read before branching, because both the success message and the
                // delete-failure message quote it.
                String name = col2.getString();
                String submit = this.getRequest().getParameter("opera");
                if ("modify".equals(submit)) {
                    ServiceSign svr = PdmServices.TAppPartModel.modify.callLocal(this, DataRow.of("UID_", uid, "Name_", name, "Remark_", col3.getString()));
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.message());
                        return jspPage;
                    }
    
                    jspPage.setMessage(String.format("商品型号【%s】修改成功！", name));
                } else if ("delete".equals(submit)) {
                    // Any delete failure is reported as the model still being in use, and the
                    // service message is not shown. The form is refilled from whatever row the
                    // service returned.
                    ServiceSign svr = PdmServices.TAppPartModel.delete.callLocal(this, DataRow.of("UID_", uid));
                    if (svr.isFail()) {
                        jspPage.setMessage(String.format("当前商品型号【%s】还在使用，不允许删除！", name));
                        form1.setRecord(svr.dataOut().current());
                        return jspPage;
                    }
                    // The success message is written into the list page's buffer, and the redirect
                    // then lets execute show it once.
                    buff1.setValue("msg", String.format("商品型号【%s】删除成功！", name));
                    return new RedirectPage(this, "TWebPartModel");
                }
    
                // This reload runs on the first visit and after a successful modify. It replaces
                // the posted values with the stored record, so the form shows what was actually
                // saved.
                ServiceSign svr = PdmServices.TAppPartModel.download.callLocal(this, DataRow.of("UID_", uid));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
    
                form1.setRecord(svr.dataOut().current());
    
                // 左下角操作链接、帮助信息
                UIToolbar toolbar = jspPage.getToolBar(this);
    
                // This page reuses the help key of the add page.
                PageHelp.get(toolbar, "TWebPartModel.append");
    
                UISheetUrl section = new UISheetUrl(toolbar);
                section.addUrl().setSite("TFrmPartBrand").setName("商品品牌维护");
                section.addUrl().setSite("TFrmPartInfo").setName("商品资料维护");
    
                // This link passes the current uid to download_PartInfo, where products are
                // assigned to this model.
                UrlRecord url = section.addUrl();
                url.setName("设置商品型号");
                url.setSite("TWebPartModel.download_PartInfo");
                url.putParam("uid", uid);
            }
            return jspPage;
        }
    }
    
    /**
     * 点击【设置商品型号】链接，进入该页面进行该型号下商品设置
     * 
     * @return
     * @throws DataValidateException
     */
    public IPage download_PartInfo() throws DataValidateException {
        // Lists products, filtered by brand, class, text and row limit, with checkboxes for moving
        // them onto the current model. The selection is posted to append_PartModel, and each row
        // links to modifyPartModel. Any message that append_PartModel left in the buffer is shown
        // and cleared.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmNewSearch.css");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebPartModel", "商品型号维护");
        header.addLeftMenu("TWebPartModel.modifyModel", "修改商品型号");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("选择商品保存，即可变更型号为当前型号，原有型号将会被覆盖！");

        // 查询区填报内容（类别，品牌等信息）保存至缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TWebPartModel.download_PartInfo")) {
            // These script calls are page-side helpers: one toggles the search area, and one
            // handles select-all for the trailing checkboxes.
            jspPage.addScriptCode(html -> {
                // 搜索框控制显示与隐藏
                html.print("clearNearHidden();");
                // 控制列表尾部checkbox全选与取消
                html.print("trCheck();");
            });

            // The uid comes through the same buffer that modifyModel and append_PartModel use.
            // Without a model, DataValidateException ends the request.
            String uid = jspPage.getValue(buff, "uid");
            DataValidateException.stopRun("找不到您的商品型号，请确认是否存在！", "".equals(uid));

            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            url1.setName("商品基本资料");
            url1.setSite("TFrmPartInfo");

            UrlRecord url2 = section2.addUrl();
            url2.setName("同型号商品");
            url2.putParam("uid", uid);
            // This link passes uid to downloadModel, which lists the products already on this
            // model.
            url2.setSite("TWebPartModel.downloadModel");

            DataRow dataRow = new DataRow();
            // The row limit starts at 500 and is shown in the 载入笔数 field, where the user can
            // change it.
            dataRow.setValue("MaxRecord_", 500);
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false); // 表单数据非严格模式
            search.dataRow(dataRow);
            search.action("TWebPartModel.download_PartInfo");

            SsrFormStyleDefault style = search.defaultStyle();

            // Phones and PCs use different template ids and a different display mode for the
            // optional fields. The text condition uses display(0) in both cases.
            int display; // 组装查询区字段
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_download_PartInfo_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_download_PartInfo_search_pc");
            }

            // Brand and class are read-only inputs, filled only through their dialogs.
            search.addBlock(style.getString("商品品牌", "Brand_").dialog(DialogConfig.showBrandDialog())
                    .readonly(true)).display(display);
            search.addBlock(style.getString("商品类别", "partClass").dialog("showProductClassDialog")
                    .readonly(true).placeholder("请选择所有大类")).display(display);
            search.addBlock(style.getString("查询条件", "CheckText_").autofocus(true)).display(0);
            search.addBlock(style.getNumber("载入笔数", "MaxRecord_")).display(display);
            search.addBlock(style.getSubmitButton());
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // Copying into a separate row lets Class1_ to Class3_ be added for the service without
            // changing the search form's own row.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // The class path is split on "->". For example, "A->B->C" sets Class1_=A, Class2_=B
            // and Class3_=C, while "A->B" sets only the first two. An empty value still gives one
            // element, so Class1_ is set to "".
            String[] partClass = headIn.getString("partClass").split("->");
            if (partClass.length > 0)
                headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                headIn.setValue("Class3_", partClass[2]);
            ServiceSign svr = PdmServices.TAppPartModel.download_PartInfo.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // This form wraps the list, so the checked partCode boxes are posted together to
            // append_PartModel.
            UIForm acForm = new UIForm(jspPage.getContent());
            acForm.setId("part_form");
            acForm.setAction("TWebPartModel.append_PartModel");

            UIFooter footer = jspPage.getFooter();
            // The footer's check-all control targets every input named partCode.
            footer.setCheckAllTargetId("partCode");
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", acForm.getId()));

            if (this.getClient().isPhone()) {
                // 手机端表格数据展现
                VuiChunk chunk = new VuiChunk(acForm);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);//品名规格信息橡皮泥“块”
                // The checkbox value is the row's PartCode_, which becomes one entry of the
                // partCode array read by append_PartModel.
                block1.slot0(chunkStyle.getCheckboxIt("partCode", () -> dataOut.getString("PartCode_")));
                block1.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                block1.slot2(chunkStyle.getOpera(() -> {//修改信息
                    UrlRecord url = new UrlRecord();
                    url.setSite("TWebPartModel.modifyPartModel");
                    url.putParam("partCode", dataOut.getString("PartCode_"));
                    return url.getUrl();
                }).text("修改"));
                VuiBlock1101 block11 = new VuiBlock1101(chunk);
                block11.slot0(chunkStyle.getRowString2("型号名称 ", "ModelName_"));
                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getRowString2("型号代码 ", "ModelCode_"));
            } else {
                // PC端表格Grid数据展现
                DataGrid grid = jspPage.createGrid(acForm, dataOut); // 创建grid表格

                {
                    // On a PC, a custom column prints the same partCode checkbox that the phone
                    // layout uses.
                    CustomField select = new CustomField(grid, "选择", 2);
                    select.createText((record, html) -> {
                        html.print(String.format("<input type=\"checkbox\" name=\"partCode\" value=\"%s\" />",
                                record.getString("PartCode_")));
                    });
                }
                new DescSpecField(grid, "品名规格", "PartCode_");
                new StringField(grid, "型号代码 ", "ModelCode_", 4);
                new StringField(grid, "型号名称 ", "ModelName_", 4);
                {
                    OperaField opera = new OperaField(grid);
                    opera.setValue("修改");
                    opera.setWidth(2);
                    // Each row's "修改" link passes its PartCode_ as partCode to modifyPartModel.
                    opera.createUrl((record, url) -> {
                        url.setSite("TWebPartModel.modifyPartModel");
                        url.putParam("partCode", record.getString("PartCode_"));
                    });
                }
            }
            // A message left by append_PartModel is shown once and then reset to empty.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 在download_PartInfo页面选择商品后保存调用此方法，完成后跳转回download_PartInfo页面
     * 
     * @return
     */
    public IPage append_PartModel() {
        // Moves the checked products onto the current model and always redirects back to
        // download_PartInfo. The message for that page is left in the buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TWebPartModel.download_PartInfo")) {
            // The uid is read only from the buffer and never from the request. It is whatever
            // model modifyModel or download_PartInfo last set for this user.
            String uid = buff.getString("uid");

            String[] values = this.getRequest().getParameterValues("partCode");
            // If nothing is checked, there is no service call, only a message and a redirect.
            if (values == null || values.length == 0) {
                buff.setValue("msg", "请选择需要变更型号的商品！");
                return new RedirectPage(this, "TWebPartModel.download_PartInfo");
            }

            // The head carries the target model's UID_, and each checked code becomes one detail
            // row. Three checked boxes therefore give three PartCode_ rows.
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("UID_", uid);
            for (String partCode : values) {
                dataIn.append();
                dataIn.setValue("PartCode_", partCode);
            }
            // Success and failure take the same path: the outcome is only the message stored for
            // the next page.
            ServiceSign svr = PdmServices.TAppPartModel.append_PartInfoModel.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "商品型号更新成功！");
            }
            return new RedirectPage(this, "TWebPartModel.download_PartInfo");
        }
    }
    
    /**
     * 点击商品列表中的【修改】，进入此方法
     * @return
     * @throws DataValidateException
     * @throws WorkingException
     */
    public IPage modifyPartModel() throws DataValidateException, WorkingException {
        // Sets or clears one product's model. The product comes from partCode, and the current
        // model from the shared buffer. A successful save or clear returns to download_PartInfo.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebPartModel", "商品型号维护");
        header.setPageTitle("修改商品型号");
        
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("点击左下角按钮可修改、清除商品型号。");
        
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TWebPartModel.download_PartInfo")) {
            
            // The partCode comes from the row's link, while uid has to be in the buffer already.
            // Each check stops the request with its own message.
            String partCode = jspPage.getValue(buff, "partCode");
            String uid = buff.getString("uid");
            DataValidateException.stopRun("找不到您的商品型号，请确认是否存在！", "".equals(uid));
            DataValidateException.stopRun("找不到您的商品编号，请确认是否存在！", "".equals(partCode));
            
            // The breadcrumb back to the product list shows the model's name. Fetching it throws
            // WorkingException if the download service fails.
            String urlName = String.format("设置商品型号为:%s", this.getModelName(uid));
            header.addLeftMenu("TWebPartModel.download_PartInfo", urlName);
                
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TWebPartModel.modifyPartModel");
            search.setId("modify");
            
            // The stored product row fills the form before readAll, which gives the read-only
            // fields their values.
            DataRow headOut = this.getPatInfo(partCode);//根据partCode获取当前行其他信息
            
            search.setRecord(headOut);
            
            new StringField(search, "商品编号", "PartCode_").setReadonly(true);
            
            // This second field is bound to PartCode_, but its text is replaced with the
            // description and specification.
            StringField fdDescSpec = new StringField(search, "品名规格", "PartCode_");
            fdDescSpec.setReadonly(true);
            fdDescSpec.createText((record, html) -> {
                String desc = record.getString("Desc_");
                String spec = record.getString("Spec_");

                // The specification is appended only when it is non-empty. For example, Desc_
                // "Bolt" and Spec_ "M6" show "Bolt，M6", while an empty Spec_ shows just "Bolt".
                String descSpec = "".equals(spec) ? desc : desc + "，" + spec;
                html.print(descSpec);
            });
            // The model code is read-only and can only be changed through the model dialog. Its
            // posted value is what the modify branch saves.
            StringField fdModelCode = new StringField(search, "商品型号", "ModelCode_");
            fdModelCode.setDialog("showPartModeldDialog");
            fdModelCode.setReadonly(true);
                        
            search.readAll();
            
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", search.getId()));
            footer.addButton("清除", String.format("javascript:submitForm('%s','delete')", search.getId()));
            
            String submit = this.getRequest().getParameter("opera");
            // The product's model is set to the code from the dialog. On failure the page stays
            // open with the service message.
            if ("modify".equals(submit)) {
                ServiceSign svr = PdmServices.TAppPartModel.modify_PartInfoModel.callLocal(this, DataRow.of("Code_", partCode, "ModelCode_", fdModelCode.getString()));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                return new RedirectPage(this, "TWebPartModel.download_PartInfo");
            } else if ("delete".equals(submit)) {
                this.deletePartModel(partCode);
                return new RedirectPage(this, "TWebPartModel.download_PartInfo");
            }
        }
        return jspPage;
    }
    
    /**
     * Fetches one product by Code_ through the same download_PartInfo service as the product list.
     * It returns the row the result dataset is positioned on, or throws WorkingException if the
     * call fails.
     */
    private DataRow getPatInfo(String partCode) throws WorkingException {
        ServiceSign svr = PdmServices.TAppPartModel.download_PartInfo.callLocal(this, DataRow.of("Code_", partCode));
        if (svr.isFail()) {
            throw new WorkingException("找不到商品信息，请确认商品是否存在！");
        }
        return svr.dataOut().current();
    }
    
    /**
     * Removes a product's model by saving an empty ModelCode_. Callers get the service message as
     * a WorkingException.
     */
    public void deletePartModel(String partCode) throws WorkingException {
        ServiceSign svr = PdmServices.TAppPartModel.modify_PartInfoModel.callLocal(this, DataRow.of("Code_", partCode, "ModelCode_", ""));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
    }
    
    /**
     * 点击查看同型号商品，进入该方法
     * 
     * @return
     * @throws DataValidateException
     * @throws WorkingException
     */
    public IPage downloadModel() throws DataValidateException, WorkingException {
        // Lists the products already on a model. It keeps its own buffer,
        // "TWebPartModel.downloadModel", separate from the assignment pages, and takes uid from
        // the link in download_PartInfo.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TWebPartModel", "商品型号维护");
        header.addLeftMenu("TWebPartModel.modifyModel", "修改商品型号");

        // 查询区填报内容保存至缓存
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TWebPartModel.downloadModel")) {
            String uid = jspPage.getValue(buff, "uid");
            DataValidateException.stopRun("找不到您的商品型号，请确认是否存在！", "".equals(uid));
            // The title needs the model's name, so the download service is called once before the
            // list query.
            header.setPageTitle("【" + getModelName(uid) + "】已设商品");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TWebPartModel.downloadModel");
            new StringField(search, "商品搜索", "CheckText_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // The service receives UID_ together with the search row's fields, such as CheckText_.
            DataRow headIn = DataRow.of("UID_", uid);
            headIn.copyValues(search.current());
            ServiceSign svr = PdmServices.TAppPartModel.downloadModel.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, "品牌", "Brand_", 3);
            col1.setAlign("center");

            PartClassField col2 = new PartClassField(grid, "类别", "Class1_", 6);
            col2.setAlign("center");

            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setWidth(14);
            // An empty short name is set on the description column.
            col3.setShortName("");

            StringField col4 = new StringField(grid, "备注", "Remark_", 8);

            // On a phone, the grid is rearranged into lines: the row number with the description
            // first, then brand, class and remark each on its own line.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }
        }
        return jspPage;
    }
    
    /**
     * Looks up a model by UID_ through the list service and returns Name_ from the result. A
     * service failure becomes a WorkingException carrying its message.
     */
    private String getModelName(String uid) throws WorkingException {
        ServiceSign svr = PdmServices.TAppPartModel.download.callLocal(this, DataRow.of("UID_", uid));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        return ds.getString("Name_");
    }
    
    /**
     * The PDF is built from the same download service as the list page. Its input is rebuilt from
     * the JSON saved under the exportKey from execute's link, and a failed call exports the
     * service message instead.
     */
    public String exportPdf() throws IOException, DocumentException {
        ExportPdf export = new ExportPdf(this, getResponse());
        export.setTemplateId("TWebPartModel");

        String exportKey = this.getRequest().getParameter("exportKey");
        DataSet dataIn = new DataSet();
        // The saved input is read from the user's export-key buffer. dataIn is cleared before the
        // JSON is loaded.
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, getUserCode(), exportKey)) {
            dataIn.clear();
            dataIn.setJson(buff.getString("data"));
        }
        ServiceSign svr = PdmServices.TAppPartModel.download.callLocal(this, dataIn);
        if (svr.isOk()) {
            export.getTemplate().setDataSet(svr.dataOut());
            export.export();
        } else {
            export.export(svr.message());
        }

        // The output goes through the ExportPdf object created on the response, and null is
        // returned instead of a page.
        return null;
    }
    
    /**
     * 导入excel表格
     * @return
     */
    public IPage importExcel() throws IllegalArgumentException, SecurityException {
        // Shows an upload form. Depending on the posted data, it either returns an Excel template
        // or reads each uploaded file and logs the rows parsed from it. Errors are printed into
        // the form and do not stop the page.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader menus = jspPage.getHeader();
        menus.addLeftMenu("TWebPartModel", "商品型号维护");
        menus.setPageTitle("导入资料");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        // The multipart encoding is required for the file input to be posted.
        form.setEnctype("multipart/form-data");

        // 隐藏Input
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // The buttons are created without an owner and then attached to the form, with data
        // "true". The id "exportTemplate" is the field checked below to choose a template
        // download.
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("上传").setId("importFile");

        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TWebPartModel.importExcel");
            imp.init();
            // When the posted head has exportTemplate "true", the template is written instead of
            // the page, and null is returned.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            } else {
                // The column is shown counting from 1, so an error reported at getCol() 2 on row 5
                // prints as 第5行第3列.
                imp.setErrorHandle((err) -> {
                    new UIText(form).setText(String.format("<p>%s</p>",
                            String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage())));
                    return true;// 忽略当前错误，并向下一行继续校验
                });

            
                DataSet dset = imp.dataSet();
                // Each row of the import dataset is passed to readFileData, which returns that
                // file's parsed data.
                while (dset.fetch()) {
                    DataSet data = imp.readFileData(dset.current());
                    
                    //========导入调试代码========
                    log.info("{}", data);
                }
            }
        } catch (ColumnValidateException err) {
            // A column validation error that reaches this point is printed with the same row and
            // column format as the error handler.
            new UIText(form).setText(
                    String.format("<p>%s</p>", String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            // Any other failure shows only its message in the form.
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Passes funcId to the inherited callDefault and returns its result unchanged.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
