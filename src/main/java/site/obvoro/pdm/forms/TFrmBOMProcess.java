/*
 * Serves the process master-data pages: a searchable list, an add form, an edit form, and actions
 * that disable, re-enable or delete one process, all through PdmServices.TAppBOM calls. append
 * stores the new code in the per-user "TFrmBOMProcess.modify" buffer and redirects to modify.
 * modify, stop, start and delete all read the current code from that buffer, so they depend on an
 * earlier append or list-link visit having set it. Result messages are written to a buffer before
 * a redirect, then shown once and cleared by the page that renders next. Plugins found through
 * PluginsFactory can add columns to the grid and to both forms.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * 制程基本资料
 */
@Webform(module = "TMake", name = "制程基本资料", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@LastModified(name = "李明", date = "2024-03-29")
public class TFrmBOMProcess extends CustomForm {

    /**
     * Builds the list page: a search form whose values persist in the user's "TFrmBOMProcess"
     * buffer, a SearchBOMProcess query, then either mobile cards or a desktop grid over the
     * result.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // Puts the form name into the page as actionForm; it is read back from the request
        // attributes below as the search form's action.
        jspPage.add("actionForm", "TFrmBOMProcess");
        header.setPageTitle("制程基本资料");
        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "TFrmBOMProcess.append");
        UIToolbar toolbar = jspPage.getToolBar(this);

        var section1 = new UISheetHelp(toolbar);
        section1.addLine("点击内容链接可以修改制程信息及停用制程");

        var section2 = new UISheetUrl(toolbar);
        section2.addUrl().setName("加工报价单").setSite("TFrmProcDepute");

        // 定义钩子
        List<TFrmBOMProcess_executeImpl> pluginsList = PluginsFactory.getPluginsList(this,
                TFrmBOMProcess_executeImpl.class);

        // The buffer is opened per user under the list key; it holds both the saved search fields
        // and the one-shot "msg" that append-free actions such as delete leave for this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMProcess")) {
            VuiForm search = new VuiForm(jspPage.getContent());

            String actionForm = (String) getRequest().getAttribute("actionForm");
            search.action(actionForm);
            search.buffer(buff);
            DataRow current = new DataRow();
            search.dataRow(current);
            // Non-strict mode is assumed to let the form hold fields such as Disable_ that are not
            // bound to a declared block.
            search.strict(false);

            SsrFormStyleDefault style = search.defaultStyle();

            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));

            // On phones the status filter starts hidden and the phone template id is used; on
            // other clients it is shown and the "_pc" template id replaces it.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // Insertion order is kept so the dropdown lists "false" (in use) before "true"
            // (disabled).
            Map<String, String> disableMap = new LinkedHashMap<String, String>();
            disableMap.put("false", "使用中");
            disableMap.put("true", "已停用");
            search.addBlock(style.getString("使用状态", "Disable_").toMap(disableMap)).display(display);
            // Defaults the status filter to in-use before loadConfig and readAll run, so a request
            // or saved config can still override it; with neither, only active processes are
            // requested.
            search.dataRow().setValue("Disable_", false);

            search.loadConfig(this);
            // The "submit" and "search" names passed here are the request triggers readAll uses to
            // take posted values into the form.
            search.readAll(getRequest(), "submit", "search");
            // The whole search row, including SearchText_ and Disable_, is passed as the service
            // input; on failure the page shows only the message and no list.
            ServiceSign svr = PdmServices.TAppBOM.SearchBOMProcess.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Sorting by Disable_ then It_ groups rows by status and orders each group by display
            // number.
            dataOut.setSort(new String[] { "Disable_", "It_" });

            // This branch uses getClient().isPhone() while the filter setup above uses isPhone();
            // the two choices are expected to agree for a given request.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyleCommon = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getRowString2("制程代码", "Code_"));
                // The link is built when each row is rendered, so dataOut's current record
                // supplies the Code_ passed to modify.
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmBOMProcess.modify");
                    url.putParam("code", dataOut.getString("Code_"));
                    return url.getUrl();
                }));

                VuiBlock2101 block1_1 = new VuiBlock2101(chunk);
                block1_1.slot0(chunkStyle.getRowString2("制程名称", "Name_"));
                block1_1.slot1(chunkStyle.getRowNumber("加工单价", "ProcUP_"));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowNumber("制费单价", "MakeUP_"));
                // Converts the boolean Disable_ into a status label instead of printing
                // true/false.
                block2.slot1(chunkStyleCommon.getCustomRowString("使用状态", "Disable_", () -> {
                    if (dataOut.getBoolean("Disable_")) {
                        return "已停用";
                    } else {
                        return "使用中";
                    }
                }));

                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString2("备注", "Remark_"));
            } else {
                // Desktop grid: fixed columns first, then plugin columns, then status, remark and
                // the row link, so plugin columns always sit between the prices and the status.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                (new StringField(grid, "序", "It_", 3)).setAlign("center");

                new StringField(grid, "制程代码", "Code_", 6);
                new StringField(grid, "制程名称", "Name_", 6);
                new DoubleField(grid, "加工单价", "ProcUP_", 4);
                new DoubleField(grid, "制费单价", "MakeUP_", 4);

                // 插件追加列
                pluginsList.forEach(item -> item.execute_attachColumn(grid));

                AbstractField colDisable = (new StringField(grid, "使用状态", "Disable_", 4)).setAlign("center");
                colDisable.createText((record, html) -> {
                    if (record.getBoolean("Disable_")) {
                        html.print("已停用");
                    } else {
                        html.print("使用中");
                    }
                });
                new StringField(grid, "备注", "Remark_", 12);
                // An empty short name leaves the operation column without a header; each row links
                // to modify with that row's Code_.
                AbstractField opera = (new OperaField(grid)).setShortName("");
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmBOMProcess.modify");
                    url.putParam("code", record.getString("Code_"));
                });
            }
            // Shows any message left by delete, then clears it so a page refresh does not repeat
            // it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 增加制程代码
    public IPage append() throws WorkingException {
        // Renders the add form and, when posted, creates the process; without a posted "opera"
        // parameter it only displays the empty form.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMProcess", "制程基本资料");

        header.setPageTitle("增加生产制程");
        UIFooter footer = jspPage.getFooter();

        // 定义钩子
        List<TFrmBOMProcess_appendImpl> pluginsList = PluginsFactory.getPluginsList(this,
                TFrmBOMProcess_appendImpl.class);
        // Uses the modify buffer, not the list buffer, because a successful save hands the new
        // code and message to modify through it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMProcess.modify")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmBOMProcess.append");
            search.setId("append");
            // The save button submits the form by the id set just above, so the id and this script
            // must stay in step.
            footer.addButton("保存", String.format("javascript:submitForm('%s')", search.getId()));
            var fdCode = new StringField(search, "制程代码", "Code_");
            fdCode.setPlaceholder("若为空，系统将自动生成");
            var fdName = new StringField(search, "制程名称", "Name_");
            fdName.setPlaceholder("制程名称不允许为空");
            fdName.setAutofocus(true);
            var fdProcUP = new DoubleField(search, "加工单价", "ProcUP_");
            fdProcUP.setRequired(true);
            fdProcUP.setOnclick("this.select()");
            var fdMakeUP = new DoubleField(search, "制费单价", "MakeUP_");
            fdMakeUP.setRequired(true);
            fdMakeUP.setOnclick("this.select()");
            // Plugin fields are inserted before the remark field and before readAll, so their
            // posted values are read with the rest.
            pluginsList.forEach(item -> item.append_attachColumn(search));
            new StringField(search, "备注", "Remark_");
            // readAll fills every field from the request; fdName.getString and search.current
            // depend on it having run first.
            search.readAll();

            UIToolbar toolbar = jspPage.getToolBar(this);
            var section1 = new UISheetHelp(toolbar);
            section1.addLine("生产制程请依实际情况填写，生产制程添加后不允许删除只能停用，请认真操作！");

            String name = fdName.getString();
            // A missing or empty "opera" parameter marks a first visit, and the form is returned
            // unsaved.
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }
            // Name is checked here although the field itself is not marked required; an empty code
            // is allowed, since its placeholder says the system will generate one.
            if (name == null || "".equals(name)) {
                jspPage.setMessage("制程名称不允许为空！");
                return jspPage;
            }
            // Copies the posted values into a fresh row so It_ and Disable_ can be added without
            // changing the form's own record.
            DataRow dataIn = new DataRow();
            dataIn.copyValues(search.current());
            // getMaxIt may throw WorkingException, which leaves append without returning a page.
            dataIn.setValue("It_", getMaxIt());
            dataIn.setValue("Disable_", false);

            ServiceSign svr = PdmServices.TAppBOM.AppendBOMProcess.callLocal(this, dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            buff.setValue("msg", String.format("新增制程【%s】成功！", name));
            // The code comes from the service reply rather than the form, which covers the case
            // where Code_ was left blank and generated.
            String code = svr.dataOut().head().getString("Code_");
            buff.setValue("code", code);
            // Redirecting after the save avoids a duplicate insert when the page is refreshed;
            // modify then loads the stored code and shows the message.
            return new RedirectPage(this, "TFrmBOMProcess.modify");
        }
    }

    // 修改生产制程
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMProcess", "制程基本资料");
        header.setPageTitle("修改生产制程");
        UIFooter footer = jspPage.getFooter();

        // 定义钩子
        List<TFrmBOMProcess_modifyImpl> pluginsList = PluginsFactory.getPluginsList(this,
                TFrmBOMProcess_modifyImpl.class);

        // Loads the process named by the buffered "code", renders it for editing, and on submit
        // saves it and redirects back to itself.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMProcess.modify")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmBOMProcess.modify");
            search.setId("modify");
            // An empty buffered code, for example on a direct visit with no prior append, stops
            // here before any service call.
            String code = jspPage.getValue(buff, "code");
            if ("".equals(code)) {
                jspPage.setMessage("制程代码为空，无法修改！");
                return jspPage;
            }
            // Loads the saved record and binds it to the form before the fields are added, so each
            // field shows the stored value unless readAll replaces it.
            ServiceSign svr = PdmServices.TAppBOM.DownloadBOMProcess.callLocal(this,
                    DataRow.of("Code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataRow dataRow = svr.dataOut().head();
            search.setRecord(dataRow);

            // A disabled process is shown read-only: script marks every input readonly and no save
            // button is added; an active one gets a save button instead.
            boolean disable = dataRow.getBoolean("Disable_");
            if (disable) {
                jspPage.addScriptCode(html -> {
                    html.println("$('input').attr('readonly', true);");
                });
            } else {
                footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", search.getId()));
            }
            var fdIt = new StringField(search, "显示序号", "It_");
            fdIt.setPlaceholder("若为空，系统将自动生成");
            var fdCode = new StringField(search, "制程代码", "Code_");
            fdCode.setReadonly(true);
            var fdName = new StringField(search, "制程名称", "Name_");
            fdName.setPlaceholder("制程名称不允许为空");
            fdName.setAutofocus(true);
            var fdProcUP = new DoubleField(search, "加工单价", "ProcUP_");
            fdProcUP.setRequired(true);
            fdProcUP.setOnclick("this.select()");
            var fdMakeUP = new DoubleField(search, "制费单价", "MakeUP_");
            fdMakeUP.setRequired(true);
            fdMakeUP.setOnclick("this.select()");
            // As in append, plugin fields are placed before the status and audit fields and before
            // readAll.
            pluginsList.forEach(item -> item.modify_attachColumn(search));
            var fdDisable = new StringField(search, "使用状态", "Disable_");
            fdDisable.createText((record, html) -> {
                if (disable) {
                    html.print("已停用");
                } else {
                    html.print("使用中");
                }
            });
            fdDisable.setReadonly(true);
            new StringField(search, "备注", "Remark_");
            (new UserField(search, "更新人员", "UpdateUser_", "UpdateName")).setReadonly(true);
            (new StringField(search, "更新时间", "UpdateDate_")).setReadonly(true);
            (new UserField(search, "建档人员", "AppUser_", "AppName")).setReadonly(true);
            (new StringField(search, "建档时间", "AppDate_")).setReadonly(true);
            // After this, search.current() holds the loaded record overlaid with any posted
            // values, which is what ModifyBOMProcess receives.
            search.readAll();
            UIToolbar toolbar = jspPage.getToolBar(this);
            var section1 = new UISheetHelp(toolbar);
            section1.addLine("请依照实际情况填写！");
            var section2 = new UISheetUrl(toolbar);
            // The toolbar offers re-enable and delete only for a disabled process, and stop only
            // for an active one; delete is not offered while the process is in use.
            if (disable) {
                var urlStart = section2.addUrl();
                urlStart.setName("启用制程");
                urlStart.setSite("TFrmBOMProcess.start");
                var urlDelete = section2.addUrl();
                urlDelete.setName("删除制程");
                urlDelete.setSite("TFrmBOMProcess.delete");
            } else {
                var urlStop = section2.addUrl();
                urlStop.setName("停用制程");
                urlStop.setSite("TFrmBOMProcess.stop");
            }
            // The work-step link passes the code as a URL parameter instead of relying on the
            // shared buffer.
            var urlWorkStep = section2.addUrl();
            urlWorkStep.setName("工序管理");
            urlWorkStep.setSite("FrmWorkStep.append");
            urlWorkStep.putParam("procCode", code);

            // A posted "opera" means save; any other request instead shows and clears a pending
            // message.
            String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                String name = fdName.getString();
                if (name == null || "".equals(name)) {
                    jspPage.setMessage("制程名称不允许为空！");
                    return jspPage;
                }

                // Success and failure both become buffered messages, so the redirect shows the
                // outcome once.
                ServiceSign svrModify = PdmServices.TAppBOM.ModifyBOMProcess.callLocal(this, search.current());
                if (svrModify.isFail()) {
                    buff.setValue("msg", svrModify.message());
                } else {
                    buff.setValue("msg", "修改成功！");
                }
                // Redirecting after the save means a browser refresh reloads the page rather than
                // reposting the change.
                return new RedirectPage(this, "TFrmBOMProcess.modify");
            } else {
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    // 停用制程
    public IPage stop() {
        // Sets Disable_ to true for the buffered code through Update_Disable, then returns to
        // modify with a result message; the dialog page object is used only to read the buffer.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMProcess.modify")) {
            String code = jspPage.getValue(buff, "code");
            if ("".equals(code)) {
                buff.setValue("msg", "缓存出错，找不到制程编号，无法停用！");
                return new RedirectPage(this, "TFrmBOMProcess.modify");
            }
            // NewDisable carries the target state; start sends the same call with false.
            ServiceSign svr = PdmServices.TAppBOM.Update_Disable.callLocal(this,
                    DataRow.of("NewDisable", true, "Code_", code));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmBOMProcess.modify");
            }
            buff.setValue("msg", "制程停用成功！");
            return new RedirectPage(this, "TFrmBOMProcess.modify");
        }
    }

    // 启用制程
    public IPage start() {
        // Mirror of stop: sends NewDisable false for the buffered code and redirects to modify
        // with the result.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMProcess.modify")) {
            String code = jspPage.getValue(buff, "code");
            if ("".equals(code)) {
                buff.setValue("msg", "缓存出错，找不到制程编号，无法停用！");
                return new RedirectPage(this, "TFrmBOMProcess.modify");
            }
            ServiceSign svr = PdmServices.TAppBOM.Update_Disable.callLocal(this,
                    DataRow.of("NewDisable", false, "Code_", code));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmBOMProcess.modify");
            }
            buff.setValue("msg", "制程启用成功！");
            return new RedirectPage(this, "TFrmBOMProcess.modify");
        }
    }

    // 删除制程
    public IPage delete() {
        JspPageDialog jspPage = new JspPageDialog(this);
        // Two buffers are needed: the code comes from the modify buffer, while the success message
        // must reach the list page, which reads the list buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMProcess");
                MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "TFrmBOMProcess.modify")) {
            // Unlike stop and start, a null code is also checked here; a missing code returns to
            // the list rather than to modify.
            String code = jspPage.getValue(buffModify, "code");
            if (code == null || "".equals(code)) {
                buff.setValue("msg", "制程代码为空，无法删除！");
                return new RedirectPage(this, "TFrmBOMProcess");
            }

            ServiceSign svr = PdmServices.TAppBOM.DeleteBOMProc.callLocal(this, DataRow.of("Code_", code));
            // On failure the process still exists, so the message goes to the modify buffer and
            // the user returns to its edit page.
            if (svr.isFail()) {
                buffModify.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmBOMProcess.modify");
            }
            // Clearing the buffered code after deletion keeps modify, stop and start from acting
            // on a code that no longer exists.
            buffModify.setValue("code", "");
            buff.setValue("msg", String.format("制程代码【%s】删除成功！", code));
            return new RedirectPage(this, "TFrmBOMProcess");
        }
    }

    /**
     * This returns the RecordCount reported by GetIt, or throws when the call fails.
     */
    private int getMaxIt() throws WorkingException {
        // Runs GetIt with no input data; the service id comes from the PdmServices descriptor.
        LocalService svr = new LocalService(this, PdmServices.TAppBOM.GetIt.id());
        if (!svr.exec()) {
            throw new WorkingException(svr.message());
        }
        // Reads the count from the reply's head row; append stores it as the new record's It_.
        return svr.dataOut().head().getInt("RecordCount");
    }

    /**
     * Routes each request's function id through the base class's default dispatch, which the URL
     * suffixes such as .append, .modify and .stop depend on.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    // 功能点
    public interface TFrmBOMProcess_executeImpl extends PluginsImpl {
        /**
         * Called once per plugin on the desktop grid only, after the price columns; the phone
         * cards never call it.
         */
        void execute_attachColumn(DataGrid grid);
    }

    public interface TFrmBOMProcess_appendImpl extends PluginsImpl {
        /**
         * Called with the add form before the remark field and before readAll, so added fields
         * take part in the posted row that AppendBOMProcess receives.
         */
        void append_attachColumn(UIFormVertical search);
    }

    public interface TFrmBOMProcess_modifyImpl extends PluginsImpl {
        /**
         * Called with the edit form after it is bound to the loaded record and before the status
         * and audit fields, so added fields show stored values and are sent to ModifyBOMProcess.
         */
        void modify_attachColumn(UIFormVertical search);
    }
}
