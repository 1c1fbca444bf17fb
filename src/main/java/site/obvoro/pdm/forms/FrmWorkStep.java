/*
 * Web form for managing production work steps (工序). The default page searches steps by text,
 * process and status, then shows them as cards on a phone or as a grid elsewhere. appendStep1
 * clears the add buffer and sends the user to the SelectProcess page with FrmWorkStep.append as
 * its target; append then saves new steps under that process code. modify loads one step by code,
 * saves edits and links to stop or start, which flip its Disable_ flag. The pages share state
 * through per-user memory buffers named after the form: "FrmWorkStep.modify" holds the step code
 * that modify, stop and start all read, and "msg" entries carry a result message across a redirect
 * to be shown once.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TMake", name = "生产工序", group = MenuGroupEnum.选购菜单)
@Permission("make.plan.manage")
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class FrmWorkStep extends CustomForm {

    /**
     * Builds the list page. Messages left by stop and start in the "FrmWorkStep" buffer are shown
     * here once and then cleared.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("生产工序管理");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "FrmWorkStep.appendStep1");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("点击内容链接可以修改生产工序信息。");

        // This is the same buffer that stop and start write their success message into. It is
        // closed when the page is built, by try-with-resources.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkStep")) {

            jspPage.addScriptCode(html ->
            {
                html.print("clearNearHidden();");
            });

            // 搜索条件
            VuiForm search = new VuiForm(jspPage.getContent());
            {
                DataRow dataIn = new DataRow();
                search.action("FrmWorkStep").buffer(buff).dataRow(dataIn).strict(false);
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
                SsrFormStyleDefault formStyle = search.defaultStyle();
                {
                    search.addBlock(
                            formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
                }
                {
                    // A LinkedHashMap keeps insertion order, so the "全部" entry with the empty key
                    // comes first. The processes follow in the order the service returns them.
                    final Map<String, String> items = new LinkedHashMap<>();
                    items.put("", "全部");
                    // If the process lookup fails, this throws WorkingException and the whole page
                    // fails instead of showing a partial filter.
                    getProcessList(items);
                    search.addBlock(
                            formStyle.getString("制程选择", "ProcCode_")
                                    .toMap(items));
                }
                {
                    search.addBlock(
                            formStyle.getString("使用状态", "Disable_")
                                    .toMap("false", "使用中")
                                    .toMap("true", "已停用"));
                    // The default filter is in-use steps. loadConfig and readAll run after this
                    // line, so a submitted Disable_ value can replace it.
                    dataIn.setValue("Disable_", false);
                }
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
            }

            // The service gets a copy of the search criteria plus All_=true, so the form's own row
            // is left untouched.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            headIn.setValue("All_", true);
            ServiceSign svr = PdmServices.SvrWorkStep.search.callLocal(this, headIn);
            // On a failed search only the message is shown, and no list is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Phones get stacked card blocks over the same dataOut, while other clients get a
            // table with an edit link per row.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(blockStyle.getIt());
                    block.slot1(blockStyle.getRowString2("制程", "ProName_"));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(blockStyle.getRowString2("工序", "StepName_"));
                    block.slot1(blockStyle.getRowNumber("报价", "StepWage_"));
                }
                new VuiBlock1101(chunk)
                        .slot0(blockStyle.getRowBoolean("使用状态", "Disable_")
                                .trueText("已停用").falseText("使用中"));
                new VuiBlock1101(chunk)
                        .slot0(blockStyle.getRowString2("备注", "Remark_"));
            } else {

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);

                new StringField(grid, "制程", "ProName_", 4);
                StringField col = new StringField(grid, "工序", "StepName_", 4);
                col.setAlign("center");
                new DoubleField(grid, "报价", "StepWage_", 4);
                AbstractField no = new StringField(grid, "使用状态", "Disable_", 4).setAlign("center");
                // Disable_ is stored as a boolean and rendered as text: true gives 已停用 and false
                // gives 使用中.
                no.createText((record, html) -> {
                    if (record.getBoolean("Disable_")) {
                        html.print("已停用");
                    } else {
                        html.print("使用中");
                    }
                });
                new StringField(grid, "备注", "Remark_", 12);
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                // Each row links to modify with its StepCode_ as the "code" parameter. modify
                // reads that value through its buffer.
                opera.createUrl((record, ur) -> {
                    ur.setSite("FrmWorkStep.modify");
                    ur.putParam("code", record.getString("StepCode_"));
                });
            }
            // Show-once message: after a stop or start redirects here with "停用成功", it is displayed
            // and then blanked, so a refresh does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * First step of adding a step. It resets the add buffer and configures the SelectProcess
     * picker before redirecting to it.
     */
    public IPage appendStep1() {
        // 清空资料
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, this.getUserCode(), "FrmWorkStep.append")) {
            // This drops any procCode or other values left from an earlier add, so append starts
            // fresh.
            buff.clear();
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectProcess")) {
            // These values tell SelectProcess its title, the page to return to, and that the
            // chosen process goes on to FrmWorkStep.append.
            buff.setValue("selectTitle", "选择制程");
            buff.setValue("proirPage", "FrmWorkStep");
            buff.setValue("selectTarget", "FrmWorkStep.append");
        }
        return new RedirectPage(this, "SelectProcess");
    }

    /**
     * Renders the add form and, when the request carries a non-empty "opera" parameter, saves a
     * new step under the process code held in the add buffer.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWorkStep", "工序管理");
        header.setPageTitle("新增工序");

        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("请依照实际情况填写");

        // 新增
        UIFormVertical form = new UIFormVertical(jspPage.getContent());
        form.setAction("FrmWorkStep.append");
        form.setId("appendStep");
        footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));

        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, this.getUserCode(), "FrmWorkStep.append")) {
            // procCode comes from the add buffer filled by the process picker, not from the form
            // fields.
            String procCode = jspPage.getValue(buff, "procCode");
            BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
            StringField fdProcCode = new StringField(form, "制程名称", "ProcName_");
            fdProcCode.createText((row, html) -> {
                // The process name is resolved from the batch cache of BomProcessEntity by
                // procCode. getOrDefault covers a code that is not in the cache.
                String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
                html.println(procName);
            });
            fdProcCode.setReadonly(true);

            StringField fdName = new StringField(form, "工序名称", "StepName_");
            fdName.setPlaceholder("工序名称不允许为空");
            fdName.setAutofocus(true);

            StringField fdWage = new StringField(form, "工序报价", "StepWage_");
            fdWage.setPlaceholder("工序报价不允许小于0");
            fdWage.setRequired(true);
            fdWage.setOnclick("this.select()");
            // The wage defaults to 0 before readAll, so a submitted value overrides it and a first
            // display shows 0.
            form.current().setValue(fdWage.getField(), 0);

            StringField fdRemark = new StringField(form, "备注", "Remark_");

            // 保存数据
            form.readAll();
            String submit = getRequest().getParameter("opera");
            // A request without "opera" only displays the form. Any non-empty value counts as a
            // save.
            if (submit != null && !"".equals(submit)) {
                DataRow dataIn = new DataRow();
                dataIn.copyValues(form.current());
                // ProcCode_ is always set from the buffer, since the process field is read-only
                // display text.
                dataIn.setValue("ProcCode_", procCode);

                ServiceSign svr = PdmServices.SvrWorkStep.append.callLocal(this, dataIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                } else {
                    // After a successful save, the name and remark are blanked so another step can
                    // be entered under the same process.
                    form.current().setValue(fdName.getField(), "");
                    form.current().setValue(fdWage.getField(), "");
                    form.current().setValue(fdRemark.getField(), "");
                    jspPage.setMessage("添加成功");
                }
            }
        }
        return jspPage;
    }

    /**
     * Edits one step identified by the buffered "code". A GET shows the current data plus any
     * pending message, and a POST validates, saves and redirects back here.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWorkStep", "生产工序管理");
        header.setPageTitle("编辑工序");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("请依照实际情况填写");

        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkStep.modify")) {

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmWorkStep.modify");
            search.setId("modifyStep");

            String code = jspPage.getValue(buff, "code");

            // Without a code there is nothing to load, so only the message is returned.
            if ("".equals(code)) {
                jspPage.setMessage("工序代码为空，无法修改");
                return jspPage;
            }

            // The step is fetched with All_=true, and its head row fills the form fields below.
            DataRow downloadIn = DataRow.of("StepCode_", code, "All_", true);
            ServiceSign downloadSvr = PdmServices.SvrWorkStep.download.callLocal(this, downloadIn);
            if (downloadSvr.isFail()) {
                jspPage.setMessage(downloadSvr.message());
                return jspPage;
            }
            DataRow dataOut = downloadSvr.dataOut().head();
            search.setRecord(dataOut);

            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            // Enabled steps get a "停用工序" link and a save button. Disabled steps get only a "启用工序"
            // link, and their editable fields are made read-only below.
            if (!dataOut.getBoolean("Disable_")) {
                url1.setName("停用工序");
                url1.setSite("FrmWorkStep.stop");
                footer.addButton("保存", String.format("javascript:submitForm('%s')", search.getId()));
            } else {
                url1.setName("启用工序");
                url1.setSite("FrmWorkStep.start");
            }
            // stop and start read the code from the modify buffer, so this parameter refers to the
            // same step.
            url1.putParam("code", code);

            StringField fdProName = new StringField(search, "所属制程", "ProcessName_");
            fdProName.setReadonly(true);
            fdProName.setPlaceholder(code);

            StringField fdStepCode = new StringField(search, "工序代码", "StepCode_");
            fdStepCode.setReadonly(true);

            StringField fdStepName = new StringField(search, "工序名称", "StepName_");
            fdStepName.setPlaceholder("工序名称不能为空");
            fdStepName.setReadonly(dataOut.getBoolean("Disable_"));

            DoubleField fdSetpWage = new DoubleField(search, "工序报价", "StepWage_");
            fdSetpWage.setPlaceholder("工序报价不能为空");
            fdSetpWage.setReadonly(dataOut.getBoolean("Disable_"));
            new StringField(search, "备注", "Remark_").setReadonly(dataOut.getBoolean("Disable_"));

            new StringField(search, "建档人员", "AppName_").setReadonly(true).setHidden(true);
            new StringField(search, "建档日期", "AppDate_").setReadonly(true).setHidden(true);
            new StringField(search, "更新人员", "UpdateName_").setReadonly(true).setHidden(true);
            new StringField(search, "更新日期", "UpdateDate_").setReadonly(true).setHidden(true);

            // 保存数据
            search.readAll();
            String submit = getRequest().getParameter("opera");
            String name = fdStepName.getString();
            String wage = fdSetpWage.getString();
            // No submission means a plain display. Any message stored by a previous save redirect
            // is shown once and then cleared.
            if ("".equals(submit) || submit == null) {
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            } else {
                // Name and wage are checked here before calling the service. On a failed check the
                // form is re-rendered with the message and no redirect.
                if (name == null || "".equals(name)) {
                    jspPage.setMessage("工序名称不能为空");
                    return jspPage;
                }
                if (wage == null || "".equals(wage)) {
                    jspPage.setMessage("工序报价不能为空");
                    return jspPage;
                }

                DataRow headIn = new DataRow();
                headIn.copyValues(search.current());
                // StepCode_ is forced from the buffered code, so the save targets the loaded step
                // whatever the read-only field holds.
                headIn.setValue("StepCode_", code);

                ServiceSign modifySvr = PdmServices.SvrWorkStep.modify.callLocal(this, headIn);
                if (modifySvr.isFail()) {
                    // The result is stored in the buffer rather than set on the page, because the
                    // redirect below builds a fresh page that reads it.
                    buff.setValue("msg", modifySvr.message());
                } else {
                    buff.setValue("msg", "修改成功");
                }
                // After a save, this redirects back to a GET of modify, so a browser refresh does
                // not resubmit the change.
                return new RedirectPage(this, "FrmWorkStep.modify");
            }
        }
        return jspPage;
    }

    /**
     * Disables the step whose code is in the modify buffer. jspPage is used only to read that
     * value.
     */
    public IPage stop() {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkStep");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkStep.modify")) {
            String code = jspPage.getValue(buff2, "code");

            DataRow headIn = new DataRow();
            headIn.setValue("StepCode_", code);
            headIn.setValue("Disable_", true);

            ServiceSign svr = PdmServices.SvrWorkStep.updateDisable.callLocal(this, headIn);
            if (svr.isFail()) {
                // On failure the user goes back to the edit page, with the message in the modify
                // buffer. On success the user goes to the list, with the message in the list
                // buffer.
                buff2.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmWorkStep.modify");
            } else {
                buff1.setValue("msg", "停用成功");
                return new RedirectPage(this, "FrmWorkStep");
            }

        }
    }

    /**
     * Mirror of stop with Disable_=false: it re-enables the step and routes messages the same way.
     */
    public IPage start() {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkStep");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmWorkStep.modify")) {
            String code = jspPage.getValue(buff2, "code");

            DataRow headIn = new DataRow();
            headIn.setValue("StepCode_", code);
            headIn.setValue("Disable_", false);

            ServiceSign svr = PdmServices.SvrWorkStep.updateDisable.callLocal(this, headIn);
            if (svr.isFail()) {
                buff2.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmWorkStep.modify");
            } else {
                buff1.setValue("msg", "启用成功");
                return new RedirectPage(this, "FrmWorkStep");
            }

        }
    }

    /**
     * Fills items with one code→name entry per process row from the service. A repeated code keeps
     * the last name. If the service fails, WorkingException is thrown.
     */
    private void getProcessList(Map<String, String> items) throws WorkingException {
        ServiceSign svr = PdmServices.SvrWorkStep.getProcess.callLocal(this);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet dataSet = svr.dataOut();
        while (dataSet.fetch()) {
            String code = dataSet.getString("Code_");
            String name = dataSet.getString("Name_");
            items.put(code, name);
        }
    }

    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
