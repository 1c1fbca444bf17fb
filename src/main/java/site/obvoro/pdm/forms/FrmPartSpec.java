/*
 * Serves the web pages for maintaining spec code definitions. These are a searchable list, add and
 * edit pages for a definition's header and its detail rows, and a material list for a whole
 * definition or for one detail row, with row editing, deletion, renumbering, sorting, Excel import
 * and product picking. Every read and write goes through PdmServices.SvrPartSpec, plus a stock
 * lookup for units; the pages only reshape the data sets those services return and send whole sets
 * back. State between requests lives in per-user MemoryBuffer entries keyed by page name:
 * "FrmPartSpec.modify" holds the current code, and "FrmPartSpec.downloadPartSpecList" holds code,
 * type, specCode, selectTag and replacePart for the material-list pages. A "msg" entry written
 * before a redirect is shown once by the target page and then cleared, and the child actions only
 * work after their parent page has been opened with a code.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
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
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;
import java.util.Arrays;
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
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Page class for spec code definitions; prototype scope makes the container create a new instance
 * on each lookup. The ShoppingForm interface ties it to the product picker, whose chosen items
 * come back through appendBody.
 */
@Webform(module = "Pdm", name = "规格代码定义", group = MenuGroupEnum.选购菜单)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmPartSpec extends CustomForm implements ShoppingForm {
    /**
     * Builds the list page: reads the search form, calls the search service and renders either a
     * phone card layout or a PC grid, with each row linking to the modify page by its Code_. A
     * message left by another action is shown once at the end.
     */
    public IPage execute() {
        final UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("规格代码定义");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("规格代码定义");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "FrmPartSpec.append");
        // The buffer key "FrmPartSpec" is the one delete writes its success message into, so the
        // message reaches this page after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec")) {
            jspPage.addScriptCode((html) -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });
            VuiForm search = new VuiForm(jspPage.getContent());
            var dataIn = new DataRow();
            // Seeds MaxRecord_ with 500 before the form reads the request, so the search service
            // gets a row limit even on the first visit.
            dataIn.setValue("MaxRecord_", 500);
            search.action("FrmPartSpec").buffer(buff).dataRow(dataIn).strict(false);
            // On phones the code and name filters start hidden and use the plain template id; on
            // PC they are selectable and use the "_pc" template, e.g.
            // "FrmPartSpec_execute_search_pc".
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            search.addBlock(formStyle.getString("规格类码", "Code_")).display(display);
            search.addBlock(formStyle.getString("规格名称", "Name_")).display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // The service receives search.dataRow() after readAll, so the filters and the row
            // limit it holds come from the request where given.
            var svr = PdmServices.SvrPartSpec.search.callLocal(this, search.dataRow());
            // A failed search shows the service message and returns before any list is built, so a
            // pending msg in the buffer stays there for the next visit.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getRowString2("规格名称", "Name_").hideTitle(true));
                // The link reads Code_ from dataOut's current record when each card renders, so it
                // relies on the chunk moving that cursor row by row.
                block1.slot2(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmPartSpec.modify");
                    url.putParam("code", dataOut.getString("Code_"));
                    return url.getUrl();
                }));
                VuiBlock2101 block = new VuiBlock2101(chunk);
                block.slot0(blockStyle.getRowString2("规格类码", "Code_"));
                block.slot1(blockStyle.getRowString2("代码长度", "CodeLen_"));
            } else {
                var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "规格类码", "Code_", 6);
                var col2 = new StringField(grid, "规格名称", "Name_", 10).setShortName("");
                new StringField(grid, "代码长度", "CodeLen_", 6);
                var opera = new OperaField(grid);
                opera.setShortName("").setName("查看");
                // In the PC grid each view link takes Code_ from the record handed to the URL
                // callback, so every row links to its own definition.
                opera.createUrl(((record, url) -> {
                    url.setSite("FrmPartSpec.modify");
                    url.putParam("code", record.getString("Code_"));
                }));
            }

            // Shows a message left by another action and then clears it, so a reload does not show
            // it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Add page: a plain request shows an empty three-field form; when the save button posts with
     * an "opera" value, the fields go to the append service.
     */
    public IPage append() {
        final UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartSpec", "规格代码定义");
        header.setPageTitle("增加");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("新增规格代码");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", "javascript:submitForm('form1', '1', 'FrmPartSpec.append')");

        UIFormVertical form = jspPage.createForm();
        form.setId("form1");
        form.setAction("FrmPartSpec.append");
        new StringField(form, "规格类码", "Code_");
        new StringField(form, "规格名称", "Name_");
        new StringField(form, "代码长度", "CodeLen_");
        form.readAll();

        String submit = this.getRequest().getParameter("opera");

        // Without an "opera" parameter nothing is saved, and the form only shows what readAll
        // found in the request.
        if (submit != null) {
            var svr = PdmServices.SvrPartSpec.append.callLocal(this, form.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                // On failure the form is refilled from the service's input head, so the user's
                // entries stay on screen next to the error.
                form.setRecord(svr.dataIn().head());
                return jspPage;
            } else {
                // The success message goes into the modify page's buffer, not this page's, because
                // modify reads msg from that key after the redirect. The target carries Code_ from
                // the service output, e.g. "FrmPartSpec.modify?code=A01".
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec.modify")) {
                    buff.setValue("msg", "新增成功！");
                    return new RedirectPage(this, "FrmPartSpec.modify?code=" + svr.dataOut().head().getString("Code_"));
                }
            }
        }
        return jspPage;
    }

    /**
     * Edit page for one definition. It has header fields that saveTran posts to saveData, a hidden
     * form that posts new rows to saveBody, and an editable grid of detail rows with a delete
     * action through deleteBody and a link to each row's material list.
     */
    public IPage modify() {
        final UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartSpec", "规格代码定义");
        header.setPageTitle("修改");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改规格代码");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "javascript:appendSpec();");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec.modify")) {
            // The code is read through getValue with this buffer; saveData, saveBody and
            // deleteBody later read it back from the same "FrmPartSpec.modify" key, so they depend
            // on this page having been opened with a code.
            String code = jspPage.getValue(buff, "code");
            if ("".equals(code)) {
                jspPage.setMessage("规格类码为空，请重新进入该页面！");
                return jspPage;
            }
            // The delete button is added only once a code is known, and delete takes the code from
            // this URL rather than the buffer.
            footer.addButton("删除", "FrmPartSpec.delete?code=" + code);
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // The download result carries the header in head(), shown in the form, and the detail
            // rows, shown in the grid below.
            var svr = PdmServices.SvrPartSpec.download.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            new StringField(search, "规格类码", "Code_").setReadonly(true);
            new StringField(search, "规格名称", "Name_");
            new StringField(search, "代码长度", "CodeLen_");
            new UserField(search, "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
            new UserField(search, "建档人员", "AppUser_", "AppName").setReadonly(true);
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            // The type "button" keeps the click from submitting the form; instead the handler
            // passes the page to saveTran, which targets saveData.
            bt0.setType("button").setOnclick("saveTran('FrmPartSpec.saveData', this)");

            search.setRecord(dataOut.head());

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/base/code/FrmPartSpec-1.js");
            jspPage.addScriptCode((html) -> {
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // Hidden dialog form whose fields specCode, description and remark are the request
            // parameters saveBody reads; code and description are marked required only in the
            // browser.
            jspPage.appendContent((html) -> {
                html.println("<div id='append' style='display: none;'>");
                html.println("<form method='post' action='FrmPartSpec.saveBody'>");
                html.println("<div>代码：<input type='text' id='specCode' name='specCode' required='required'></div>");
                html.println("<div>描述：<input type='text' name='description' required='required'></div>");
                html.println("<div>备注：<input type='text' name='remark'></div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button name='append'>添加</button>");
                html.println("</div>");
                html.println("</form>");
                html.println("</div>");
            });

            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.setCaption("相关操作");
            // The header-level material list link uses type 1 with an empty specCode, which
            // downloadPartSpecList titles as the spec material list; the per-row link below uses
            // type 2 and that row's SpecCode_.
            section2.addUrl().setName("规格材料清单").setSite("FrmPartSpec.downloadPartSpecList")
                    .putParam("code", code).putParam("type", "1").putParam("specCode", "");

            UIForm acform = new UIForm(jspPage.getDocument().getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmPartSpec.deleteBody");
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            // A page size of 10000 keeps practically every detail row on one page, so they can all
            // be edited and saved together.
            grid.getPages().setPageSize(10000);
            AbstractField it = new StringField(grid, "序", "It_", 2).setShortName("");

            StringField col1 = new StringField(grid, "代码", "SpecCode_", 6);
            col1.setReadonly(false);
            StringField col2 = new StringField(grid, "描述", "Description_", 10);
            col2.setShortName("").setReadonly(false);
            StringField col3 = new StringField(grid, "备注", "Remark_", 15);
            col3.setReadonly(false);

            OperaField fdDelete = new OperaField(grid);
            fdDelete.setWidth(3);
            fdDelete.setField("fdDelete");
            fdDelete.setValue("删除");
            fdDelete.setShortName("");
            // Each delete link carries the row's SpecCode_ as a query parameter and its It_ as a
            // second script argument; deleteBody reads the row numbers from "it" request values.
            fdDelete.createUrl(((r, u) -> u.setSite(String.format("javascript:deleteBody('FrmPartSpec.deleteBody?specCode=%s',%s)"
                    , FrmPartAttr.jsString(r.getString("SpecCode_")), r.getInt("It_")))));

            OperaField opera = new OperaField(grid);
            opera.setShortName("").setName("清单信息");
            opera.setValue("材料清单");
            opera.createUrl(((r, u) -> {
                u.setSite("FrmPartSpec.downloadPartSpecList");
                u.putParam("code", r.getString("Code_"));
                u.putParam("specCode", r.getString("SpecCode_"));
                u.putParam("type", "2");
            }));
            // On phones each record is laid out over three grid lines: number, description and
            // actions first, then code as a table, then remark.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col2, fdDelete, opera);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col3);
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Deletes the whole definition whose code is in the URL. Both buffers are opened so the
     * outcome message lands on whichever page the redirect goes to.
     */
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec");
             MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec.modify")) {

            String code = getRequest().getParameter("code");
            ServiceSign svr = PdmServices.SvrPartSpec.delete.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                // On failure the redirect carries no code, so the modify page falls back on the
                // code already kept in its buffer.
                buffModify.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmPartSpec.modify");
            } else {
                // Example: deleting code A01 leaves "规格类码A01已删除！" for the list page to show once.
                buff.setValue("msg", String.format("规格类码%s已删除！", code));
                return new RedirectPage(this, "FrmPartSpec");
            }
        }
    }

    //保存添加之后
    public String saveData() throws IOException {
        // Saves header and detail edits that saveTran posts as JSON in "data". It answers with a
        // ResultMessage written straight to the response and then returns null.
        ResultMessage rm = new ResultMessage();

        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec.modify")) {
            // buff.getString is used instead of getValue, so the code can only come from what the
            // modify page left in the buffer.
            String code = buff.getString("code");

            if ("".equals(code)) {
                rm.setMessage("规格类码不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            var svr = PdmServices.SvrPartSpec.download.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr.dataOut();
            // Posted header values are laid over the downloaded header, so header fields the
            // client did not send keep their stored values.
            dataOut.head().copyValues(dataSet.head());
            // Only these three fields are copied from each posted row; It_ is the matching key,
            // and any other posted field is ignored.
            FieldDefs defs = new FieldDefs();
            for (var fieldCode : Arrays.asList("SpecCode_", "Description_", "Remark_"))
                defs.add(fieldCode);

            dataSet.first();
            while (dataSet.fetch()) {
                // Rows are matched by It_, and one unknown It_ aborts the whole save before the
                // modify service is called. Example: posted It_ 1 and 3 against stored 1 and 2
                // copies row 1, then stops at 3 with "找不到序号为 3 的记录".
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                } else {
                    dataOut.copyRecord(dataSet.current(), defs);
                }
            }
            // The modify service receives the full set, header plus every row, not only the
            // changed rows.
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);

            var svrModify = PdmServices.SvrPartSpec.modify.callLocal(this, dataIn);
            if (svrModify.isOk()) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svrModify.dataOut().message());
            }

            getResponse().getWriter().print(rm);
            return null;
        }
    }

    /**
     * Appends one detail row from the hidden dialog form on the modify page, saves the full set
     * and redirects back to modify with a one-time message.
     */
    public IPage saveBody() throws DataValidateException {
        final JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec.modify")) {
            String code = jspPage.getValue(buff, "code");
            // stopRun throws DataValidateException when its condition is true, that is, when no
            // code was kept for the modify page.
            DataValidateException.stopRun("缓存出错，找不到规格类码！", "".equals(code));

            var svr = PdmServices.SvrPartSpec.download.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, String.format("FrmPartSpec.modify?code=%s", code));
            }
            DataSet ds = svr.dataOut();
            // Sorting It_ descending and taking the first row gives the largest It_ even when the
            // numbers have gaps. Example: rows 1, 2 and 5 give it = 6, and an empty list keeps it
            // = 1.
            ds.setSort("It_ DESC");
            ds.first();

            int it = 1;
            if (!ds.eof()) {
                //找到序号最大的，加 1 后，保存新增记录
                it = ds.getInt("It_") + 1;
            }
            ds.append();
            ds.setValue("It_", it);
            ds.setValue("SpecCode_", getRequest().getParameter("specCode"));
            ds.setValue("Description_", getRequest().getParameter("description"));
            ds.setValue("Remark_", getRequest().getParameter("remark"));

            // Every row, the new one included, is copied into a fresh data set that becomes the
            // body sent to modify, with the downloaded head on top.
            ds.first();
            DataSet dataSet = new DataSet();
            while (ds.fetch()) {
                dataSet.append();
                dataSet.copyRecord(ds.current());
            }
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(ds.head());
            dataIn.appendDataSet(dataSet);
            var svrModify = PdmServices.SvrPartSpec.modify.callLocal(this, dataIn);
            if (svrModify.isFail()) {
                buff.setValue("msg", svrModify.dataOut().message());
            } else {
                buff.setValue("msg", "添加成功！");
            }

            return new RedirectPage(this, String.format("FrmPartSpec.modify?code=%s", code));
        }
    }

    /**
     * Deletes the detail rows named by the "it" request values, saves what is left and replies
     * with a JSON ResultMessage; it works on the code kept by the modify page.
     */
    public IPage deleteBody() throws IOException {
        final JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec.modify")) {
            String code = jspPage.getValue(buff, "code");
            String specCode = jspPage.getValue(buff, "specCode");

            var svr = PdmServices.SvrPartSpec.download.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, String.format("FrmPartSpec.modify?code=%s", code));
            }
            DataSet ds = svr.dataOut();
            // getParameterValues allows several row numbers in one request. Numbers not found in
            // the download are skipped, and with no "it" value at all nothing is removed but the
            // set is still saved.
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (ds.locate("It_", it)) {
                        ds.delete();
                    }
                }
            }
            ResultMessage rm = new ResultMessage();
            // specCode and the "delete" marker go into the head first; copyValues then brings the
            // downloaded header fields over them, and the rows left after deletion form the body.
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("specCode", specCode);
            dataIn.head().setValue("delete", "delete");
            dataIn.head().copyValues(ds.head());
            dataIn.appendDataSet(ds);
            var svrModify = PdmServices.SvrPartSpec.modify.callLocal(this, dataIn);
            if (svrModify.isFail()) {
                rm.setMessage(svrModify.dataOut().message());
            } else {
                rm.setMessage("删除成功！");
                rm.setResult(true);
            }
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Material list page for a whole definition (type 1, empty specCode) or for one of its detail
     * rows (type 2 with that row's SpecCode_). It shows a read-only header, an editable grid of
     * materials and running totals, with links to add, view, sort, import and delete entries.
     */
    public IPage downloadPartSpecList() {
        final UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartSpec", "规格代码定义");
        header.addLeftMenu("FrmPartSpec.modify", "修改");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("维护规格代码定义材料使用清单");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec.downloadPartSpecList")) {
            // The code, type and specCode read here under this page's buffer key are what
            // selectProduct, appendBody, modifyList, deleteList, deleteListBody, setSortByClass
            // and saveListData use later, so those actions follow whichever list was opened here
            // last.
            String code = jspPage.getValue(buff, "code");
            String type = jspPage.getValue(buff, "type");
            String specCode = jspPage.getValue(buff, "specCode");
            if ("".equals(specCode)) {
                header.setPageTitle("规格材料清单");
            } else {
                header.setPageTitle("详细材料清单");
            }
            if ("".equals(code)) {
                jspPage.setMessage("规格代码为空，请重新进入该页面！");
                return jspPage;
            }
            var svr = PdmServices.SvrPartSpec.downloadList.callLocal(this, DataRow.of("Code_", code, "type", type, "specCode", specCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIFooter footer = jspPage.getFooter();
            // The add button opens the product picker in "add" mode; appendBody later reads the
            // buffered selectTag to choose appending over replacing.
            footer.addButton("增加", String.format("FrmPartSpec.selectProduct?selectTag=add&code=%s&type=%s&specCode=%s", code, type, specCode));
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            search.setAction("FrmPartSpec.modify");

            search.setRecord(dataOut.head());

            new StringField(search, "规格类码", "Code_").setReadonly(true);
            new StringField(search, "规格名称", "Name_").setReadonly(true);
            new StringField(search, "代码长度", "CodeLen_").setReadonly(true);
            new UserField(search, "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
            new UserField(search, "建档人员", "AppUser_", "AppName").setReadonly(true);
            // With a specCode the form also shows detail row fields, filled from the
            // dataOut.head() set as its record above.
            if (!"".equals(specCode)) {
                new StringField(search, "序", "It_").setReadonly(true);
                new StringField(search, "代码", "SpecCode_").setReadonly(true);
                new StringField(search, "描述", "Description_").setReadonly(true);
                new StringField(search, "备注", "Remark_").setReadonly(true);
            }
            search.readAll();
            jspPage.setSearchWaitingId(search.getId());
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            // The save button hands the grid's edits to saveTran, which posts them to
            // saveListData.
            bt0.setType("button").setOnclick(String.format("saveTran('FrmPartSpec.saveListData?',this)"));

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptCode((html) -> {
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteCodeClassList");
            acform.setAction("FrmPartSpec.deleteCodeClassList");

            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            grid.setId("grid");
            grid.getPages().setPageSize(10000);

            // status is true only when the list has at least one row and every row has Final_ set;
            // it then makes the editable columns read-only and removes the list's cart entry.
            // Example: three final rows give true, while an empty list or one non-final row gives
            // false.
            boolean status = dataOut.size() > 0;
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
            StringField col7 = new StringField(grid, "制程代码", "ProcCode_", 0);
            col7.setReadonly(status);
            StringField col2 = new StringField(grid, "制程名称", "ProcName_", 4);
            col2.setShortName("制程");
            // The process name cell passes the process code column name to selectProcess, linking
            // the chosen process to that column.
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
            opera.createUrl(((r, u) -> {
                u.setSite("FrmPartSpec.modifyList");
                u.putParam("code", r.getString("Code_"));
                u.putParam("it", r.getString("It_"));
            }));

            // 是否展示备注列
            OperaField opera2 = new OperaField(grid);
            opera2.setWidth(3);
            opera2.setField("opera2");
            opera2.setValue("备注");
            opera2.setName("备注");
            opera2.setShortName("");
            // Each remark link targets an id built from the record number, e.g. "tr3_1" for the
            // third row, for that row's second grid line holding the remark.
            opera2.createUrl(((r, u) -> u.setSite(String.format("javascript:displaySwitchID('tr%d_1')", r.dataSet().recNo()))));
            // The blank cell fills the first column of the second line, so the remark starts under
            // the second master column. Example: with 12 master fields the remark cell spans 11
            // columns.
            new StringField(grid.getLine(1), "", "blank");
            StringField col9 = new StringField(grid.getLine(1), "备注", "Remark_", 2);
            col9.setReadonly(false);
            // The remark spans the master columns after the blank cell, so it stays aligned when
            // columns are added.
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            OperaField fdDelete = new OperaField(grid);
            fdDelete.setWidth(3);
            fdDelete.setField("fdDelete");
            fdDelete.setValue("删除");
            fdDelete.setShortName("");
            fdDelete.createUrl(((r, u) -> u.setSite(String.format("javascript:deleteAlter('FrmPartSpec.deleteListBody?',%s)", r.getInt("It_")))));
            grid.addComponent(fdDelete);

            if (this.getClient().isPhone()) {//判断是否为手机版
                grid.addLine().addItem(it, col1, opera, fdDelete);
                grid.addLine().addItem(col6, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col8).setTable(true);
            } else {
                // On PC the callback hides a line when its record's Remark_ is empty, so rows
                // without a remark show no remark line.
                grid.setBeforeOutput((line) -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            // The cart entry under type GGQD and this code follows the list. While any row is not
            // final it is written with the row count; once all are final it is removed.
            var shop = Application.getBean(this, ShoppingImpl.class);
            if (!status) {
                shop.write(TBType.GGQD, code, dataOut.size());
            } else {
                shop.delete(TBType.GGQD, code);
            }

            UIToolbar toolbar2 = jspPage.getToolBar();
            UISheetLine section2 = new UISheetLine(toolbar2);
            section2.setCaption("数据合计");
            // The totals are plain sums over all rows, LoseRate_ included, so rates are added
            // rather than averaged. Example: loss rates 0.02 and 0.03 show a total of 0.05.
            double totalAssNum = 0, totalBaseNum = 0, totalLoseRate = 0;
            // first() is needed because the status loop above moved the cursor and may have
            // stopped mid-set, while the totals must start from the first row.
            dataOut.first();
            while (dataOut.fetch()) {
                totalAssNum += dataOut.getDouble("AssNum_");
                totalBaseNum += dataOut.getDouble("BaseNum_");
                totalLoseRate += dataOut.getDouble("LoseRate_");
            }
            new StrongItem(section2).setName("用量").setValue(totalAssNum).setId("totalAssNum");
            new StrongItem(section2).setName("底数").setValue(totalBaseNum).setId("totalBaseNum");
            new StrongItem(section2).setName("损耗率").setValue(totalLoseRate).setId("totalLoseRate");

            UISheetUrl section3 = new UISheetUrl(toolbar);
            // The sort and import links carry the code from the list header; the import link also
            // carries the current specCode.
            section3.addUrl().setSite("FrmPartSpec.setSortByClass").setName("按类别及品名规格排序")
                    .putParam("code", dataOut.head().getString("Code_"));
            section3.addUrl().setSite("FrmPartSpec.importExcel").setName("从excel导入").putParam("code", dataOut.head().getString("Code_"))
                    .putParam("specCode", specCode);
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Opens the product picker for the material list. A selectTag from the request is stored in
     * the buffer, and requests without one fall back to the stored value, so the mode survives
     * later requests.
     */
    public IPage selectProduct() throws TBNotSupportException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec.downloadPartSpecList")) {
            String selectTag = getRequest().getParameter("selectTag");
            if (selectTag != null && !"".equals(selectTag)) {
                buff.setValue("selectTag", selectTag);
            } else {
                selectTag = buff.getString("selectTag");
            }
            // The picker posts back to this action, and its menu path and back button point to the
            // material list page.
            var gather = SelectPageFactory.get(this, "FrmPartSpec.selectProduct");
            gather.getMenuPath().put("FrmPartSpec.downloadPartSpecList", "规格材料清单");
            gather.setOwnerPage("FrmPartSpec.downloadPartSpecList");
            gather.setAction("FrmPartSpec.selectProduct");
            gather.setShowBackButton(true);
            final UICustomPage jspPage = (UICustomPage) gather.execute();
            // 将要替换的商品编号存入缓存
            jspPage.getValue(buff, "replacePart");
            return jspPage;
        }
    }

    /**
     * Callback for the items chosen in the picker. It dispatches by the buffered selectTag:
     * "replace" swaps one product, and any other value appends. Any exception, such as a
     * non-numeric type in appendListBody, becomes a handle message instead of failing the request.
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec.downloadPartSpecList")) {
            String code = jspPage.getValue(buff, "code");
            String type = jspPage.getValue(buff, "type");
            String specCode = jspPage.getValue(buff, "specCode");
            String selectTag = jspPage.getValue(buff, "selectTag");
            if ("replace".equals(selectTag)) {
                replacePartCode(jspPage, sh, items, code, type, specCode, buff);
            } else {
                appendListBody(sh, items, code, type, specCode);
            }
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    // 规格材料清单追加产品编号
    private void appendListBody(ShoppingHandle sh, List<ShopRecord> items, String code, String type, String specCode) {
        // Appends the chosen products to the list and saves the full list through modifyList,
        // reporting the outcome on the shopping handle.
        var svr1 = PdmServices.SvrPartSpec.downloadList.callLocal(this, DataRow.of("Code_", code, "type", type, "specCode", specCode));
        if (svr1.isFail()) {
            sh.addMessage(svr1.dataOut().message());
            return;
        }
        DataRow headOut = svr1.dataOut().head();
        DataSet dataOut1 = svr1.dataOut();
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("type", type);
        dataIn.head().setValue("specCode", specCode);
        // type and specCode are set before copyValues, so header fields of the same name from the
        // download replace them.
        dataIn.head().copyValues(headOut);
        dataIn.appendDataSet(dataOut1);
        String msg = "";
        String defProcCode = DefaultProcCode.getSetup(this);
        // Once msg holds a duplicate notice, every later item is skipped, but items appended
        // before it are still saved. Example: choosing A (new), B (already listed) and C (new)
        // appends A, reports B and skips C.
        for (var item : items) {
            String partCode = item.getPartCode();
            double num = item.getNum();
            if (dataOut1.locate("PartCode_", partCode)) {
                msg += String.format("商品编号 %s 已存在，不用重复添加！", partCode);
            }
            if ("".equals(msg)) {
                var svr3 = StockServices.TAppPartStock.SelectProduct.callLocal(this, DataRow.of("PartCode_", partCode));
                // A failed unit lookup returns before the save, so nothing from this pick is
                // stored, not even rows appended earlier in the loop.
                if (svr3.isFail()) {
                    sh.addMessage(svr3.dataOut().message());
                    return;
                }
                DataSet data = svr3.dataOut();
                // 如果已存在，跳过，否则添加新记录
                dataIn.setRecNo(dataIn.size());
                int it = dataIn.eof() ? 1 : dataIn.getInt("It_") + 1;
                dataIn.append();
                dataIn.setValue("CorpNo_", getCorpNo());
                dataIn.setValue("Code_", code);
                // type must be numeric text; parseInt throws otherwise, and appendBody turns that
                // into a message.
                dataIn.setValue("Type_", Integer.parseInt(type));
                dataIn.setValue("SpecCode_", specCode);
                // New rows start with the default process code setting, base 1, loss rate 0 and
                // not final, with the chosen quantity as usage.
                dataIn.setValue("ProcCode_", defProcCode);
                dataIn.setValue("PartCode_", partCode);
                dataIn.setValue("It_", it);
                dataIn.setValue("AssNum_", num); // 用量
                dataIn.setValue("BaseNum_", 1);// 底数
                dataIn.setValue("LoseRate_", 0);// 损耗率
                dataIn.setValue("Unit_", data.getString("Unit_"));
                dataIn.setValue("Final_", false);
                dataIn.setValue("AppUser_", getUserCode());
                dataIn.setValue("AppDate_", new Datetime());
                dataIn.setValue("UpdateUser_", getUserCode());
                dataIn.setValue("UpdateDate_", new Datetime());
            }
        }
        // The save runs even when msg is not empty, so items appended before a duplicate are kept.
        var svr = PdmServices.SvrPartSpec.modifyList.callLocal(this, dataIn);
        if (svr.isFail()) {
            sh.addMessage(svr.dataOut().message());
            return;
        }
        if (!"".equals(msg)) {
            sh.addMessage(msg);
        } else {
            sh.addMessage("添加成功！");
            sh.setResult(true);
            // setNum receives the list's full row count after appending, not the number of chosen
            // items.
            sh.setNum(dataIn.size());
        }
    }

    // 规格材料清单替换产品编号
    private void replacePartCode
            (JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items, String code, String type, String specCode, MemoryBuffer buff) {
        // Replaces the product in the row holding replacePart with the one chosen, after checking
        // that exactly one item was chosen and that the new product is not already listed.
        String replacePart = jspPage.getValue(buff, "replacePart");
        if (items.size() != 1) {
            sh.addMessage("请您一次只选择一个商品进行替换！");
            return;
        }
        var svr1 = PdmServices.SvrPartSpec.downloadList.callLocal(this, DataRow.of("Code_", code, "type", type, "specCode", specCode));
        if (svr1.isFail()) {
            sh.addMessage(svr1.dataOut().message());
            return;
        }
        DataRow headOut1 = svr1.dataOut().head();
        DataSet dataOut1 = svr1.dataOut();
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("Code_", code);
        dataIn.head().setValue("type", type);
        dataIn.head().setValue("specCode", specCode);
        dataIn.appendDataSet(dataOut1);
        // Here copyValues runs after Code_, type and specCode are set, so downloaded header fields
        // with those names replace them.
        dataIn.head().copyValues(headOut1);
        String msg = "";
        String newPartCode = "";
        for (var item : items) {
            newPartCode = item.getPartCode();

            // When this locate fails, the cursor is repositioned by the locate below onto the row
            // to replace, and the setValue calls edit that row.
            if (dataIn.locate("PartCode_", newPartCode)) {
                msg += String.format("商品 %s 已存在于材料使用清单中，无法替换！", newPartCode);
            }
            if ("".equals(msg)) {
                // If replacePart is not in the list, the whole replacement is refused.
                if (dataIn.locate("PartCode_", replacePart)) {
                    // Only the unit and update stamps change; usage, base, loss rate and process
                    // stay as they were on the replaced row.
                    var svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, DataRow.of("PartCode_", newPartCode));
                    if (svr.isFail()) {
                        sh.addMessage(svr.dataOut().message());
                        return;
                    }
                    DataSet data = svr.dataOut();
                    dataIn.setValue("PartCode_", newPartCode);
                    dataIn.setValue("Unit_", data.getString("Unit_"));
                    dataIn.setValue("UpdateDate_", new Datetime());
                    dataIn.setValue("UpdateUser_", getUserCode());
                } else {
                    msg += String.format("商品 %s 不存在于材料使用清单中，无法替换！", replacePart);
                }
            }
        }

        if (!"".equals(msg)) {
            sh.addMessage(msg);
        } else {
            // Nothing is saved unless both checks passed for the single item.
            var svr2 = PdmServices.SvrPartSpec.modifyList.callLocal(this, dataIn);
            if (svr2.isFail()) {
                sh.addMessage(svr2.dataOut().message());
            } else {
                sh.setResult(true);
                sh.addMessage(String.format("商品 %s 已成功替换为商品 %s ！", replacePart, newPartCode));
            }
        }
    }

    /**
     * Edit page for one material row chosen by It_. It shows the row in a vertical form, and on
     * submit it copies the form into that row and saves the full list.
     */
    public IPage modifyList() {
        final UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartSpec", "规格代码定义");
        header.addLeftMenu("FrmPartSpec.modify", "修改");
        header.addLeftMenu("FrmPartSpec.downloadPartSpecList", "材料清单");
        header.setPageTitle("修改单身明细");
        UIFooter footer = jspPage.getFooter();
        // This buffer is not opened with try-with-resources; the finally block closes it on every
        // return path.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec.downloadPartSpecList");
        try {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmPartSpec.modifyList");
            search.setId("modifyList");

            String code = jspPage.getValue(buff, "code");
            String type = jspPage.getValue(buff, "type");
            String specCode = jspPage.getValue(buff, "specCode");

            var svr1 = PdmServices.SvrPartSpec.downloadList.callLocal(this, DataRow.of("Code_", code, "type", type, "specCode", specCode));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();
            dataOut.head().setValue("type", type);
            dataOut.head().setValue("specCode", specCode);
            // Status_ from the list header decides whether the replace link below is shown; only 0
            // shows it.
            int status = dataOut.head().getInt("Status_");
            String it = jspPage.getValue(buff, "it");
            if (it == null || "".equals(it)) {
                jspPage.setMessage("序不允许为空！");
                return jspPage;
            }
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", search.getId()));
            // The delete button sends It_ in the URL to deleteList, which also renumbers the
            // remaining rows.
            footer.addButton("删除", "FrmPartSpec.deleteList?it=" + it);

            dataOut.first();
            // The form only shows a row when It_ is found. The copyRecord on submit also runs only
            // when It_ is found.
            if (dataOut.locate("It_", it)) {
                search.setRecord(dataOut.current());
            }
            StringField col1 = new StringField(search, "商品编号", "PartCode_");
            col1.setReadonly(true);

            // Example: Desc_ "Bolt" and Spec_ "M6" show as "Bolt，M6", and an empty Spec_ shows
            // Desc_ alone.
            new StringField(search, "品名规格", "descSpec").createText((rs, h) -> {
                String descSpec = rs.getString("Desc_");
                String spec = rs.getString("Spec_");
                if (!"".equals(spec)) {
                    descSpec += "，" + spec;
                }
                h.println(descSpec);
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
            StringField col7 = new StringField(search, "备注", "Remark_");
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
            // readAll lays the request's values over the record set above, so search.current()
            // holds the edited row used on submit.
            search.readAll();
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section0 = new UISheetHelp(toolbar);
            section0.addLine("请依照实际情况填写 ");
            section0.addLine("一次只能替换一个商品");
            if (status == 0) {
                UISheetUrl section = new UISheetUrl(toolbar);
                UrlRecord url = section.addUrl();
                url.setName("商品替换");
                url.setSite("FrmPartSpec.selectProduct");
                url.putParam("selectTag", "replace");
                // The replace link carries the row's current part code, which selectProduct reads
                // into the list buffer for replacePartCode.
                url.putParam("replacePart", col1.getString()); // 要替换的商品编号
            }

            String submit = this.getRequest().getParameter("opera");
            // The row is located again so copyRecord writes into it; a missing It_ means nothing
            // is saved.
            if (submit != null && !"".equals(submit) && dataOut.locate("It_", it)) {
                dataOut.copyRecord(search.current());
                DataSet dataIn2 = new DataSet();
                dataIn2.head().copyValues(dataOut.head());
                // MainMaterial_ is also put into the head from the checkbox value, besides being
                // in the copied row.
                dataIn2.head().setValue("MainMaterial_", col13.getBoolean());

                dataIn2.appendDataSet(dataOut);
                var svr2 = PdmServices.SvrPartSpec.modifyList.callLocal(this, dataIn2);
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.dataOut().message());
                } else {
                    jspPage.setMessage("保存成功!");
                }
            }
            return jspPage;
        } finally {
            buff.close();
        }
    }

    // 删除清单
    public IPage deleteList() {
        // Removes the row given by "it", renumbers the rest and saves, then redirects to the
        // material list with a one-time message.
        final JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec.downloadPartSpecList")) {
            String code = jspPage.getValue(buff, "code");
            String type = jspPage.getValue(buff, "type");
            String specCode = jspPage.getValue(buff, "specCode");
            String it = this.getRequest().getParameter("it");

            var svr1 = PdmServices.SvrPartSpec.downloadList.callLocal(this, DataRow.of("Code_", code, "type", type, "specCode", specCode));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.dataOut().message());
                return new RedirectPage(this, "FrmPartSpec.downloadPartSpecList");
            }
            DataSet dataOut = svr1.dataOut();
            dataOut.head().setValue("type", type);
            dataOut.head().setValue("specCode", specCode);

            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }
            // Renumbering follows record order. Example: deleting It_ 2 from 1, 2, 3, 4 leaves 1,
            // 2, 3. An it that is not found deletes nothing, but the list is still renumbered and
            // saved.
            dataOut.first();
            while (dataOut.fetch()) {//序号重新排序
                dataOut.setValue("It_", dataOut.recNo());
            }
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);
            var svr2 = PdmServices.SvrPartSpec.modifyList.callLocal(this, dataIn);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.dataOut().message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
            return new RedirectPage(this, "FrmPartSpec.downloadPartSpecList");
        }
    }

    // 删除清单
    public IPage deleteListBody() throws IOException {
        // Does the same deletion and renumbering as deleteList, but replies with a JSON
        // ResultMessage written to the response instead of redirecting.
        final JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec.downloadPartSpecList")) {
            String code = jspPage.getValue(buff, "code");
            String type = jspPage.getValue(buff, "type");
            String specCode = jspPage.getValue(buff, "specCode");
            String it = this.getRequest().getParameter("it");

            var svr1 = PdmServices.SvrPartSpec.downloadList.callLocal(this, DataRow.of("Code_", code, "type", type, "specCode", specCode));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dataOut = svr1.dataOut();
            dataOut.head().setValue("type", type);
            dataOut.head().setValue("specCode", specCode);

            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }
            dataOut.first();
            while (dataOut.fetch()) {//序号重新排序
                dataOut.setValue("It_", dataOut.recNo());
            }
            DataSet dataIn = new DataSet();
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);
            var svr2 = PdmServices.SvrPartSpec.modifyList.callLocal(this, dataIn);
            if (svr2.isFail()) {
                rm.setMessage(svr2.dataOut().message());
            } else {
                rm.setMessage("删除成功！");
                rm.setResult(true);
            }
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    // 设置按类别及品名规格排序
    public IPage setSortByClass() {
        // Renumbers the material list in the order getSortData returns its rows, saves it and
        // redirects back to the list with a one-time message.
        final UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec.downloadPartSpecList")) {
            String code = jspPage.getValue(buff, "code");
            String type = jspPage.getValue(buff, "type");
            String specCode = jspPage.getValue(buff, "specCode");
            if ("".equals(code)) {
                jspPage.setMessage(String.format("缓存出错，找不到要修改的单号%s！", code));
                return jspPage;
            }
            var svr1 = PdmServices.SvrPartSpec.getSortData.callLocal(this, DataRow.of("Code_", code, "type", type, "specCode", specCode));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.dataOut().message());
                return new RedirectPage(this, "FrmPartSpec.downloadPartSpecList");
            }
            DataSet dataOut = svr1.dataOut();
            //重新设置序列
            DataSet dataSort = new DataSet();
            dataOut.first();
            // Each row is copied and given It_ equal to its position, e.g. the third row returned
            // gets 3, so the stored numbering follows the service's order.
            while (dataOut.fetch()) {
                dataSort.append();
                dataSort.copyRecord(dataOut.current());
                dataSort.setValue("It_", dataSort.recNo());
            }

            dataSort.head().copyValues(dataOut.head());

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("specCode", specCode);
            dataIn.head().setValue("type", type);
            dataIn.head().copyValues(dataSort.head());
            dataIn.appendDataSet(dataSort);
            // 保存
            var svr2 = PdmServices.SvrPartSpec.modifyList.callLocal(this, dataIn);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.dataOut().message());
            } else {
                buff.setValue("msg", "按类别及品名规格排序成功！");
            }
            return new RedirectPage(this, "FrmPartSpec.downloadPartSpecList");
        }
    }

    // 从excel导入
    public IPage importExcel() {
        // Upload page for the material list: a multipart form with the code and specCode from the
        // request, a template download button and an import button. ImportExcel parses the same
        // request to tell which button was used.
        final UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartSpec", "规格代码定义");
        header.addLeftMenu("FrmPartSpec.modify", "修改");
        header.addLeftMenu("FrmPartSpec.downloadPartSpecList", "材料清单");
        header.setPageTitle("从Excel导入");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("注：若excel文件数据较多，建议您分多次进行导入！");
        section.addLine("制程栏位填写名称即可！");

        final UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        // code and specCode come from the link on downloadPartSpecList and travel as hidden
        // fields, so they come back in the import data's head.
        form.addHidden("code", this.getRequest().getParameter("code"));
        form.addHidden("specCode", this.getRequest().getParameter("specCode"));
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");

        final UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        // The button ids match the head fields tested below for the value "true".
        btn1.setData("true").setName("下载模版").setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");

        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        try {
            final ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmPartSpec.import");
            imp.init();

            // Returns null after the template export, so this page is not rendered.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {// 导出模板
                imp.exportTemplate();
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {// 导入数据
                DataSet dataSet = imp.dataSet();

                String code = imp.dataSet().head().getString("code");
                String specCode = imp.dataSet().head().getString("specCode");
                // An empty data set means no file came with the import request.
                if (dataSet.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    // Each record is passed to readFileData and each result is saved by its own
                    // excelAppend call. A failure stops the loop after earlier batches were saved,
                    // and the error appears in the form.
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        excelAppend(data, form, code, specCode);
                    }
                }
            }
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Saves one batch of imported rows under the given code and specCode through importMaterial. A
     * failure throws WorkingException to stop the import loop, and each success adds one
     * completion line to the form.
     */
    private void excelAppend(DataSet data, UIForm form, String code, String specCode) throws WorkingException {
        DataSet headIn = new DataSet();
        headIn.head().setValue("Code_", code);
        headIn.head().setValue("specCode", specCode);
        headIn.appendDataSet(data);
        // 走服务进行存储数据
        var svr = PdmServices.SvrPartSpec.importMaterial.callLocal(this, headIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.dataOut().message());
        }
        new UIText(form).setText("<p>材料清单导入完成！</p>");
    }

    // 保存修改后材料清单明细数据
    public IPage saveListData() {
        // Saves the grid edits that saveTran posts as JSON in "data" for the material list and
        // answers with a JsonPage holding a ResultMessage.
        ResultMessage rm = new ResultMessage();

        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSpec.downloadPartSpecList")) {
            String code = buff.getString("code");
            String type = buff.getString("type");
            String specCode = buff.getString("specCode");
            var svr1 = PdmServices.SvrPartSpec.downloadList.callLocal(this, DataRow.of("Code_", code, "type", type, "specCode", specCode));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());

                return new JsonPage(this).setData(rm);
            }
            DataSet dataOut = svr1.dataOut();
            dataOut.head().setValue("type", type);
            dataOut.head().setValue("specCode", specCode);
            // Posted header values go over the downloaded head after type and specCode are set;
            // unlike saveData, every posted field of a row is copied, not a fixed list.
            dataOut.head().copyValues(dataSet.head());
            dataSet.first();
            while (dataSet.fetch()) {
                // One It_ that is not in the download aborts the save before modifyList is called,
                // as in saveData.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    return new JsonPage(this).setData(rm);
                } else {
                    dataOut.copyRecord(dataSet.current());
                }
            }

            DataSet dataIn2 = new DataSet();
            dataIn2.head().copyValues(dataOut.head());
            dataIn2.appendDataSet(dataOut);
            var svr2 = PdmServices.SvrPartSpec.modifyList.callLocal(this, dataIn2);
            if (svr2.isFail()) {
                rm.setMessage(svr2.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            }
            return new JsonPage(this).setData(rm);
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Every function id is handed to the base form's callDefault.
        return super.callDefault(funcId);
    }
}
