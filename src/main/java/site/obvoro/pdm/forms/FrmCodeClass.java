/*
 * Maintains material-code categories and the material list under each one, through page actions
 * that hand a category code and messages to each other by way of per-user memory buffers. execute
 * lists categories; append, modify, updateFinal and delete manage one category's header, each
 * calling the matching PdmServices.SvrCodeClass service. downloadCodeClassList shows the
 * category's list with totals. Most list-changing actions (appendBody, replacePartCode,
 * modifyCodeClassList, deleteCodeClassList, deleteListBody, setSortByClass, saveData) download the
 * whole list with downloadCodeClass, change it in memory and send it back through modifyCodeClass.
 * They read the code from the "FrmCodeClass.downloadCodeClassList" buffer, so the list page must
 * have been opened first. Actions that redirect leave a "msg" value that the target page shows
 * once and then clears.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.DefaultProcCode;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Registered as a Pdm web form behind the base.product.manage permission. It is a prototype-scoped
 * Spring bean, so each lookup of the bean builds a new instance. As a ShoppingForm it receives the
 * products chosen in the selection page through appendBody.
 */
@Webform(module = "Pdm", name = "编码类别维护", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmCodeClass extends CustomForm implements ShoppingForm {

    /**
     * Renders the category list. Search values are read from the request into a VuiForm bound to
     * the "FrmCodeClass" buffer, and the matching rows come from the search service. They are
     * shown as cards on a phone or as a grid otherwise.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("编码类别维护");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "FrmCodeClass.append");

        // The "FrmCodeClass" buffer belongs to this list page. delete writes its success message
        // here, which is why the message check at the end of this block reads the same buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmCodeClass")) {
            jspPage.addScriptCode((html) -> html.println("trCheck();"));
            var search = new VuiForm(jspPage.getContent());
            var dataIn = new DataRow();
            // Default limit on the number of rows the search service returns. The search box is
            // bound to MaxRecord_ through maxRecord, so the user can change it.
            dataIn.setValue("MaxRecord_", 500);
            search.action("FrmCodeClass").buffer(buff).dataRow(dataIn).strict(false);
            // The code and name filters start hidden on a phone. On other clients they are offered
            // as optional fields and use a separate "_pc" template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            var formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            search.addBlock(formStyle.getString("大类代码", "Code_")).display(display);
            search.addBlock(formStyle.getString("大类名称", "Name_")).display(display);
            // The config is loaded before readAll, so values from the request, read on "submit",
            // are applied on top of it. search.dataRow() then carries both the filters and
            // MaxRecord_ to the service.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 获取数据集
            ServiceSign svr = PdmServices.SvrCodeClass.search.callLocal(this, search.dataRow());
            // A failed search shows only the service message, with no list.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (this.getClient().isPhone()) {
                // 手机的UI
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                var blockStyle = chunk.defaultStyle();
                var ssrChunkStyleCommon = new SsrChunkStyleCommon();
                // 第1行的内容
                {
                    var block = new VuiBlock310101(chunk);
                    block.slot0(blockStyle.getIt());
                    block.slot1(blockStyle.getRowString2("大类名称", "Name_"));
                    // The operations slot builds two links per card, one to the material list and
                    // one to the edit page. Both take Code_ from whatever row dataOut is on when
                    // the slot is rendered.
                    block.slot2(ssrChunkStyleCommon.getCustomHideTitle("操作", "_opera_", () -> {
                        UIUrl url = new UIUrl().setText("材料清单");
                        url.setSite("FrmCodeClass.downloadCodeClassList");
                        url.putParam("code", dataOut.getString("Code_"));

                        UIUrl url21 = new UIUrl().setText("内容");
                        url21.setSite("FrmCodeClass.modify");
                        url21.putParam("code", dataOut.getString("Code_"));

                        // The two links are joined with two non-breaking spaces so they sit side
                        // by side in one cell.
                        return String.format("%s&nbsp;&nbsp;%s", url, url21);
                    }));
                }

                // 第2行的内容
                {
                    var block1 = new VuiBlock2101(chunk);
                    block1.slot0(blockStyle.getRowString2("大类代码", "Code_"));
                    // Final_ is shown as 已确认 when true and 未确认 when false. The PC grid uses the
                    // same text through setBooleanText.
                    block1.slot1(blockStyle.getRowBoolean("确认否", "Final_").trueText("已确认").falseText("未确认"));
                }

                // 第3行的内容
                {
                    var block = new VuiBlock2101(chunk);
                    block.slot0(blockStyle.getRowString2("最大长度", "MaxLength_"));
                    block.slot1(blockStyle.getRowString2("流水号长度", "FlowLen_"));
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "大类代码", "Code_", 6);
                new StringField(grid, "大类名称", "Name_", 6);
                new StringField(grid, "最大长度", "MaxLength_", 6);
                new StringField(grid, "流水号长度", "FlowLen_", 6);
                BooleanField col5 = new BooleanField(grid, "确认否", "Final_", 4);
                col5.setBooleanText("已确认", "未确认");

                // Each row gets a "查看" link to modify and a "材料清单" link to downloadCodeClassList,
                // and both pass the row's Code_ as "code".
                OperaField opera = new OperaField(grid);
                opera.setShortName("").setName("查看");
                opera.createUrl((record, ui) -> {
                    ui.setSite("FrmCodeClass.modify");
                    ui.putParam("code", record.getString("Code_"));
                });

                OperaField opera2 = new OperaField(grid);
                opera2.setShortName("").setName("清单信息");
                opera2.setValue("材料清单");
                opera2.createUrl((record, ui) -> {
                    ui.setSite("FrmCodeClass.downloadCodeClassList");
                    ui.putParam("code", record.getString("Code_"));
                });
            }

            // One-shot message: an empty string means nothing is pending. Any other value is shown
            // once and then blanked in the buffer, so a reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }


    // 增加
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCodeClass", "编码类别维护");
        header.setPageTitle("增加");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("新增编码大类");

        UIFooter footer = jspPage.getFooter();
        // The save button submits form1 through the page script. This is what makes the "opera"
        // parameter present, which is checked below.
        footer.addButton("保存", "javascript:submitForm('form1', '1', 'FrmCodeClass.append')");

        UIFormVertical form = jspPage.createForm();
        form.setId("form1");
        form.setAction("FrmCodeClass.append");

        new StringField(form, "大类代码", "Code_");
        new StringField(form, "大类名称", "Name_");
        new StringField(form, "最大长度", "MaxLength_");
        new StringField(form, "流水号长度", "FlowLen_");
        // 读取浏览器数据并设定为某一行记录
        form.readAll();

        // 执行操作
        String submit = getRequest().getParameter("opera");
        // On a first visit "opera" is absent and only the empty form is returned. Only a submit
        // calls the service.
        if (submit != null) {
            ServiceSign svr = PdmServices.SvrCodeClass.append.callLocal(this, form.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                // After a failure the form is refilled from the head that was sent to the service,
                // so the user's input stays on screen next to the error message.
                form.setRecord(svr.dataIn().head());
                return jspPage;
            }
            // 新增成功，返回到修改页面继续编辑
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                    getUserCode(), "FrmCodeClass.modify")) {
                buff.setValue("msg", "新增成功！");
                return new RedirectPage(this, "FrmCodeClass.modify?code=" + svr.dataOut().head().getString("Code_"));
            }
        }
        return jspPage;
    }

    /**
     * Edits one category header. The code is read through getValue with the "FrmCodeClass.modify"
     * buffer; the same buffer carries messages from save, delete and updateFinal, which all
     * redirect here without a code parameter. The header is loaded with the download service.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCodeClass", "编码类别维护");
        header.setPageTitle("修改");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改编码大类");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCodeClass.modify")) {
            String code = jspPage.getValue(buff, "code");
            // An empty code stops the page with a message and nothing is downloaded. This happens,
            // for example, when the page is opened without "code" and no earlier step left one in
            // the buffer.
            if ("".equals(code)) {
                jspPage.setMessage("大类代码为空，请重新进入该页面！");
                return jspPage;
            }

            ServiceSign svr = PdmServices.SvrCodeClass.download.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataRow record = svr.dataOut().head();
            // Final_ decides both the footer buttons and which fields can be edited. A confirmed
            // category can only be revoked, not saved, confirmed again or deleted.
            boolean fnl = record.getBoolean("Final_");

            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.setCaption("基本资料");
            // The creator and updater lines link to UserInfo with the user code and show the name
            // fields AppName and UpdateName that come with the downloaded header.
            section1.addLine("建档人员：<a href=\"UserInfo?code=%s\">%s</a>", record.getString("AppUser_"),
                    record.getString("AppName"));
            section1.addLine("建档时间：" + record.getString("AppDate_"));
            section1.addLine("更新人员：<a href=\"UserInfo?code=%s\">%s</a>", record.getString("UpdateUser_"),
                    record.getString("UpdateName"));
            section1.addLine("更新时间：" + record.getString("UpdateDate_"));

            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.setCaption("相关操作");
            section2.addUrl().setName("材料清单").setSite("FrmCodeClass.downloadCodeClassList?code=" + code);

            UIFormVertical form = jspPage.createForm();
            form.setId("form1");
            form.setAction("FrmCodeClass.modify");
            form.setRecord(record);

            UIFooter footer = jspPage.getFooter();
            // Confirmed: only "撤销", which calls updateFinal with fnl=false. Not confirmed: "保存"
            // submits the form, "确认" calls updateFinal with fnl=true, and "删除" calls delete with
            // the code.
            if (fnl) {
                footer.addButton("撤销", String.format("FrmCodeClass.updateFinal?code=%s&fnl=false", code));
            } else {
                footer.addButton("保存", "javascript:submitForm('form1', '1', 'FrmCodeClass.modify')");
                footer.addButton("确认", String.format("FrmCodeClass.updateFinal?code=%s&fnl=true", code));
                footer.addButton("删除", "FrmCodeClass.delete?code=" + code);
            }

            // The category code is the key used by every service call, so it can never be edited.
            // The other fields lock only while the category is confirmed.
            new StringField(form, "大类代码", "Code_").setReadonly(true);
            new StringField(form, "大类名称", "Name_").setReadonly(fnl);
            new StringField(form, "最大长度", "MaxLength_").setReadonly(fnl);
            new StringField(form, "流水号长度", "FlowLen_").setReadonly(fnl);

            // 读取浏览器数据并配置为某一行记录
            form.readAll();
            // 执行操作
            String submit = getRequest().getParameter("opera");
            if (submit != null) {
                ServiceSign svr1 = PdmServices.SvrCodeClass.modify.callLocal(this, form.current());
                if (svr1.isFail()) {
                    jspPage.setMessage(svr1.dataOut().message());
                    form.setRecord(svr1.dataIn().head());
                    return jspPage;
                }
                // The redirect carries no code. The reloaded page gets it back through getValue
                // with this same buffer, and shows the stored message once.
                buff.setValue("msg", "保存成功！");
                return new RedirectPage(this, "FrmCodeClass.modify");
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }


    // 删除编码大类
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCodeClass");
             MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCodeClass.modify")) {
            String code = getRequest().getParameter("code");

            ServiceSign svr = PdmServices.SvrCodeClass.delete.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                buffModify.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmCodeClass.modify");
            }

            // For code "A01", for example, the list page shows "大类代码A01已删除！".
            buff.setValue("msg", String.format("大类代码%s已删除！", code));
            return new RedirectPage(this, "FrmCodeClass");
        }
    }

    // 编码大类确认/撤销
    public IPage updateFinal() {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCodeClass.modify")) {
            String code = jspPage.getValue(buff, "code");
            String fnl = jspPage.getValue(buff, "fnl");

            ServiceSign svr = PdmServices.SvrCodeClass.updateFinal.callLocal(this,
                    DataRow.of("Code_", code, "Final_", fnl));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else
                buff.setValue("msg", String.format("大类代码%s已%s！", code, "true".equals(fnl) ? "确认" : "撤销"));
            return new RedirectPage(this, "FrmCodeClass.modify");
        }
    }

    // 编码大类的详细清单维护
    public IPage downloadCodeClassList() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCodeClass", "编码类别维护");
        header.addLeftMenu("FrmCodeClass.modify", "修改");
        header.setPageTitle("材料清单");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("维护编码大类维护表材料清单");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCodeClass.downloadCodeClassList");
             MemoryBuffer modifyBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCodeClass.modify")) {
            String code = jspPage.getValue(buff, "code");
            // The code is copied into the modify buffer, so the header breadcrumb back to
            // FrmCodeClass.modify, which has no code parameter, finds this category. The copy
            // happens before the empty check, so an empty code is copied too.
            modifyBuff.setValue("code", code);
            if ("".equals(code)) {
                jspPage.setMessage("大类代码为空，请重新进入该页面！");
                return jspPage;
            }
            // Type 0 is the same argument that every downloadCodeClass call in this form uses. The
            // head holds the category fields and each row holds one material.
            ServiceSign svr = PdmServices.SvrCodeClass.downloadCodeClass.callLocal(this,
                    DataRow.of("Code_", code, "type", 0));

            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIFooter footer = jspPage.getFooter();
            // "增加" opens the product selector in add mode. selectProduct stores selectTag=add, and
            // later appendBody reads it to choose appending over replacing.
            footer.addButton("增加", String.format("FrmCodeClass.selectProduct?selectTag=add&code=%s", code));

            // A read-only header form above the list, filled from the downloaded head. Its fields
            // cannot be edited, so it only displays the category.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            search.setAction("FrmCodeClass.modify");
            search.setRecord(dataOut.head());

            new StringField(search, "大类代码", "Code_").setReadonly(true);
            new StringField(search, "大类名称", "Name_").setReadonly(true);
            new StringField(search, "最大长度", "MaxLength_").setReadonly(true);
            new StringField(search, "流水号长度", "FlowLen_").setReadonly(true);

            search.readAll();
            jspPage.setSearchWaitingId(search.getId());

            // 增加"保存"按钮，调用saveTran()方法
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            // The save button runs the saveTran script, which posts to FrmCodeClass.saveData. The
            // grid's edits are saved there as JSON rather than through a form submit.
            bt0.setType("button").setOnclick(String.format("saveTran('FrmCodeClass.saveData?',this)"));

            // 增加自动保存的JS文件并初始化自动保存
            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptCode((html) -> {
                html.println("trPosition();");
                // initTran is given the value from TranAutoSave.getSecond for the current user, as
                // a formatted string inside the script call.
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // 待删除单据的表体
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteCodeClassList");
            acform.setAction("FrmCodeClass.deleteCodeClassList");

            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            // With a page size of 10000, a list of up to 10000 rows shows on one page. The totals
            // below are summed over every row in any case.
            grid.getPages().setPageSize(10000);

            // 是否封档
            boolean status = dataOut.size() > 0 ? true : false;
            while (dataOut.fetch()) {
                if (!dataOut.getBoolean("Final_")) {
                    status = false;
                    break;
                }
            }

            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");

            StringField col6 = new StringField(grid, "单位", "Unit_", 2);

            AbstractField col7 = new StringField(grid, "制程代码", "ProcCode_", 0);
            // While sealed, the process, quantity, base, loss-rate and main-material columns
            // become read-only. The remark cell on the second line stays editable either way.
            col7.setReadonly(status);
            StringField col2 = new StringField(grid, "制程名称", "ProcName_", 4);
            col2.setShortName("制程");
            // Clicking the process name calls selectProcess with the name of the ProcCode_ field,
            // so the script knows which hidden code cell goes with the chosen process.
            col2.setOnclick(String.format("selectProcess(this,'%s')", col7.getField()));
            col2.setReadonly(status);

            DoubleField col3 = new DoubleField(grid, "用量", "AssNum_", 4);
            col3.getEditor().setOnUpdate("onGridEdit()");
            col3.setReadonly(status);
            DoubleField col4 = new DoubleField(grid, "底数", "BaseNum_", 4);
            col4.getEditor().setOnUpdate("onGridEdit()");
            col4.setReadonly(status);

            DoubleField col5 = new DoubleField(grid, "损耗率", "LoseRate_", 4);
            col5.getEditor().setOnUpdate("onGridEdit()");
            col5.setReadonly(status);
            BooleanField col8 = new BooleanField(grid, "主材", "MainMaterial_", 3);
            col8.setReadonly(status);

            OperaField opera = new OperaField(grid);
            opera.setName("查看");
            opera.setShortName("");
            opera.createUrl((record2, ui) -> {
                ui.setSite("FrmCodeClass.modifyCodeClassList");
                ui.putParam("code", record2.getString("Code_"));
                ui.putParam("it", record2.getString("It_"));
            });

            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(3);
            opera2.setField("opera2");
            opera2.setValue("备注");
            opera2.setName("备注");
            opera2.setShortName("");
            // The remark link toggles the element "tr<recNo>_1", built from the row's record
            // number; record 3, for example, gives 'tr3_1'.
            opera2.createUrl((record3, ui) -> ui.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record3.dataSet().recNo())));

            // Each record gets a second grid line, made of a blank cell followed by the editable
            // Remark_ cell.
            new StringField(grid.getLine(1), "", "blank");
            new StringField(grid.getLine(1), "备注", "Remark_", 2).setReadonly(false);

            // The blank first cell takes one column, so the remark spans the rest and the line runs
            // the full row width.
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            OperaField fdDelete = new OperaField(grid);
            fdDelete.setWidth(3);
            fdDelete.setField("fdDelete");
            fdDelete.setValue("删除");
            fdDelete.setShortName("");
            // The delete link calls the deleteAlter script with deleteListBody and the row's It_.
            // That action answers with a ResultMessage written to the response rather than a page.
            fdDelete.createUrl((record1, ui) -> ui.setSite(String.format("javascript:deleteAlter('FrmCodeClass.deleteListBody?',%s)", record1.getInt("It_"))));
            grid.addComponent(fdDelete);

            // On a phone, the fields are regrouped into four lines per record. Otherwise the
            // callback makes each line it is given visible only when the record's Remark_ is not
            // empty.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera, fdDelete);
                grid.addLine().addItem(col6, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col8).setTable(true);
            } else {
                grid.setBeforeOutput(line ->
                        {
                            line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                        }
                );
            }

            // While the list is not sealed, a CLQD shopping entry for this code is written with
            // the current row count. Once every row is confirmed, the entry is removed.
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (!status) {
                shop.write(TBType.CLQD, code, dataOut.size());
            } else {
                shop.delete(TBType.CLQD, code);
            }

            UIToolbar toolbar2 = jspPage.getToolBar();
            UISheetLine section2 = new UISheetLine(toolbar2);
            section2.setCaption("数据合计");


            double totalAssNum = 0;
            double totalBaseNum = 0;
            double totalLoseRate = 0;

            // The sealed check above left the cursor at the end, so first() resets it before the
            // totals loop walks every row again.
            dataOut.first();
            while (dataOut.fetch()) {
                totalAssNum += dataOut.getDouble("AssNum_");
                totalBaseNum += dataOut.getDouble("BaseNum_");
                // The loss rates are summed as plain numbers, not averaged: rows with 2 and 3 show
                // a total of 5.
                totalLoseRate += dataOut.getDouble("LoseRate_");
            }

            new StrongItem(section2).setName("用量").setValue(totalAssNum).setId("totalAssNum");
            new StrongItem(section2).setName("底数").setValue(totalBaseNum).setId("totalBaseNum");
            new StrongItem(section2).setName("损耗率").setValue(totalLoseRate).setId("totalLoseRate");

            // Both the sort and the import link pass Code_ from the downloaded head.
            // setSortByClass itself reads the code back from this page's buffer.
            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.addUrl().setSite("FrmCodeClass.setSortByClass")
                    .setName("按类别及品名规格排序")
                    .putParam("code", dataOut.head().getString("Code_"));
            section3.addUrl().setSite("FrmCodeClass.importExcel")
                    .setName("从excel导入")
                    .putParam("code", dataOut.head().getString("Code_"));

            // Shows, once, the message left in this buffer by delete, saveData's callers,
            // deleteCodeClassList or setSortByClass.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }


    /**
     * Opens the product selector for this list. selectTag from the request ("add" or "replace") is
     * remembered in the list buffer, so later requests of the selector that lack the parameter
     * keep the same mode for appendBody.
     */
    public IPage selectProduct() throws TBNotSupportException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCodeClass.downloadCodeClassList")) {
            String selectTag = getRequest().getParameter("selectTag");
            if (selectTag != null && !"".equals(selectTag)) {
                buff.setValue("selectTag", selectTag);
            } else
                selectTag = buff.getString("selectTag");
            // The selector returns to downloadCodeClassList as its owner page and posts back to
            // this same action.
            SelectPage gather = SelectPageFactory.get(this, "FrmCodeClass.selectProduct");
            gather.getMenuPath().put("FrmCodeClass.downloadCodeClassList", "类别材料清单");
            gather.setOwnerPage("FrmCodeClass.downloadCodeClassList");
            gather.setAction("FrmCodeClass.selectProduct");
            gather.setShowBackButton(true);
            UICustomPage jspPage = (UICustomPage) gather.execute();
            jspPage.getValue(buff, "replacePart");
            return jspPage;
        }
    }

    /**
     * Callback from the selection flow with the chosen items. "replace" in selectTag routes them
     * to replacePartCode; any other value, including empty, appends them. The message of any
     * exception is passed to the handle instead of being thrown.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCodeClass.downloadCodeClassList")) {
            String code = jspPage.getValue(buff, "code");
            String selectTag = jspPage.getValue(buff, "selectTag");
            if ("replace".equals(selectTag)) {
                this.replacePartCode(jspPage, sh, items, code, buff);
            } else {
                this.appendBody(sh, items, code);
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Appends the chosen products to the list and saves the whole list with modifyCodeClass. A
     * product already in the list stops every later item from being added, but the items before it
     * are still saved.
     */
    private void appendBody(ShoppingHandle sh, List<ShopRecord> items, String code) {
        ServiceSign svr = PdmServices.SvrCodeClass.downloadCodeClass.callLocal(this,
                DataRow.of("Code_", code, "type", 0));
        if (svr.isFail()) {
            sh.addMessage(svr.dataOut().message());
            return;
        }

        DataRow headOut = svr.dataOut().head();
        DataSet dataOut = svr.dataOut();

        DataSet dataIn = new DataSet();
        // dataIn starts as a copy of the downloaded head and rows, so the save sends the full list
        // with the new rows added.
        dataIn.head().copyValues(headOut);
        dataIn.appendDataSet(dataOut);

        String msg = "";
        String defProcCode = DefaultProcCode.getSetup(this);
        for (ShopRecord item : items) {
            final String partCode = item.getPartCode();
            final double num = item.getNum();
            // The duplicate check looks in the downloaded rows. The first duplicate sets msg, and
            // from then on every item is skipped by the continue. Items A (new), B (existing), C
            // (new) add only A, and B's message is reported.
            if (dataOut.locate("PartCode_", partCode)) {
                msg = msg + String.format("商品编号 %s 已存在，不用重复添加！", partCode);
            }
            if (!"".equals(msg))
                continue;
            // 判断是否有这个商品
            ServiceSign svr3 = StockServices.TAppPartStock.SelectProduct.callLocal(this, DataRow.of("PartCode_", partCode));
            if (svr3.isFail()) {
                sh.addMessage(svr3.dataOut().message());
                return;
            }
            DataSet data = svr3.dataOut();
            // 移到最后一笔，据此取得下一个序号
            dataIn.setRecNo(dataIn.size());
            // On an empty list eof() holds and numbering starts at 1. Otherwise the last row's It_
            // plus one is used: after a row with It_ 7, the new row gets 8.
            int it = dataIn.eof() ? 1 : dataIn.getInt("It_") + 1;
            dataIn.append();
            dataIn.setValue("CorpNo_", this.getCorpNo());
            dataIn.setValue("Code_", code);
            // New rows take the company's default process code, the chosen quantity as AssNum_, a
            // base of 1 and a loss rate of 0, and start unconfirmed.
            dataIn.setValue("ProcCode_", defProcCode);
            dataIn.setValue("PartCode_", partCode);
            dataIn.setValue("It_", it);
            dataIn.setValue("AssNum_", num);
            dataIn.setValue("BaseNum_", 1);
            dataIn.setValue("LoseRate_", 0);
            dataIn.setValue("Unit_", data.getString("Unit_"));
            dataIn.setValue("Final_", false);
            dataIn.setValue("AppUser_", this.getUserCode());
            dataIn.setValue("AppDate_", new Datetime());
            dataIn.setValue("UpdateUser_", this.getUserCode());
            dataIn.setValue("UpdateDate_", new Datetime());
        }
        ServiceSign svr2 = PdmServices.SvrCodeClass.modifyCodeClass.callLocal(this, dataIn);
        if (svr2.isFail()) {
            sh.addMessage(svr2.dataOut().message());
            return;
        }
        // Even when a duplicate was reported, the rows added before it are saved. The result is
        // set to true only when there was no message, and the count reported is the full list size
        // after appending.
        if (!"".equals(msg)) {
            sh.addMessage(msg);
        } else {
            sh.addMessage("添加成功！");
            sh.setResult(true);
            sh.setNum(dataIn.size());
        }
    }

    /**
     * Replaces one material in the list with the chosen product. The replaced part code comes from
     * "replacePart" in the list buffer. Unlike appendBody, nothing is saved if any message is
     * raised.
     */
    private void replacePartCode(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items, String code,
                                 MemoryBuffer buff) {
        String replacePart = jspPage.getValue(buff, "replacePart");
        // Exactly one chosen item is needed. Zero or several items return with a message and
        // change nothing.
        if (items.size() != 1) {
            sh.addMessage("请您一次只选择一个商品进行替换！");
            return;
        }
        ServiceSign svr = PdmServices.SvrCodeClass.downloadCodeClass.callLocal(this,
                DataRow.of("Code_", code, "type", 0));
        if (svr.isFail()) {
            sh.addMessage(svr.dataOut().message());
            return;
        }

        DataRow headOut = svr.dataOut().head();
        DataSet dataOut = svr.dataOut();

        DataSet dataIn = new DataSet();
        dataIn.head().setValue("Code_", code);
        dataIn.appendDataSet(dataOut);
        // The head's Code_ set above is followed by a copy of the downloaded head, so the saved
        // head is the service's head.
        dataIn.head().copyValues(headOut);
        String msg = "";
        String newPartCode = "";
        for (ShopRecord item : items) {
            newPartCode = item.getPartCode();
            // A product that is already in the list cannot be the replacement, because the list
            // would then hold it twice.
            if (dataIn.locate("PartCode_", newPartCode)) {
                msg = msg + String.format("商品 %s 已存在于材料使用清单中，无法替换！", newPartCode);
            }
            if (!"".equals(msg))
                continue;
            // This locate also positions the cursor on the row that the setValue calls below
            // change. If replacePart is not in the list, no row changes and a message is reported
            // instead of saving.
            if (dataIn.locate("PartCode_", replacePart)) {
                // 判断是否有这个商品
                ServiceSign svr3 = StockServices.TAppPartStock.SelectProduct.callLocal(this,
                        DataRow.of("PartCode_", newPartCode));
                if (svr3.isFail()) {
                    sh.addMessage(svr3.dataOut().message());
                    return;
                }

                DataSet data = svr3.dataOut();
                // Only the part code, its unit and the update user and date change. Quantity,
                // base, loss rate, process, position It_ and remark stay as they were on the
                // replaced row.
                dataIn.setValue("PartCode_", newPartCode);
                dataIn.setValue("Unit_", data.getString("Unit_"));
                dataIn.setValue("UpdateDate_", new Datetime());
                dataIn.setValue("UpdateUser_", this.getUserCode());
            } else {
                msg = msg + String.format("商品 %s 不在材料使用清单中，无法替换！", replacePart);
            }
        }
        // Any message, whether for a duplicate or for a missing original, means the list is not
        // saved at all.
        if (!"".equals(msg)) {
            sh.addMessage(msg);
        } else {
            ServiceSign svr2 = PdmServices.SvrCodeClass.modifyCodeClass.callLocal(this, dataIn);
            if (svr2.isFail()) {
                sh.addMessage(svr2.dataOut().message());
                return;
            } else {
                sh.setResult(true);
                sh.addMessage(String.format("商品 %s 已成功替换为商品 %s ！", replacePart, newPartCode));
            }
        }
    }

    // 修改单身的表身的内容
    public IPage modifyCodeClassList() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCodeClass.modify", "修改");
        header.addLeftMenu("FrmCodeClass.downloadCodeClassList", "材料清单");
        header.setPageTitle("修改单身明细");

        UIFooter footer = jspPage.getFooter();

        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCodeClass.downloadCodeClassList");
        // The buffer is declared outside and closed by this try-with-resources, so every return
        // below still closes it.
        try (buff) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmCodeClass.modifyCodeClassList");
            search.setId("modifyCodeClassList");
            String code = jspPage.getValue(buff, "code");
            ServiceSign svr = PdmServices.SvrCodeClass.downloadCodeClass.callLocal(this,
                    DataRow.of("Code_", code, "type", 0));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            int status = dataOut.head().getInt("Status_");
            String it = jspPage.getValue(buff, "it");
            // A missing or empty row number stops the page with a message before any form field is
            // built.
            if (it == null || "".equals(it)) {
                jspPage.setMessage("序不允许为空！");
                return jspPage;
            }
            // Only when the head's Status_ is 0 are the save and delete buttons added. Save
            // submits the form with "modify"; delete calls deleteCodeClassList with this row's
            // It_.
            if (status == 0) {
                footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", search.getId()));
                footer.addButton("删除", "FrmCodeClass.deleteCodeClassList?it=" + it);
            }
            dataOut.first();
            // If no row has this It_, no record is set, and the form shows empty fields.
            if (dataOut.locate("It_", it)) {
                search.setRecord(dataOut.current());
            }
            StringField col1 = new StringField(search, "商品编号", "PartCode_");
            col1.setReadonly(true);
            // The shown text is Desc_, followed by a full-width comma and Spec_ when Spec_ is not
            // empty: Desc_ "螺丝" with Spec_ "M3" shows "螺丝，M3".
            new StringField(search, "品名规格", "descSpec").createText((rs, html) -> {
                String descSpec = rs.getString("Desc_");
                String spec = rs.getString("Spec_");
                if (!"".equals(spec))
                    descSpec += "，" + spec;
                html.println(descSpec);
            }).setReadonly(true);
            new StringField(search, "单位", "Unit_").setReadonly(true);
            CodeNameField col3 = new CodeNameField(search, "制程名称", "ProcCode_");
            col3.setNameField("ProcName_");
            col3.setDialog("showBOMProcessDialogDialog");
            col3.setReadonly(true);
            DoubleField col4 = new DoubleField(search, "用量", "AssNum_");
            col4.setAutofocus(true);
            col4.setOnclick("this.select()");
            DoubleField col5 = new DoubleField(search, "底数", "BaseNum_");
            col5.setOnclick("this.select()");
            DoubleField col6 = new DoubleField(search, "损耗率", "LoseRate_");
            col6.setOnclick("this.select()");

            BooleanField col13 = new BooleanField(search, "主材", "MainMaterial_");
            new StringField(search, "备注", "Remark_");
            CodeNameField col9 = new CodeNameField(search, "更新人员", "UpdateUser_");
            col9.setNameField("UpdateName");
            col9.setReadonly(true);
            StringField col10 = new StringField(search, "更新日期", "UpdateDate_");
            col10.setReadonly(true);
            CodeNameField col11 = new CodeNameField(search, "建档人员", "AppUser_");
            col11.setNameField("AppName");
            col11.setReadonly(true);

            StringField col12 = new StringField(search, "建档日期", "AppDate_");
            col12.setReadonly(true);

            // 读取浏览器数据, 并配置当前行的记录
            search.readAll();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section0 = new UISheetHelp(toolbar);
            section0.addLine("请依照实际情况填写 ");
            section0.addLine("一次只能替换一个商品");

            // 商品替换
            if (status == 0) {
                UISheetUrl section1 = new UISheetUrl(toolbar);
                UrlRecord url1 = section1.addUrl();
                url1.setName("商品替换");
                url1.setSite("FrmCodeClass.selectProduct");
                url1.putParam("selectTag", "replace");
                // The link sends this row's part code as replacePart and selectTag=replace.
                // selectProduct stores the mode, and replacePartCode later swaps this part for the
                // one chosen.
                url1.putParam("replacePart", col1.getString());
            }

            // 判断用户是否修改
            String submit = getRequest().getParameter("opera");
            // The save runs only when "opera" is not empty and the row exists. locate moves the
            // cursor to that row, so copyRecord overwrites it with the form values.
            if (submit != null && !"".equals(submit) && dataOut.locate("It_", it)) {
                dataOut.copyRecord(search.current());
                DataSet dataIn2 = new DataSet();
                dataIn2.head().copyValues(dataOut.head());
                // The main-material checkbox value is also written into the head that goes with
                // the full list to modifyCodeClass.
                dataIn2.head().setValue("MainMaterial_", col13.getBoolean());
                dataIn2.appendDataSet(dataOut);
                ServiceSign svr2 = PdmServices.SvrCodeClass.modifyCodeClass.callLocal(this, dataIn2);
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.dataOut().message());
                } else {
                    jspPage.setMessage("保存成功!");

                }
            }
            return jspPage;
        }
    }


    /**
     * Removes one list row and renumbers the rest, then saves the full list and redirects to the
     * list page with the result in its buffer. The row number comes from the "it" request
     * parameter.
     */
    public IPage deleteCodeClassList() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCodeClass.downloadCodeClassList")) {
            String code = jspPage.getValue(buff, "code");
            String it = getRequest().getParameter("it");
            ServiceSign svr = PdmServices.SvrCodeClass.downloadCodeClass.callLocal(this,
                    DataRow.of("Code_", code, "type", 0));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmCodeClass.downloadCodeClassList");
            }
            DataSet dataOut = svr.dataOut();
            // If no row has this It_, nothing is removed, but the list is still renumbered and
            // saved.
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }
            dataOut.first();
            while (dataOut.fetch()) {
                // Rows are renumbered to their position, so It_ stays 1..n without gaps: deleting
                // row 2 of 1, 2, 3 leaves 1, 2.
                dataOut.setValue("It_", dataOut.recNo());
            }

            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);

            ServiceSign svr2 = PdmServices.SvrCodeClass.modifyCodeClass.callLocal(this, dataIn);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.dataOut().message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
            return new RedirectPage(this, "FrmCodeClass.downloadCodeClassList");
        }
    }

    /**
     * Does the same delete and renumbering as deleteCodeClassList, for the script-driven delete
     * link. It prints a ResultMessage to the response and returns null, so no page is rendered.
     */
    public IPage deleteListBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);

        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCodeClass.downloadCodeClassList")) {
            String code = jspPage.getValue(buff, "code");
            String it = getRequest().getParameter("it");
            ServiceSign svr = PdmServices.SvrCodeClass.downloadCodeClass.callLocal(this,
                    DataRow.of("Code_", code, "type", 0));
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                // On a failed download the message is written at once, and the later print after
                // the try block is never reached.
                return null;
            }

            DataSet dataOut = svr.dataOut();
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }
            dataOut.first();
            while (dataOut.fetch()) {
                dataOut.setValue("It_", dataOut.recNo());
            }
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);

            ServiceSign svr2 = PdmServices.SvrCodeClass.modifyCodeClass.callLocal(this, dataIn);
            if (svr2.isFail()) {
                rm.setMessage(svr2.dataOut().message());
                rm.setResult(false);
            } else {
                rm.setMessage("删除成功！");
                rm.setResult(true);
            }
        }
        // The result is true only when the save succeeded.
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Saves the list again in the row order returned by getSortData, with It_ rewritten to each
     * row's new position. It then redirects to the list page with a message in its buffer.
     */
    public IPage setSortByClass() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCodeClass.downloadCodeClassList")) {
            String code = jspPage.getValue(buff, "code");
            if ("".equals(code)) {
                // The code is empty here, so the %s in this message adds nothing to the text.
                jspPage.setMessage(String.format("缓存出错，找不到要修改的单号%s！", code));
                return jspPage;
            }
            ServiceSign svr = PdmServices.SvrCodeClass.getSortData.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmCodeClass.downloadCodeClassList");
            }
            DataSet dataOut = svr.dataOut();

            DataSet dataSort = new DataSet();
            dataOut.first();
            while (dataOut.fetch()) {
                dataSort.append();
                dataSort.copyRecord(dataOut.current());
                // It_ is taken from the row's position in dataSort: rows that arrive as It_ 3, 1,
                // 2 are stored as 1, 2, 3 in the returned order.
                dataSort.setValue("It_", dataSort.recNo());
            }
            dataSort.head().copyValues(dataOut.head());
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dataSort.head());
            dataIn.appendDataSet(dataSort);
            ServiceSign svr2 = PdmServices.SvrCodeClass.modifyCodeClass.callLocal(this, dataIn);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.dataOut().message());
            } else {
                buff.setValue("msg", "按类别及品名规格排序成功！");
            }
            return new RedirectPage(this, "FrmCodeClass.downloadCodeClassList");
        }
    }

    // 将excel导入
    public IPage importExcel() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCodeClass.modify", "修改");
        header.addLeftMenu("FrmCodeClass.downloadCodeClassList", "材料清单");
        header.setPageTitle("从Excel导入");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("注：若excel文件数据较多，建议您分多次进行导入！");
        section.addLine("制程栏位填写名称即可！");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setEnctype("multipart/form-data");
        // The hidden "code" field carries the category code from the link into the multipart post.
        // That is where the import branch reads it back, from the import head.
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("code", getRequest().getParameter("code"));

        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // The buttons set their data to "true", so a click submits exportTemplate=true or
        // importFile=true. These are the flags tested below.
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");

        jspPage.addScriptCode((html) -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmPartSpec.import");
            imp.init();

            // 下载模版
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }

            // 导入数据
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                String code = imp.dataSet().head().getString("code");
                // No records in the import dataset means no file was chosen, and only a message is
                // shown.
                if (dataSet.eof()) {
                    // 先判断用户是否导入文件
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    // Each uploaded record is read into its own DataSet and imported separately.
                    // The first failure throws out of the loop, so later records are not imported,
                    // and the error text is shown on the form.
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        this.excelAppend(data, form, code);
                    }
                }
            }
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Sends one set of imported rows to the importMaterial service under the given category code.
     * A failure is turned into a WorkingException for importExcel to show; a success adds a
     * completion line to the form.
     */
    private void excelAppend(DataSet data, UIForm form, String code) throws WorkingException {
        // 给head赋值
        DataSet headIn = new DataSet();
        headIn.head().setValue("Code_", code);
        headIn.appendDataSet(data);

        ServiceSign svr = PdmServices.SvrCodeClass.importMaterial.callLocal(this, headIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.dataOut().message());
        }
        new UIText(form).setText("<p>材料清单导入完成！</p>");
    }

    /**
     * Auto-save target of the list grid. The "data" parameter holds a JSON DataSet whose head
     * overrides the list head and whose rows replace the saved rows with the same It_. The reply
     * is a JSON ResultMessage.
     */
    public IPage saveData() {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet().setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCodeClass.downloadCodeClassList")) {
            // The code is read straight from the list buffer, so this only works after
            // downloadCodeClassList has put it there.
            String code = buff.getString("code");
            ServiceSign svr = PdmServices.SvrCodeClass.downloadCodeClass.callLocal(this,
                    DataRow.of("Code_", code, "type", 0));
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
                return new JsonPage(this).setData(rm);
            }
            DataSet dataOut = svr.dataOut();
            dataOut.head().copyValues(dataSet.head());
            dataSet.first();
            while (dataSet.fetch()) {
                // Every posted row must match an existing It_. The first one that does not returns
                // its number in the message, and nothing is saved.
                if (dataOut.locate("It_", dataSet.getInt("It_"))) {
                    dataOut.copyRecord(dataSet.current());
                } else {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    return new JsonPage(this).setData(rm);
                }
            }
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);
            ServiceSign svr2 = PdmServices.SvrCodeClass.modifyCodeClass.callLocal(this, dataIn);
            if (svr2.isFail()) {
                rm.setMessage(svr2.dataOut().message());
            } else {
                // The result is set to true only after the full list has been saved.
                rm.setResult(true);
                rm.setMessage("保存成功！");
            }
            return new JsonPage(this).setData(rm);
        }
    }

    /**
     * Passes the requested function id to the base class's callDefault and returns its result.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);

    }

}
