/*
 * Maintains part assemblies: a header with code, name, remark and enable flag, plus body rows
 * listing material part codes with a usage quantity. The default page lists assemblies; appendHead
 * creates a header and redirects to modify. modify shows the header and body and locks editing
 * once the assembly is enabled. saveData, appendBody, deleteBody and copyAssembly each call one
 * service and then report or redirect back to modify. Requests share state through per-user
 * MemoryBuffer keys: the "FrmPartAssembly.modify" buffer holds the current code and a one-shot
 * "msg" that the next render shows and then clears.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ImportExcelPage;
import site.obvoro.common.core.excel.ImportResult;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/*
 * 料品组件管理
 */

@Webform(module = "Pdm", name = "料品组件管理", group = MenuGroupEnum.日常操作)
@Permission("make.base.data")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-04-07")
public class FrmPartAssembly extends CustomForm implements IimportExcel {

    /**
     * Builds the list page: it reads buffered search criteria, calls the search service with them,
     * then renders a chunk layout on phones or a grid on PCs.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        // 底栏
        UIFooter footer = jspPage.getFooter();
        // "增加" opens appendHead to create a new assembly header.
        footer.addButton("增加", "FrmPartAssembly.appendHead");

        // 工具栏
        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section1 = new UISheetHelp(toolBar);
        section1.addLine("料品组件用于管理成品或半成品的组成材料，可以用于BOM表材料清单的导入");

        UISheetUrl section = new UISheetUrl(toolBar);
        // Links to importExcel, which builds the Excel import page further down.
        section.addUrl().setName("批次导入").setSite("FrmPartAssembly.importExcel");

        // Buffer key "FrmPartAssembly" is also where appendBody writes its "missing code" message,
        // so that message is shown here; try-with-resources closes the buffer on every return
        // path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmPartAssembly")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // 輸入搜索內容
            search.addBlock(style.getSearchTextButton().field("search_text_"));
            // Phones keep the date and status blocks hidden by default, while PCs make them
            // selectable; each device also gets its own template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // 日期
            search.addBlock(style.getDateRange("日期", "start_date_", "end_date_").required(true))
                    .display(display);
            // Defaults the range to the current month, from its first day to its last day; these
            // values are set before loadConfig and readAll run.
            search.dataRow().setValue("start_date_", new FastDate().toMonthBof());
            search.dataRow().setValue("end_date_", new FastDate().toMonthEof().toFastDate());
            // 启用状态
            search.addBlock(style.getString("状态", "enable_")
                            .toMap("", "全部")
                            .toMap("true", "启用")
                            .toMap("false", "停用"))
                    .display(display);
            search.loadConfig(this);
            // Fills the search row from the request, using the submit button names "submit" and
            // "search".
            search.readAll(this.getRequest(), "submit", "search");

            // 查询数据
            ServiceSign svr = PdmServices.SvrPartAssembly.search.callLocal(this, search.dataRow());
            if (svr.isFail())
                return jspPage.setMessage(svr.message());

            DataSet dataOut = svr.dataOut();

            // One-shot message left by another action: it is shown once and then blanked in the
            // buffer, so a refresh does not repeat it.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            if (this.isPhone()) { // 手机模式
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                // The URL lambda reads code_ from dataOut's current record, so it yields the code
                // of whichever row is being rendered when it is called.
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmPartAssembly.modify")
                            .putParam("code", dataOut.getString("code_"));
                    return url.getUrl();
                }));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString2("组件编号", "code_"));
                block2.slot1(chunkStyle.getRowString2("组件名称", "name_"));

                // 啟用狀態
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowBoolean("状态", "enable_")
                        .trueText("已启用").falseText("已停用"));
                block3.slot1(chunkStyle.getRowString2("备注", "remark_"));

                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString2("建档时间", "create_time_"));
            } else { // 电脑模式
                // PC layout: one grid row per assembly, with an operation column at the end.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                new ItField(grid);
                new StringField(grid, "组件编号", "code_", 4);
                new StringField(grid, "组件名称", "name_", 10);
                new BooleanField(grid, "状态", "enable_", 2)
                        .setBooleanText("已启用", "已停用");
                new StringField(grid, "备注", "remark_", 6);
                new DateTimeField(grid, "建档时间", "create_time_", 5);

                // Each row's "内容" link opens modify with that row's code_ as the code parameter.
                new OperaField(grid).setValue("内容").createUrl((ds, url) -> {
                    url.setSite("FrmPartAssembly.modify")
                            .putParam("code", ds.getString("code_"));
                });
            }
        }
        return jspPage;
    }

    // 新增表头
    public IPage appendHead() {
        // Creates an assembly header. It runs either when the form is posted with opera=append, or
        // immediately when a partCode parameter names an existing stock part.
        UICustomPage jspPage = new UICustomPage(this);

        // 头菜单
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("增加");
        header.addLeftMenu("FrmPartAssembly", "料品组件管理");

        // 底菜单
        UIFooter footer = jspPage.getFooter();

        String partCode = this.getRequest().getParameter("partCode");

        // Not in try-with-resources; the finally block below closes it, so it is released on the
        // redirect, the early returns and the normal return.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmPartAssembly.appendHead");
        try {
            // 查询框架
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setSearchTitle("内容");
            new StringField(search, "组件代码", "code_");
            new StringField(search, "组件名称", "name_").setRequired(true);
            new StringField(search, "备注", "remark_");

            // 底部工具
            footer.addButton("保存", String.format("javascript:submitForm('%s','append')", search.getId()));

            search.readAll();
            String submit = this.getRequest().getParameter("opera");
            // Either condition creates the header; with a partCode present, no form submission is
            // needed.
            if ("append".equals(submit) || Utils.isNotEmpty(partCode)) {
                String code = this.getRequest().getParameter("code_");
                String name = this.getRequest().getParameter("name_");
                String remark = this.getRequest().getParameter("remark_");
                if (Utils.isNotEmpty(partCode)) {
                    // Looks up the stock part under key Code_; if the lookup fails, the message is
                    // put on the page and nothing is created.
                    ServiceSign stockSvr = StockServices.TAppPartStock.download.callLocal(this, DataRow.of("Code_", partCode));
                    if (stockSvr.isFail(jspPage::setMessage)) {
                        return jspPage;
                    }
                    String desc = stockSvr.dataOut().getString("Desc_");
                    String spec = stockSvr.dataOut().getString("Spec_");

                    code = partCode;
                    // Name is the description alone when spec is empty, otherwise "desc,spec"; for
                    // example desc "Bolt" and spec "M6" give "Bolt,M6". The code becomes partCode,
                    // and remark still comes from the request.
                    name = Utils.isEmpty(spec) ? desc : String.join(",", desc, spec);
                }

                ServiceSign svr = PdmServices.SvrPartAssembly.appendHead.callLocal(this, DataRow.of("code_", code, "name_", name, "remark_", remark));
                if (svr.isFail())
                    return jspPage.setMessage(svr.message());

                DataSet dataOut = svr.dataOut();
                // Redirects with the code_ returned in the service's head output, not the code
                // that was submitted.
                return new RedirectPage(this,
                        String.format("FrmPartAssembly.modify?code=%s", dataOut.head().getString("code_")));
            }
        } finally {
            buff.close();
        }
        return jspPage;
    }

    // 修改
    public IPage modify() {
        // Edit page for one assembly: the header form sits above a grid of body rows. The enable_
        // flag decides whether fields are read-only and which buttons appear.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("修改");
        header.addLeftMenu("FrmPartAssembly", "料品组件管理");
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolBar = jspPage.getToolBar();

        jspPage.addScriptFile("js/base/product/FrmPartAssembly.js");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmPartAssembly.modify")) {
            // Reads the code through the modify buffer; appendBody later reads "code" back from
            // this same buffer key.
            String code = jspPage.getValue(buff, "code");
            if (Utils.isEmpty(code))
                return jspPage.setMessage("缓存出错，找不到要修改的组件编号");

            // 下载当前编号资料
            ServiceSign svr = PdmServices.SvrPartAssembly.download.callLocal(this, DataRow.of("code_", code));
            if (svr.isFail())
                return jspPage.setMessage(svr.message());

            DataSet dataOut = svr.dataOut();

            // An enabled assembly is locked: name, remark, quantities and ship-with-order become
            // read-only, and only the enable checkbox stays editable.
            boolean enable = dataOut.head().getBoolean("enable_");

            UISheetHelp section = new UISheetHelp(toolBar);
            section.addLine(String.format("建档人员：%s", dataOut.head().getString("create_name_")));
            section.addLine(String.format("建档时间：%s", dataOut.head().getString("create_time_")));
            section.addLine(String.format("更新人员：%s", dataOut.head().getString("update_name_")));
            section.addLine(String.format("更新时间：%s", dataOut.head().getString("update_time_")));

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setSearchTitle("内容");
            search.setRecord(dataOut.head());
            new StringField(search, "组件编码", "code_").setReadonly(true);
            new StringField(search, "组件名称", "name_").setReadonly(enable);
            new StringField(search, "备注", "remark_").setReadonly(enable);
            new BooleanField(search, "启用否", "enable_");

            // 底部编辑工具
            if (enable) {
                // When enabled, the button does not save; it redirects to
                // FrmAssemblyChange.appendHead with this code.
                ButtonField bt0 = new ButtonField(search.getButtons(), "变更", "status", "change");
                UrlRecord url = new UrlRecord();
                url.setSite("FrmAssemblyChange.appendHead");
                url.putParam("code", code);
                bt0.setType("button").setOnclick(String.format("redirectPage(null,'%s')", url.getUrl()));
            } else {
                // When disabled, the save button sends the form through the saveTran scripts to
                // saveData, with a separate phone variant.
                ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
                if (this.getClient().isPhone())
                    bt0.setType("button").setOnclick("saveTran_phone('FrmPartAssembly.saveData',this)");
                else
                    bt0.setType("button").setOnclick("saveTran('FrmPartAssembly.saveData',this)");
            }

            search.readAll();

            jspPage.addScriptFile("js/modifyDocument-7.js");
            // Starts autosave with the user's configured interval, and re-fires an input event on
            // the form's remark_ field whenever a remark_ input inside the table changes.
            jspPage.addScriptCode((html) -> {
                html.print("initTran('%s');", TranAutoSave.getSecond(this));
                html.print("$('table [name=\"remark_\"]').on(\"input\", function() {");
                html.print("$(\"form [name='remark_']\").trigger(\"input\");");
                html.print("})");
            });

            // Grid rows are the body records of the downloaded assembly; the header fields come
            // from dataOut.head() above.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField itField = new ItField(grid);
            StringField col8 = new StringField(grid, "料号", "part_code_", 6);
            // Shows description and specification taken from desc_ and spec_, keyed on part_code_.
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "part_code_");
            col1.setDescField("desc_");
            col1.setSpecField("spec_");
            DoubleField col2 = new DoubleField(grid, "用量", "ass_num_");
            col2.setReadonly(enable);
            BooleanField col10 = new BooleanField(grid, "随单发货", "select_", 3);
            col10.setReadonly(enable);
            UserField col4 = new UserField(grid, "建档人员", "create_user_", "create_name_");
            DateTimeField col5 = new DateTimeField(grid, "建档时间", "create_time_", 4);
            UserField col6 = new UserField(grid, "更新人员", "update_user_", "update_name_");
            DateTimeField col7 = new DateTimeField(grid, "更新时间", "update_time_", 4);

            OperaField opera2 = new OperaField(grid);
            // Toggles the element with id tr{recNo}_1, the remark line of that record; for example
            // the third record toggles 'tr3_1'.
            opera2.setField("opera2").setValue("备注");
            opera2.setName("备注").setShortName("");
            opera2.createUrl((ds, url) -> {
                url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", ds.dataSet().recNo()));
            });

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "_blank");
            StringField col9 = new StringField(line1, "备注", "remark_", 2);
            col9.setReadonly(enable);

            // The remark cell spans the columns after the blank cell, counting the delete column
            // added below when the component is not enabled, so it runs across the full row width.
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - (enable ? 1 : 0));

            // 删除按钮
            AbstractField col3 = null;
            if (!enable)
                col3 = new OperaField(grid).setValue("删除").createUrl((ds, url) -> {
                    String partCode = ds.getString("part_code_");
                    url.setSite("FrmPartAssembly.deleteBody")
                            .putParam("code", code)
                            .putParam("partCode", partCode)
                            .setHintMsg(String.format("您确定要删除商品编号 %s 的明细项吗?", partCode));
                });
            // Parts can only be added while the assembly is disabled.
            if (!enable) footer.addButton("选择商品", "FrmPartAssembly.selectPart");

            UISheetUrl section2 = new UISheetUrl(toolBar);
            // copyAssembly below reads copyCode and partCode parameters.
            section2.addUrl().setSite("javascript:copyAssembly('%s')", code).setName("复制此组件为新料品组件");

            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            if (this.isPhone()) { // 手机模式
                // On phones the delete column is placed into the first stacked line, so its header
                // text is cleared.
                if (col3 != null) col3.setName("");

                // Phone layout regroups the same fields into stacked lines: index with name/spec
                // and delete, then pairs rendered as small tables.
                grid.addLine().addItem(itField, col1, col3);
                grid.addLine().addItem(col2, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
            } else { // 电脑模式
                // On PCs the remark line is hidden for any record whose remark_ is exactly the
                // empty string.
                grid.setBeforeOutput((line) -> { // 备注向上卷起
                    line.setVisible(!"".equals(line.dataSet().getString("remark_")));
                });
            }
        }

        return jspPage;
    }

    /*
     * 保存所有修改产品组件的信息
     */
    public IPage saveData() throws IOException {
        // AJAX endpoint: it prints a ResultMessage to the response and returns null, so no page is
        // rendered.
        ResultMessage rm = new ResultMessage();

        // 商品編設置為不可修改，也就沒有改到code_
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        // The posted JSON holds the header plus the body rows from the browser.
        dataSet.setJson(val);
        // 未勾选时补上停用值
        if (!dataSet.head().hasValue("enable_")) {
            dataSet.head().setValue("enable_", false);
        }
        String code = dataSet.head().getString("code_");
        if ("".equals(code)) {
            rm.setMessage("组件编码不能为空");
            this.getResponse().getWriter().print(rm);
            return null;
        }

        // Re-downloads the stored record so that posted values are merged onto it; stored body
        // rows that were not posted keep their values.
        ServiceSign svr = PdmServices.SvrPartAssembly.download.callLocal(this, DataRow.of("code_", code));
        if (svr.isFail()) {
            rm.setMessage(svr.message());
            this.getResponse().getWriter().print(rm);
            return null;
        }

        DataSet dataOut = svr.dataOut();
        // Posted header values are copied over the stored header.
        dataOut.head().copyValues(dataSet.head()); // 复制表头

        // Each posted row must match a stored part_code_. The first unmatched row aborts the whole
        // save before the modify service is called; for example, posting rows A and X when only A
        // is stored saves nothing.
        while (dataSet.fetch()) {
            if (dataOut.locate("part_code_", dataSet.getString("part_code_"))) {
                dataOut.copyRecord(dataSet.current());
            } else {
                rm.setMessage(String.format("找不到料号为 %s 的记录", dataSet.getString("part_code_")));
                this.getResponse().getWriter().print(rm);
                return null;
            }
        }

        // The merged set is sent as a whole; on success the result is true and its data is
        // "reload".
        ServiceSign modifySvr = PdmServices.SvrPartAssembly.modify.callLocal(this, dataOut);
        if (modifySvr.isOk()) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
            rm.setData("reload");
        } else
            rm.setMessage(modifySvr.message());
        this.getResponse().getWriter().print(rm);
        return null;
    }

    // 查詢待選商品
    public IPage selectPart() {
        // Configures the shared product picker through its buffer: its title, the page to return
        // to, and the target that receives the selection (appendBody). The buffer closes before
        // the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "SelectProduct_byPage.selectPart")) {
            buff.setValue("selectTitle", "选择商品");
            buff.setValue("proirPage", "FrmPartAssembly.modify");
            buff.setValue("selectTarget", "FrmPartAssembly.appendBody");
        }
        return new RedirectPage(this, "SelectProduct_byPage.selectPart");
    }

    // 新增明细
    public IPage appendBody() {
        // Three buffers: the picker's for selection errors, modify's for the code and the success
        // message, and the list's for a missing code.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectProduct_byPage.selectPart");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmPartAssembly.modify");
             MemoryBuffer buff3 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmPartAssembly")) {

            // Part codes come from the checkboxes named checkBoxName that were ticked in the
            // picker.
            String[] partCodes = this.getRequest().getParameterValues("checkBoxName");

            String code = buff2.getString("code");
            // The code is checked before the selection, so a missing code goes back to the list
            // page even when nothing was selected.
            if (Utils.isEmpty(code)) {
                buff3.setValue("msg", "缓存出错，找不到要修改的组件编号");
                return new RedirectPage(this, "FrmPartAssembly");
            }

            if (Utils.isEmpty(partCodes)) {
                buff.setValue("msg", "请先选择要增加的商品");
                return new RedirectPage(this, "SelectProduct_byPage.selectPart");
            }

            // One body row per selected part under the header code; repeated codes are passed on
            // as they are.
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("code_", code);
            for (String partCode : partCodes) {
                dataIn.append().setValue("part_code_", partCode);
            }

            ServiceSign svr = PdmServices.SvrPartAssembly.appendBody.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "SelectProduct_byPage.selectPart");
            }

            buff2.setValue("msg", "添加成功");
            // Success puts "添加成功" in the modify buffer and returns to modify with the code.
            return new RedirectPage(this, String.format("FrmPartAssembly.modify?code=%s", code));
        }
    }

    // 删除明细
    public IPage deleteBody() {
        // Called from the delete link built in modify, which supplies the code and partCode
        // parameters.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmPartAssembly.modify")) {
            String code = this.getRequest().getParameter("code");
            if (Utils.isEmpty(code)) {
                buff.setValue("msg", "组件编码不允许为空");
                // Redirects without a code, so modify falls back to the code in its buffer.
                return new RedirectPage(this, "FrmPartAssembly.modify");
            }
            String partCode = this.getRequest().getParameter("partCode");
            if (Utils.isEmpty(partCode)) {
                buff.setValue("msg", "商品编号不允许为空");
                return new RedirectPage(this, String.format("FrmPartAssembly.modify?code=%s", code));
            }

            ServiceSign svr = PdmServices.SvrPartAssembly.deleteBody.callLocal(this,
                    DataRow.of("code_", code, "part_code_", partCode));
            // Both failure and success redirect to modify; only the buffered message differs.
            buff.setValue("msg", svr.isFail() ? svr.message() : "删除成功");
            return new RedirectPage(this, String.format("FrmPartAssembly.modify?code=%s", code));
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Delegates function dispatch to the default handler.
        return super.callDefault(funcId);
    }

    @Override
    public IPage importExcel() throws Exception {
        // Defines the import columns. Headers marked with * are the required ones: component name,
        // material part code and usage quantity.
        ImportExcelPage page = new ImportExcelPage(this);
        page.setMenuCode(this.getId());
        page.setFuncCode("importExcel");
        page.addColumn("code_", "组件编码");
        page.addColumn("name1_", "组件品名*");
        page.addColumn("name2_", "组件规格");
        page.addColumn("part_code_", "材料料号*");
        page.addColumn("desc_", "材料品名");
        page.addColumn("spec_", "材料规格");
        page.addColumn("ass_num_", "用量*");
        page.addColumn("remark_", "备注");
        return page.show();
    }

    @Override
    public void importBefore(IHandle handle) {

    }

    @Override
    public ImportResult importExecute(IHandle handle, DataRow current) {
        // Imports one row through the service. A failure thrown by getHeadOutElseThrow becomes a
        // failed ImportResult carrying the exception message; a success returns the head's UID_.
        try {
            DataRow headOut = PdmServices.SvrPartAssembly.importExcel.callLocal(handle, current).getHeadOutElseThrow();
            return ImportResult.succeed(headOut.getInt("UID_"), "导入成功");
        } catch (Exception e) {
            return ImportResult.fail(e.getMessage());
        }
    }

    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage result) {

    }

    // 复制料品组件
    public IPage copyAssembly() {
        // copyCode is the source assembly and partCode is passed along for the new one.
        String copyCode = this.getRequest().getParameter("copyCode");
        String partCode = this.getRequest().getParameter("partCode");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmPartAssembly.modify")) {
            ServiceSign svr = PdmServices.SvrPartAssembly.copy.callLocal(this, DataRow.of("code_", copyCode, "part_code_", partCode));
            if (svr.isFail()) {
                // On failure the user goes back to the source assembly with the message.
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmPartAssembly.modify").put("code", copyCode);
            }

            buff.setValue("msg", "复制成功");
            // On success the user opens the new assembly, using the code_ from the service output.
            return new RedirectPage(this, "FrmPartAssembly.modify").put("code", svr.dataOut().head().getString("code_"));
        }
    }
}
