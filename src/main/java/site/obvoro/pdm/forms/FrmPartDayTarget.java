/*
 * Maintains per-product daily-average targets for one site group: a searchable editable grid, an
 * add-products picker, delete, and six Excel import pages. The main page binds its search form to
 * a per-user memory buffer keyed by the class name. save, append and delete read CWGroup_ back
 * from a buffer with that same key, so they act on the site group last searched there. append and
 * delete report results by writing "msg" into a buffer and redirecting; the target page shows that
 * message once and clears it. Each import page first checks the "exportTemplate" flag to return a
 * template, then the "importFile" flag to read uploaded files. The file rows are mapped into a
 * DataSet and sent to a local PdmServices call, except sales details, which go to an async task.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Registers the form under module TOrd with the given menu name and group, guarded by the
 * "base.product.manage" permission. Prototype scope makes the container build a new instance on
 * each lookup instead of sharing one.
 */
@Webform(module = "TOrd", name = "商品日均目标维护", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FrmPartDayTarget extends CustomForm {

    /**
     * Builds the main maintenance page. It loads the site groups, then builds the search form,
     * which reads the request. The search values, with the "->" class path split into three
     * levels, go to SvrPartDayTarget.search. The result rows fill an editable grid. If either
     * service call fails, the page returns early with only that service's message.
     */
    @Override
    public IPage execute() {

        UICustomPage jspPage = new UICustomPage(this);

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("商品日均目标维护");
        section.addLine("日均系数用于计算目标日均，等于7天日均乘以系数，默认1.3");
        section.addLine("日均倍数，用于备货表中计算预计发货数量，默认20");

        // The check-all target "checkBoxName" is the same name as the grid checkboxes below and
        // the parameter delete reads, so the footer's check-all button selects rows that delete
        // will receive.
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("新增商品", "FrmPartDayTarget.appendStep1");

        // Opens the per-user buffer keyed by the bare class name. save, append, delete and
        // appendStep1 open a buffer with this same key to read CWGroup_. try-with-resources closes
        // it when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmPartDayTarget.class.getSimpleName())) {
            // 60 × 60 × 4 = 14400, the expiry passed to the buffer.
            buff.setExpires(60 * 60 * 4L);
            jspPage.addScriptFile("js/base/product/FrmPartDayTarget.js");
            jspPage.addScriptCode(html -> html.print("trCheck();"));

            // The group list is used twice: to fill the site dropdown, and to supply a default
            // site when the request carries none.
            ServiceSign svr1 = StockServices.SvrPartPackingStock.getGroups.callLocal(this);
            if (svr1.isFail()) {
                return jspPage.setMessage(svr1.message());
            }
            DataSet groups = svr1.dataOut();

            VuiForm search = new VuiForm(jspPage.getContent());
            // Binding the search form to buff ties its fields to the shared buffer. strict(false)
            // is passed to the form before any blocks are added.
            search.buffer(buff).action("FrmPartDayTarget").dataRow(new DataRow()).strict(false);

            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString("商品搜索", "SearchText_").autofocus(true),
                    "MaxRecord_"));
            // MaxRecord_ is set to 500 before the request is read, as the starting row limit for
            // the search.
            search.dataRow().setValue("MaxRecord_", 500);
            // Each group name is both key and display value, so the dropdown submits the same text
            // it shows. LinkedHashMap keeps the service's order and drops repeated names.
            LinkedHashMap<String, String> groupMap = new LinkedHashMap<>();
            while (groups.fetch()) {
                groupMap.put(groups.getString("Group_"), groups.getString("Group_"));
            }
            search.addBlock(style.getString("站点", "CWGroup_").toMap(groupMap));
            search.addBlock(style.getString("商品品牌", "Brand_")
                    .dialog(new String[]{DialogConfig.showBrandDialog()})
                    .readonly(true)
                    .placeholder("请点击获取品牌"));
            search.addBlock(style.getString("商品类别", "partClass")
                    .dialog(new String[]{DialogConfig.showProductClassDialog()})
                    .readonly(true)
                    .placeholder("请点击选择商品类别"));

            // loadConfig must run after all blocks are added, and readAll then fills dataRow from
            // the request for the "submit" action. The values read here are what the split and
            // headIn below depend on.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // Splits a class path such as "A->B->C" into three parts. If partClass is empty, split
            // returns one empty part, so Class1_ is set to an empty string and Class2_ and Class3_
            // stay unset.
            String[] partClass = search.dataRow().getString("partClass").split("->");

            // headIn is a copy, so the class levels and the default site are added for the service
            // call without changing the search form's own row.
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            if (partClass.length > 0) headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1) headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2) headIn.setValue("Class3_", partClass[2]);
            // groups.first() rewinds the cursor that the fetch loop above left at the end. Without
            // it, eof would be true and no default would be set. If the group list is empty,
            // CWGroup_ stays unset.
            if (!headIn.hasValue("CWGroup_")) {
                groups.first();
                if (!groups.eof()) {
                    headIn.setValue("CWGroup_", groups.getString("Group_"));
                }
            }

            // The search service gets the copied search values plus Class1_–Class3_ and CWGroup_.
            // On failure, the page returns with the message and no grid or import links.
            ServiceSign svr2 = PdmServices.SvrPartDayTarget.search.callLocal(this, headIn);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }

            DataSet dataOut = svr2.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");

            // updateData is a page-script function that posts the edited grid as JSON. save reads
            // that JSON from the "data" parameter.
            footer.addButton("保存", "javascript:updateData('FrmPartDayTarget.save')");
            // The delete button submits form2, which holds the per-row checkboxes, to
            // FrmPartDayTarget.delete.
            footer.addButton("删除", "javascript:submitForm('form2', '1', 'FrmPartDayTarget.delete');");

            DataGrid grid = jspPage.createGrid(form2, dataOut);

            // The checkbox value is the row's PartCode_, so delete receives product codes under
            // the name checkBoxName.
            AbstractField select = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            select.createText((record, html) -> html.print(
                    "<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>", record.getString("PartCode_")));

            new StringField(grid, "商品编号", "PartCode_", 0);
            ItField it = new ItField(grid);
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            col1.setShortName("");
            new StringField(grid, "单位", "Unit_", 4);
            // Four numeric columns are made editable (readonly false). Their edits are what
            // updateData collects for save, which copies only PartCode_ and these four fields.
            DoubleField col2 = new DoubleField(grid, "目标日均", "DayTarget_", 5);
            col2.setReadonly(false);
            DoubleField col3 = new DoubleField(grid, "7天日均", "DayTarget7_", 5);
            col3.setReadonly(false);
            // Edits to the 7-day average and the coefficient call the page script's onGridEdit().
            // The help text says the target equals the 7-day average times the coefficient, for
            // example 10 × 1.3 = 13.
            col3.getEditor().setOnUpdate("onGridEdit()");
            DoubleField col4 = new DoubleField(grid, "日均系数", "DayCoefficient_", 5);
            col4.setReadonly(false);
            col4.getEditor().setOnUpdate("onGridEdit()");
            DoubleField col5 = new DoubleField(grid, "发货倍数", "DayMultiple_", 5);
            col5.setReadonly(false);
            // On phones, only the listed fields are arranged, in three lines: checkbox, index and
            // description; target and 7-day average; coefficient and multiple. The code and unit
            // columns are not placed in any line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }

            UISheetUrl section3 = new UISheetUrl(toolbar);
            UrlRecord url1 = section3.addUrl();
            url1.setSite("FrmPartDayTarget.importBatchExcel").setName("从Excel导入");
            // The batch import URL carries the current site group as CWGroup_. importBatchExcel
            // reads it from the request and refuses to import without it.
            url1.putParam("CWGroup_", headIn.getString("CWGroup_"));

            UrlRecord url2 = section3.addUrl();
            url2.setSite("FrmPartDayTarget.importSaleDetailExcel").setName("导入销售明细");
            UrlRecord url3 = section3.addUrl();
            url3.setSite("FrmPartDayTarget.importBackDetailExcel").setName("导入退货明细");
            UrlRecord url4 = section3.addUrl();
            url4.setSite("FrmPartDayTarget.importStock").setName("导入FBA库存");
            UrlRecord url5 = section3.addUrl();
            url5.setSite("FrmPartDayTarget.importPartSKU").setName("导入商品-Sku对照");
            UrlRecord url6 = section3.addUrl();
            url6.setSite("FrmPartDayTarget.importCW").setName("导入库位对照");

            // Shows a message that delete left in this buffer, then blanks it so it appears only
            // once.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Called from the page script with a JSON table in "data". It sends only the changed columns,
     * plus the site group from the shared buffer, to SvrPartDayTarget.save. It writes a
     * ResultMessage straight to the response instead of returning a page. The result flag is set
     * to true only when the service succeeds.
     */
    public void save() throws IOException {
        ResultMessage result = new ResultMessage();

        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        // If the parameter is absent or holds no rows, the set stays at eof and the request is
        // refused below without calling the service.
        dataSet.setJson(val);
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return;
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmPartDayTarget.class.getSimpleName())) {
            // The site group is not in the posted JSON. It is taken from the buffer shared with
            // the main page, so saves go to the group last bound there.
            String cwGroup = buff.getString("CWGroup_");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("CWGroup_", cwGroup);
            // Rewinds before the fetch loop so every posted row is visited. Only the five named
            // columns are copied into each new row of dataIn.
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current(),
                        "PartCode_", "DayTarget_", "DayTarget7_", "DayMultiple_", "DayCoefficient_");
            }

            ServiceSign svr = PdmServices.SvrPartDayTarget.save.callLocal(this, dataIn);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage("保存成功");
            } else
                result.setMessage(svr.message());
        }
        getResponse().getWriter().print(result);
    }

    /**
     * Shows products that can be added to the target list, filtered by search text, brand and
     * class within the current site group. Checked products post to append, which redirects back
     * here with a result message.
     */
    public IPage appendStep1() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartDayTarget", "商品日均目标维护");
        header.setPageTitle("新增商品");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("加入", "javascript:submitForm('form2');");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("添加需要维护7天日均的商品。");

        // This page keeps its own search state and messages under the ".appendStep1" key. buff2
        // opens the main page's buffer only to read its site group.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmPartDayTarget.class.getSimpleName() + ".appendStep1")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    FrmPartDayTarget.class.getSimpleName())) {
                jspPage.addScriptCode(html -> html.println("trCheck();"));

                VuiForm search = new VuiForm(jspPage.getContent());
                // strict(false) and the 500-row default match the main search form. This form
                // posts back to appendStep1 itself.
                search.buffer(buff).action("FrmPartDayTarget.appendStep1").dataRow(new DataRow()).strict(false);

                SsrFormStyleDefault style = search.defaultStyle();
                search.templateId(this.getClass().getSimpleName() + "_appendStep1_search");
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        style.getString("商品搜索", "SearchText_").autofocus(true),
                        "MaxRecord_"));
                search.dataRow().setValue("MaxRecord_", 500);
                search.addBlock(style.getString("商品品牌", "Brand_")
                        .dialog(new String[]{DialogConfig.showBrandDialog()})
                        .readonly(true)
                        .placeholder("请点击获取品牌"));
                search.addBlock(style.getString("商品类别", "partClass")
                        .dialog(new String[]{DialogConfig.showProductClassDialog()})
                        .readonly(true)
                        .placeholder("请点击选择商品类别"));

                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                var partClass = search.dataRow().getString("partClass").split("->");

                DataRow headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                // CWGroup_ is taken from the main page's buffer, so the part search runs for the
                // site group chosen there. If none was stored, the value read from the buffer is
                // passed as is.
                headIn.setValue("CWGroup_", buff2.getString("CWGroup_"));
                // Same class-path split as the main page: "A->B" fills Class1_ and Class2_ only.
                if (partClass.length > 0) headIn.setValue("Class1_", partClass[0]);
                if (partClass.length > 1) headIn.setValue("Class2_", partClass[1]);
                if (partClass.length > 2) headIn.setValue("Class3_", partClass[2]);

                // searchPart returns candidate products. Its rows use Code_ rather than PartCode_,
                // which the checkbox and description columns below read.
                ServiceSign svr = PdmServices.SvrPartDayTarget.searchPart.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();

                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                // form2 posts to append, so the checked Code_ values arrive there as checkBoxName.
                form2.setAction("FrmPartDayTarget.append");

                DataGrid grid = jspPage.createGrid(form2, dataOut);

                AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
                select.createText((record, html) -> html.print(
                        "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                        record.getString("Code_")));
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, "品牌", "Brand_", 4);
                AbstractField col2 = new StringField(grid, "商品类别", "Class1_", 6);
                // Joins the non-empty class levels with "-": Class1_ "A", Class2_ "B" and an empty
                // Class3_ give "A-B". Class1_ is always printed, even when empty.
                col2.createText(((record, htmlWriter) -> {
                    StringBuffer classText = new StringBuffer(record.getString("Class1_"));
                    if (!"".equals(record.getString("Class2_")))
                        classText.append("-").append(record.getString("Class2_"));
                    if (!"".equals(record.getString("Class3_")))
                        classText.append("-").append(record.getString("Class3_"));
                    htmlWriter.print(classText.toString());
                }));
                DescSpecField col3 = new DescSpecField(grid, "品名规格", "Code_");
                col3.setShortName("");
                StringField col4 = new StringField(grid, "单位", "Unit_", 4);
                // On phones: index with description, then brand and unit, then the class line. The
                // checkbox column is not placed in any line.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col3);
                    grid.addLine().addItem(col1, col4).setTable(true);
                    grid.addLine().addItem(col2);
                }
                // Shows and clears the result that append stored under this page's buffer key.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }

            return jspPage;
        }
    }

    /**
     * Adds the checked products to the target list of the current site group, then redirects back
     * to the picker. The outcome goes into the picker's buffer as "msg", so appendStep1 can show
     * it after the redirect.
     */
    public IPage append() {
        // getParameterValues returns null when no checkbox was ticked, which is why the check
        // below tests for null as well as an empty array.
        String[] checkBox = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmPartDayTarget.class.getSimpleName() + ".appendStep1");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     FrmPartDayTarget.class.getSimpleName())) {
            // With nothing selected, a warning is stored and the user is sent back to the picker
            // without calling the service.
            if (checkBox == null || checkBox.length == 0) {
                buff1.setValue("msg", "您未勾选任何内容，无法执行此操作！");
                return new RedirectPage(this, FrmPartDayTarget.class.getSimpleName() + ".appendStep1");
            }

            String cwGroup = buff2.getString("CWGroup_");
            // Builds the call by service id and fills its input in place: CWGroup_ in the head and
            // one PartCode_ row per checked value, duplicates included.
            LocalService svr = new LocalService(this, PdmServices.SvrPartDayTarget.append.id());
            svr.dataIn().head().setValue("CWGroup_", cwGroup);
            DataSet dataIn = svr.dataIn();
            for (String item : checkBox) {
                dataIn.append();
                dataIn.setValue("PartCode_", item);
            }
            // exec() returning false means the service failed; its message replaces the success
            // text.
            if (!svr.exec()) {
                buff1.setValue("msg", svr.message());
            } else {
                buff1.setValue("msg", "添加成功！");
            }
        }
        return new RedirectPage(this, FrmPartDayTarget.class.getSimpleName() + ".appendStep1");
    }

    /**
     * Removes the checked products from the current site group's targets and redirects to the main
     * page. It stores the outcome in the shared buffer, where execute shows it once.
     */
    public IPage delete() {
        String checkBox[] = getRequest().getParameterValues("checkBoxName");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmPartDayTarget.class.getSimpleName())) {
            if (checkBox == null || checkBox.length == 0) {
                buff.setValue("msg", "您未勾选任何内容，无法执行此操作！");
                return new RedirectPage(this, FrmPartDayTarget.class.getSimpleName());
            }

            // The site group comes from the main page's buffer, the same one the list was searched
            // with.
            String cwGroup = buff.getString("CWGroup_");
            LocalService svr = new LocalService(this, PdmServices.SvrPartDayTarget.delete.id());

            svr.dataIn().head().setValue("CWGroup_", cwGroup);
            DataSet dataIn = svr.dataIn();
            // One input row per checked product code, in the order the browser sent them.
            for (String item : checkBox) {
                dataIn.append();
                dataIn.setValue("PartCode_", item);
            }
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
        }
        return new RedirectPage(this, FrmPartDayTarget.class.getSimpleName());
    }

    /**
     * Import page for batch target rows. The site group comes from the URL built in execute. On a
     * template request, the template is returned. On an import request, each uploaded file is read
     * and sent through excelAppend. Any exception during template or import handling is shown as a
     * paragraph on the form.
     */
    public IPage importBatchExcel() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartDayTarget", "商品日均目标维护");
        header.setPageTitle("导入Excel");

        // Read when the page is built. The same value is written into a hidden input below and
        // later passed to excelAppend.
        String cwGroup = getRequest().getParameter("CWGroup_");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data"); // 设置上传文件必要的属性
        form.addHidden("target1", "import template"); // 预设置value值，方便取值判断
        form.addHidden("target2", "import template");

        UIText one = new UIText(form);
        one.setText("<p>请选择要上传的excel文件：</p>");
        UIText two = new UIText(form);
        two.setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");
        UIInput groupInput = new UIInput(form);
        groupInput.setHidden(true);
        groupInput.setId("CWGroup_");
        groupInput.setValue(cwGroup);

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("下载excel模板填写商品日均目标后导入");

        UITextBox input1 = new UITextBox(form);
        input1.setType("file");
        input1.setId("file1");
        input1.setName("file1");
        // The ButtonFields are built without a grid and attached to the form afterwards. Their ids
        // "exportTemplate" and "importFile", with data "true", are the head flags ImportExcel
        // checks below.
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");
        // Clicking the import button writes a progress text into #spanMsg, the span created just
        // below.
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });
        UIGroupBox box2 = new UIGroupBox(form);
        UIText text = new UIText(box2);
        text.setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("FrmPartDayTarget.importBatchExcel");
            imp.init();
            // Returning null after exportTemplate produces no page for this request.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            // dataSet has one row per uploaded file. If it is empty, no file was chosen, so only a
            // message is shown.
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                if (dataSet.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    // Each file is read into its own DataSet and sent separately. An exception
                    // from one file stops the loop, so files after it are not sent.
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        excelAppend(cwGroup, data, form);
                    }
                }

            }
        } catch (Exception e) {
            // Exceptions from reading or from excelAppend, including the empty-group and
            // service-failure exceptions, end here as plain text on the form.
            UIText text2 = new UIText(form);
            text2.setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Sends one file's rows to SvrPartDayTarget.importBatchExcel under the given site group. Every
     * column of each row is copied as is. It throws instead of returning a status, so the caller's
     * catch reports failures. The success line is added only after the service succeeds.
     */
    private void excelAppend(String cwGroup, DataSet data, UIForm form) throws WorkingException, DataValidateException {
        // The group is required before any copying. Without it the import stops here with a
        // validation exception.
        if (Utils.isEmpty(cwGroup)) {
            throw new DataValidateException("组别不能为空");
        }

        DataSet dataIn = new DataSet();
        dataIn.head().setValue("CWGroup_", cwGroup);
        // Rewinds the file rows before copying so every row is visited.
        data.first();
        while (data.fetch()) {
            dataIn.append().copyRecord(data.current());
        }

        var svr = PdmServices.SvrPartDayTarget.importBatchExcel.callLocal(this, dataIn);
        if (svr.isFail())
            throw new WorkingException(svr.message());

        new UIText(form).setText("<p>导入成功！</p>");
    }

    /**
     * Import page for sales detail files. It first lists up to five recent import log entries from
     * the central user-log service. It requires a customer and at least one file. Each file is
     * then handed to an async task instead of being imported in this request.
     */
    public IPage importSaleDetailExcel() throws IllegalArgumentException, SecurityException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartDayTarget", "商品日均目标维护");
        header.setPageTitle("导入销售明细");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data"); // 设置上传文件必要的属性
        form.addHidden("target1", "import template"); // 预设置value值，方便取值判断
        form.addHidden("target2", "import template");

        UIText one = new UIText(form);
        one.setText("<p>请选择要上传的excel文件：</p>");
        UIText two = new UIText(form);
        two.setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

        // Queries the central user log with Level_ set from HistoryLevel.Month3, at most 5
        // entries, the given search text, and entries from one month back. getDataOutElseThrow
        // runs outside the try, so a failure here ends the method instead of showing on the form.
        DataRow headIn = new DataRow();
        headIn.setValue("Level_", HistoryLevel.Month3.getMonth());
        headIn.setValue("MaxRecord_", 5);
        headIn.setValue("SearchText_", "亚马逊销售明细");
        headIn.setValue("DateFrom_", new Datetime().inc(Datetime.DateType.Month, -1));
        DataSet dataOut = AdminServices.SvrUserLogs.Search.callRemote(new CenterToken(this), headIn).getDataOutElseThrow();
        while (dataOut.fetch()) {
            UIText three = new UIText(form);
            three.setText(String.format("<p>上次导入：%s；%s</p>", dataOut.getDatetime("AppDate_"), dataOut.getString("Log_")));
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("下载excel模板填写销售明细后导入");

        UIDiv div = new UIDiv(form);
        CodeNameField fdCusCode = new CodeNameField(div, "客户", "CusCode_");
        fdCusCode.setPlaceholder("请点击获取客户");
        fdCusCode.setReadonly(true);
        fdCusCode.setDialog(DialogConfig.showCusDialog());

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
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
        UIText text = new UIText(box2);
        text.setText("<span id='spanMsg' style='color:red;'></span>");

        // Checks run in order: template request, import flag, customer, files. Each failing check
        // returns the page early with its message.
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("FrmPartDayTarget.importSaleDetailExcel");
            imp.init();
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                return jspPage;
            }
            // The customer is read from the upload's head, where the CusCode_ field of the form
            // arrives.
            String cusCode = imp.dataSet().head().getString("CusCode_");
            if (Utils.isEmpty(cusCode)) {
                jspPage.setMessage("请选择客户！");
                return jspPage;
            }

            DataSet dataSet = imp.dataSet();
            if (dataSet.eof()) {
                jspPage.setMessage("请先选择需要导入的文件！");
                return jspPage;
            }
            // _FileName from the file row labels the async task and is stored in the task head.
            while (dataSet.fetch()) {
                String fileName = dataSet.getString("_FileName");
                DataSet data = imp.readFileData(dataSet.current());
                saleExcelAppend(data, form, cusCode, fileName);
            }
        } catch (Exception e) {
            UIText text2 = new UIText(form);
            text2.setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Maps sales rows to task input and queues it with
     * SvrTaskPartPackingStock.importSaleDetailExcel as a background job. Rows with zero quantity
     * or zero item price are skipped. The form only reports that the job was queued; the result
     * appears later.
     */
    private void saleExcelAppend(DataSet data, UIForm form, String cusCode, String fileName) {
        AsyncService svr = new AsyncService(this);
        svr.setSign(StockServices.SvrTaskPartPackingStock.importSaleDetailExcel);
        svr.setSubject("导入销售明细" + fileName);
        DataSet dataIn = svr.dataIn();
        while (data.fetch()) {
            // getDouble yields 0 for a blank cell as well as a written zero, so both kinds of row
            // are dropped.
            if (data.getDouble("quantity") == 0 || data.getDouble("item-price") == 0) {
                continue;
            }
            dataIn.append();
            dataIn.setValue("PartCode_", data.getString("asin"));
            // Keeps the first ten characters of purchase-date. A shorter value makes substring
            // throw, which the caller shows as the error for the whole file.
            dataIn.setValue("TBDate_", data.getString("purchase-date").substring(0, 10));

            // The site code comes from the channel's last two characters: ".co.uk" ends in "uk",
            // giving GB; ".de" gives EU. A channel ending in ".com" gives US, because the check
            // after the first one replaces the EU result. A channel shorter than two characters
            // makes substring throw.
            String salesChannel = data.getString("sales-channel");
            String cwCode = salesChannel.substring(salesChannel.length() - 2, salesChannel.length());
            if ("UK".equals(cwCode.toUpperCase()))
                cwCode = "GB";
            else
                cwCode = "EU";
            if (salesChannel.endsWith(".com")) {
                cwCode = "US";
            }
            dataIn.setValue("CWCode_", cwCode);

            dataIn.setValue("Num_", data.getDouble("quantity"));
            dataIn.setValue("OriUP_", data.getDouble("item-price"));
            dataIn.setValue("ManageNo_", data.getString("amazon-order-id"));
        }

        // The customer and file name go into the task head after all rows are added.
        var head = dataIn.head();
        head.setValue("CusCode_", cusCode);
        head.setValue("FileName_", fileName);

        // exec() queues the task. The confirmation text below is written however the queueing
        // turns out, since its result is not read.
        svr.exec();

        new UIText(form).setText("<p>数据读取完成，系统正在后台执行导入，请您稍后在消息管理中查看执行结果，谢谢！</p>");
    }

    /**
     * Import page for return detail files. It has the same form, template branch and customer
     * check as the sales import, but without the recent-log list. Each file is imported
     * synchronously through backExcelAppend.
     */
    public IPage importBackDetailExcel() throws IllegalArgumentException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartDayTarget", "商品日均目标维护");
        header.setPageTitle("导入退货明细");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data"); // 设置上传文件必要的属性
        form.addHidden("target1", "import template"); // 预设置value值，方便取值判断
        form.addHidden("target2", "import template");

        UIText one = new UIText(form);
        one.setText("<p>请选择要上传的excel文件：</p>");
        UIText two = new UIText(form);
        two.setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("下载excel模板填写退货明细后导入");

        UIDiv div = new UIDiv(form);
        CodeNameField fdCusCode = new CodeNameField(div, "客户", "CusCode_");
        fdCusCode.setPlaceholder("请点击获取客户");
        fdCusCode.setReadonly(true);
        fdCusCode.setDialog(DialogConfig.showCusDialog());

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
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
        UIText text = new UIText(box2);
        text.setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("FrmPartDayTarget.importBackDetailExcel");
            imp.init();
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                return jspPage;
            }
            String cusCode = imp.dataSet().head().getString("CusCode_");
            if (Utils.isEmpty(cusCode)) {
                jspPage.setMessage("请选择客户！");
                return jspPage;
            }

            DataSet dataSet = imp.dataSet();
            if (dataSet.eof()) {
                jspPage.setMessage("请先选择需要导入的文件！");
                return jspPage;
            }
            while (dataSet.fetch()) {
                DataSet data = imp.readFileData(dataSet.current());
                backExcelAppend(data, form, cusCode);
            }
        } catch (Exception e) {
            UIText text2 = new UIText(form);
            text2.setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Maps return rows to PartCode_, date, fulfillment center and quantity, and sends them with
     * the customer to SvrPartDayTarget.importBackDetailExcel. All rows are kept, including zero
     * quantities, and every row gets the same fixed unit price of 0.01.
     */
    private void backExcelAppend(DataSet data, UIForm form, String cusCode) throws WorkingException {
        DataSet dataIn = new DataSet();
        while (data.fetch()) {
            dataIn.append();
            dataIn.setValue("PartCode_", data.getString("asin"));
            // The first ten characters of return-date are kept; a shorter value makes substring
            // throw and fails the file.
            dataIn.setValue("TBDate_", data.getString("return-date").substring(0, 10));
            dataIn.setValue("DefaultCW_", data.getString("fulfillment-center-id"));
            dataIn.setValue("Num_", data.getDouble("quantity"));
            dataIn.setValue("OriUP_", 0.01);
        }
        dataIn.head().setValue("CusCode_", cusCode);

        var svr = PdmServices.SvrPartDayTarget.importBackDetailExcel.callLocal(this, dataIn);
        if (svr.isFail())
            throw new WorkingException(svr.message());

        new UIText(form).setText("<p>导入成功！</p>");
    }

    /**
     * Import page for consignment stock files, using the "importStockDetail" template. It first
     * lists up to six recent log entries, then requires a customer and files. Each file is summed
     * per product and site in stockExcelAppend before the service call.
     */
    public IPage importStock() throws IllegalArgumentException, SecurityException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartDayTarget", "商品日均目标维护");
        header.setPageTitle("导入寄卖仓库存");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data"); // 设置上传文件必要的属性
        form.addHidden("target1", "import template"); // 预设置value值，方便取值判断
        form.addHidden("target2", "import template");

        UIText one = new UIText(form);
        one.setText("<p>请选择要上传的excel文件：</p>");
        UIText two = new UIText(form);
        two.setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

        // Same log query as the sales page, with its own search text and a limit of six entries. A
        // failure here also escapes the method uncaught.
        DataRow headIn = new DataRow();
        headIn.setValue("Level_", HistoryLevel.Month3.getMonth());
        headIn.setValue("MaxRecord_", 6);
        headIn.setValue("SearchText_", "FBA库存");
        headIn.setValue("DateFrom_", new Datetime().inc(Datetime.DateType.Month, -1));
        DataSet dataOut = AdminServices.SvrUserLogs.Search.callRemote(new CenterToken(this), headIn).getDataOutElseThrow();
        while (dataOut.fetch()) {
            UIText three = new UIText(form);
            three.setText(String.format("<p>上次导入：%s；%s</p>", dataOut.getDatetime("AppDate_"), dataOut.getString("Log_")));
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("下载excel模板填写库存后导入");

        UIDiv div = new UIDiv(form);
        CodeNameField fdCusCode = new CodeNameField(div, "客户", "CusCode_");
        fdCusCode.setPlaceholder("请点击获取客户");
        fdCusCode.setReadonly(true);
        fdCusCode.setDialog(DialogConfig.showCusDialog());

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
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
        UIText text = new UIText(box2);
        text.setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("FrmPartDayTarget.importStockDetail");
            imp.init();
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                return jspPage;
            }
            String cusCode = imp.dataSet().head().getString("CusCode_");
            if (Utils.isEmpty(cusCode)) {
                jspPage.setMessage("请选择客户！");
                return jspPage;
            }

            DataSet dataSet = imp.dataSet();
            if (dataSet.eof()) {
                jspPage.setMessage("请先选择需要导入的文件！");
                return jspPage;
            }
            while (dataSet.fetch()) {
                String fileName = dataSet.getString("_FileName");
                DataSet data = imp.readFileData(dataSet.current());
                stockExcelAppend(data, form, cusCode, fileName);
            }
        } catch (Exception e) {
            UIText text2 = new UIText(form);
            text2.setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Turns a stock report into one row per product and site code, summing rows that repeat, and
     * sends the result to importStockDetailExcel. The customer's short name decides which report
     * layout is read.
     */
    private void stockExcelAppend(DataSet data, UIForm form, String cusCode, String fileName) throws WorkingException {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("CusCode_", cusCode);
        dataIn.head().setValue("FileName_", fileName);

        // Looks up the customer's short name. getOrDefault falls back to the customer code itself,
        // which makes the layout check below false unless the code contains that text.
        var cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
        // For a customer whose short name contains "美国", every row is booked to US. Stock there is
        // fulfillable plus reserved quantity: 5 + 2 = 7.
        if (cusName.contains("美国")) {
            while (data.fetch()) {
                double stock = data.getDouble("afn-fulfillable-quantity") + data.getDouble("afn-reserved-quantity");
                // locate moves the cursor onto an existing PartCode_/CWCode_ row, so setValue adds
                // to it. A repeated product with 7 and then 3 ends at 10 instead of making a
                // second row.
                if (dataIn.locate("PartCode_;CWCode_", data.getString("asin"), "US")) {
                    dataIn.setValue("Stock_", dataIn.getDouble("Stock_") + stock);
                } else {
                    dataIn.append();
                    dataIn.setValue("PartCode_", data.getString("asin"));
                    dataIn.setValue("Stock_", stock);
                    dataIn.setValue("CWCode_", "US");
                }
            }
        } else {
            // For other customers, the country column picks the site: GB, US, or EU for every
            // other value. DE and FR rows for the same product merge into one EU row, 4 + 6 = 10.
            while (data.fetch()) {
                String cwCode;
                if ("GB".equals(data.getString("country").toUpperCase()))
                    cwCode = "GB";
                else if ("US".equals(data.getString("country").toUpperCase()))
                    cwCode = "US";
                else
                    cwCode = "EU";
                if (dataIn.locate("PartCode_;CWCode_", data.getString("asin"), cwCode)) {
                    dataIn.setValue("Stock_", dataIn.getDouble("Stock_") + data.getDouble("quantity-for-local-fulfillment"));
                } else {
                    dataIn.append();
                    dataIn.setValue("PartCode_", data.getString("asin"));
                    dataIn.setValue("Stock_", data.getDouble("quantity-for-local-fulfillment"));
                    dataIn.setValue("CWCode_", cwCode);
                }
            }
        }

        // The head holds the customer and file name, and each row holds the summed stock per
        // product and site.
        var svr = PdmServices.SvrPartDayTarget.importStockDetailExcel.callLocal(this, dataIn);
        if (svr.isFail())
            throw new WorkingException(svr.message());

        new UIText(form).setText("<p>导入成功！</p>");
    }

    /**
     * Import page for product-to-SKU pairs. It has no customer or log section. Each uploaded file
     * is read and passed to partSkuExcelAppend.
     */
    public IPage importPartSKU() throws IllegalArgumentException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartDayTarget", "商品日均目标维护");
        header.setPageTitle("导入商品与Sku对照");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data"); // 设置上传文件必要的属性
        form.addHidden("target1", "import template"); // 预设置value值，方便取值判断
        form.addHidden("target2", "import template");

        UIText one = new UIText(form);
        one.setText("<p>请选择要上传的excel文件：</p>");
        UIText two = new UIText(form);
        two.setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("下载excel模板填写库存后导入");

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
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
        UIText text = new UIText(box2);
        text.setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("FrmPartDayTarget.importPartSku");
            imp.init();
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                if (dataSet.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        partSkuExcelAppend(data, form);
                    }
                }
            }
        } catch (Exception e) {
            UIText text2 = new UIText(form);
            text2.setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Copies each row's product code and seller SKU as is, with no head values, and sends them to
     * importPartSkuExcel. It throws on service failure so the page's catch shows the message.
     */
    private void partSkuExcelAppend(DataSet data, UIForm form) throws WorkingException {
        DataSet dataIn = new DataSet();
        while (data.fetch()) {
            dataIn.append();
            dataIn.setValue("PartCode_", data.getString("asin"));
            dataIn.setValue("Sku_", data.getString("seller-sku"));
        }

        var svr = PdmServices.SvrPartDayTarget.importPartSkuExcel.callLocal(this, dataIn);
        if (svr.isFail())
            throw new WorkingException(svr.message());

        new UIText(form).setText("<p>导入成功！</p>");
    }

    /**
     * Import page for the fulfillment-center-to-country table. Rows are mapped inline and sent per
     * file to importCWExcel. Column validation errors get their own message with the row and
     * column.
     */
    public IPage importCW() throws IllegalArgumentException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartDayTarget", "商品日均目标维护");
        header.setPageTitle("导入库位对照");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data"); // 设置上传文件必要的属性
        form.addHidden("target1", "import template"); // 预设置value值，方便取值判断
        form.addHidden("target2", "import template");

        UIText one = new UIText(form);
        one.setText("<p>请选择要上传的excel文件：</p>");
        UIText two = new UIText(form);
        two.setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("下载excel模板填写库存后导入");

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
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
        UIText text = new UIText(box2);
        text.setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("FrmPartDayTarget.importCW");
            imp.init();
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                if (dataSet.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());

                        // Each file gets a fresh DataSet, so one call carries only that file's
                        // rows. The country column is stored as CWCode_ unchanged, unlike the
                        // stock import's GB/US/EU mapping.
                        DataSet dataIn = new DataSet();
                        while (data.fetch()) {
                            dataIn.append();
                            dataIn.setValue("DefaultCW_", data.getString("fulfillment-center-id"));
                            dataIn.setValue("CWCode_", data.getString("country"));
                        }

                        // A failed call throws WorkingException, which ends the file loop and is
                        // reported by the general handler below.
                        var svr = PdmServices.SvrPartDayTarget.importCWExcel.callLocal(this, dataIn);
                        if (svr.isFail())
                            throw new WorkingException(svr.message());

                        new UIText(form).setText("<p>导入成功！</p>");
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // The column index is shown plus one, so a zero-based column 0 reads as column 1. This
            // handler comes before the general one so that validation errors keep their position
            // details.
            UIText text2 = new UIText(form);
            text2.setText(String.format("<p>%s</p>",
                    String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            UIText text2 = new UIText(form);
            text2.setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Routes a function id to the base form's callDefault and returns its result unchanged.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
