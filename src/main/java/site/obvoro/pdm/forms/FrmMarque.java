/*
 * Serves the web pages that maintain the attributes of a product model ("marque") and that turn a
 * part into a subitem of a model. setMarque lists a model's attributes, which are stored as JSON
 * in the Option_ value returned by the part-download service, and links to the append, modify,
 * delete, update and subitem pages. Those action entries call SvrMarque services, store a result
 * text under the msg key of a per-user memory buffer and redirect; the target page then shows that
 * text and clears it. setMarque, updateOption, appendMarque and deleteMarque share the buffer
 * named FrmMarque.setMarque, while modifyMarque, subitemList, selectMarque and setSpec each use
 * their own. selectMarque leads to setSpec, which saves the chosen attribute values through the
 * updateMarque service and redirects to the part-info form; that form's name depends on whether
 * the app origin is "csm".
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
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
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIText;

import java.util.Enumeration;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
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

@LastModified(name = "王小明", date = "2023-10-07")
@Webform(module = "Pdm", name = "商品型号维护", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmMarque extends CustomForm {

    /**
     * Returns no page of its own; the work is done by the named entry methods below.
     */
    @Override
    public IPage execute() {
        return null;
    }

    /**
     * FrmMarque.setMarque
     * 商品型号设置页面
     */
    public IPage setMarque() {
        // Attribute list of one model, the hub the other attribute actions redirect back to.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("商品型号设置");
        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加属性", "FrmMarque.appendMarque");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("商品型号设置");

        UISheetUrl section2 = new UISheetUrl(toolbar);
        // The link to create a new model part is offered only when the app origin is not "csm".
        if (!"csm".equals(ServerConfig.getAppOriginal())) {
            section2.addUrl().setName("新增型号").setSite("TFrmPartInfo.appendBySelf?classify=1");
        }

        // The buffer is named after this page, and the append, update and delete actions open the
        // same name, so the msg they store is read here at the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarque.setMarque")) {
            jspPage.addScriptCode(html -> {
                // 让数据表格内容自动换行
                html.println("$('.dbgrid td').css('word-break','break-all');");
            });

            // The back link goes to the part-modify form of the current deployment: FrmCusPartInfo
            // under "csm", TFrmPartInfo otherwise.
            if ("csm".equals(ServerConfig.getAppOriginal())) {
                header.addLeftMenu("FrmCusPartInfo.modify", "修改商品资料");
            } else {
                header.addLeftMenu("TFrmPartInfo.modify", "修改商品资料");
            }
            // The model code is read through this page's buffer, and the footer links below pass
            // it on explicitly in their URLs.
            String marque = jspPage.getValue(buff, "marque");
            footer.addButton("子项列表", String.format("FrmMarque.subitemList?marque=%s", marque));
            footer.addButton("更新属性", "FrmMarque.updateOption?code=" + marque);

            // 找到相关记录
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.download.id());
            // Loads the model part by Code_ with the searchAll flag; on failure only the message
            // is shown and no grid is built.
            if (!svr.exec("Code_", marque, "searchAll", true)) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataRow headOut = svr.dataOut().current();

            // 显示型号和品名
            UIFormHorizontal search = jspPage.createSearch(buff);
            new StringField(search, "商品编号", "Code_").setReadonly(true);
            new StringField(search, "商品品名", "Desc_").setReadonly(true);
            search.current().setValue("Code_", headOut.getString("Code_"));
            search.current().setValue("Desc_", headOut.getString("Desc_"));
            search.getButtons();
            search.readAll();

            // 显示并设置型号商品的属性
            DataSet dataOut = new DataSet();
            // The Option_ text of the model part is a JSON data set with one row per attribute,
            // holding Name_, Option_ (comma-separated choices) and Default_.
            dataOut.setJson(headOut.getString("Option_"));
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            AbstractField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, "属性名称", "Name_", 4);
            AbstractField col2 = new StringField(grid, "可选项", "Option_", 12);
            AbstractField col3 = new StringField(grid, "默认选项", "Default_", 4);

            // The edit and delete links identify the attribute by part code plus attribute name,
            // so attribute names act as the key within one model.
            AbstractField opera1 = new OperaField(grid).setShortName("");
            opera1.setValue("修改");
            opera1.createUrl((dataRow, url) -> {
                url.setSite("FrmMarque.modifyMarque");
                url.putParam("partCode", marque);
                url.putParam("name", dataRow.getString("Name_"));
            });
            AbstractField opera2 = new OperaField(grid).setShortName("");
            opera2.setValue("删除");
            opera2.createUrl((dataRow, url) -> {
                url.setSite("FrmMarque.deleteMarque");
                url.putParam("partCode", marque);
                url.putParam("name", dataRow.getString("Name_"));
            });

            // On phones each record is laid out as three lines: index, name and the two actions,
            // then choices, then default.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera2, opera1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
            }

            // The message left by a redirecting action is shown once and then blanked in the
            // buffer, so a reload does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * FrmMarque.updateOption
     * 更新型号属性
     */
    public IPage updateOption() {
        // Writes into the setMarque buffer so the redirect below shows the outcome there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarque.setMarque")) {
            // The model code comes straight from the request URL built by the update button on
            // setMarque.
            String code = getRequest().getParameter("code");
            LocalService svr = new LocalService(this, StockServices.SvrMarque.updateOption.id());
            svr.dataIn().head().setValue("Code_", code);
            // The success message is stored only when exec() succeeded; otherwise its message is kept.
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "更新属性完成！");
            }
            return new RedirectPage(this, "FrmMarque.setMarque");
        }
    }

    /**
     * FrmMarque.appendMarque
     * 新增型号属性
     */
    public IPage appendMarque() {
        // Form for adding one attribute; the same entry both renders the form and handles its
        // submission.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmMarque.setMarque", "商品型号设置");
        header.setPageTitle("新增商品型号属性");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("新增商品型号属性");
        section.addLine("可选项：请使用<font color='red'>英文</font>的分号(,)隔开可选项");

        // Uses the setMarque buffer both to read the current model code and to leave the success
        // message for the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmMarque.setMarque")) {
            jspPage.addScriptFile("js/base/FrmMarque.js");
            jspPage.addScriptCode(html -> {
                html.println("page_main();");
            });

            String marque = jspPage.getValue(buff, "marque");
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmMarque.appendMarque");
            search.setId("append");
            UIFooter footer = jspPage.getFooter();
            // The save button submits the form with the id set above, so setId must run before
            // this line.
            footer.addButton("保存", String.format("javascript:submitForm('%s','save')", search.getId()));

            // The model code travels as a hidden field so the append service receives it together
            // with the typed attribute.
            new StringField(search, "商品编号", "PartCode_").setHidden(true);
            new StringField(search, "属性名称", "Name_");
            new TextAreaField(search, "可选项", "Option_")
                    .setPlaceholder("请使用英文的分号(,)隔开可选项");
            new OptionField(search, "默认选项", "Default_");
            search.current().setValue("PartCode_", marque);

            // readAll yields the submit value; null or empty means a first visit, so only the
            // empty form is shown.
            String submit = search.readAll();
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            LocalService svr = new LocalService(this, StockServices.SvrMarque.appendMarque.id());
            // All form values, including the hidden PartCode_, are copied as the service head.
            svr.dataIn().head().copyValues(search.current());
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            buff.setValue("msg", "新增成功！");
            return new RedirectPage(this, "FrmMarque.setMarque");
        }
    }

    /**
     * FrmMarque.modifyMarque
     * 修改型号属性
     */
    public IPage modifyMarque() {
        // Edits one attribute, found by part code and attribute name; it also supports deleting or
        // renaming one choice at a time through the extra fields.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmMarque.setMarque", "商品型号设置");
        header.setPageTitle("修改商品型号属性");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改商品型号属性");
        section.addLine("可选项：请使用英文的分号(,)隔开可选项");
        section.addLine("删除选项：在文本框中输入需要删除的可选项，一次只能输入一个可选项，点击保存即可删除！");
        section.addLine("修改选项：在文本框中输入需要修改的可选项，格式为：（旧可选项；新可选项）中文分号隔开，一次只能修改一个可选项，点击保存即可修改！");
        section.addLine("注：如果更改属性名称，将同步修改所有相关属性的子项规格！");
        // This page has its own buffer, so partCode, name and msg persist between its own
        // redirects without touching setMarque's message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmMarque.modifyMarque")) {
            jspPage.addScriptFile("js/base/FrmMarque.js");
            jspPage.addScriptCode(html -> {
                html.println("page_main();");
            });

            String partCode = jspPage.getValue(buff, "partCode");
            String name = jspPage.getValue(buff, "name");

            LocalService svr1 = new LocalService(this, StockServices.TAppPartStock.download.id());
            if (!svr1.exec("Code_", partCode, "searchAll", true)) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            DataSet dataOut = new DataSet();
            // The attribute list is the JSON in the model part's Option_ value, as on setMarque.
            dataOut.setJson(svr1.dataOut().getString("Option_"));
            // When no attribute has the requested name, for example after it was deleted
            // elsewhere, only an error message is shown.
            if (!dataOut.locate("Name_", name)) {
                jspPage.setMessage(String.format("没有找到属性为【%s】的记录，请核查！", name));
                return jspPage;
            }

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmMarque.modifyMarque");
            search.setId("modify");
            // Binding the form to the located row pre-fills name, choices and default with the
            // stored values.
            search.setRecord(dataOut.current());
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','save')", search.getId()));

            // The stored choices, for example "红,蓝,绿", are split on commas to fill the
            // default-choice list.
            String[] items = dataOut.current().getString("Option_").split(",");
            new StringField(search, "商品编号", "PartCode_").setHidden(true);
            new StringField(search, "属性名称", "Name_");
            TextAreaField col = new TextAreaField(search, "可选项", "Option_");
            col.setReadonly(true).setPlaceholder("请使用英文的分号(,)隔开可选项");
            col.setDialog("addMarque");
            new StringField(search, "删除选项", "DeleteOption")
                    .setPlaceholder("在此输入需要删除的可选项");
            new StringField(search, "修改选项", "ModifyOption")
                    .setPlaceholder("旧可选项；新可选项");
            OptionField option = new OptionField(search, "默认选项", "Default_");
            // An empty entry comes first so that no default can be selected.
            option.put("", "请选择");
            for (String item : items) {
                option.put(item, item);
            }
            // Set after setRecord, so the hidden part code lands on the bound attribute row.
            search.current().setValue("PartCode_", partCode);

            String submit = search.readAll();
            if (submit == null || "".equals(submit)) {
                // Without a submission the page is being shown, possibly right after a save, so
                // any pending msg is shown once and cleared.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            }

            LocalService svr2 = new LocalService(this, StockServices.SvrMarque.modifyMarque.id());
            // The original name is sent as OldName_ so the service can find the attribute even
            // when Name_ was changed in the form.
            search.current().setValue("OldName_", name);
            svr2.dataIn().head().copyValues(search.current());
            if (!svr2.exec()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }

            // Keeps the possibly renamed attribute name in the buffer; otherwise the reload would
            // look up the old name, and after a rename the locate check would fail.
            buff.setValue("name", search.current().getString("Name_"));
            buff.setValue("msg", "修改成功！");
            return new RedirectPage(this, "FrmMarque.modifyMarque");
        }
    }

    /**
     * FrmMarque.deleteMarque
     * 删除型号属性
     */
    public IPage deleteMarque() {
        // Uses the setMarque buffer so the redirect shows the delete result there.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarque.setMarque")) {
            String partCode = getRequest().getParameter("partCode");
            String name = getRequest().getParameter("name");

            LocalService svr = new LocalService(this, StockServices.SvrMarque.deleteMarque.id());
            // The part code and attribute name come from the delete link built on setMarque;
            // either outcome becomes the msg.
            if (!svr.exec("PartCode_", partCode, "Name_", name)) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
            return new RedirectPage(this, "FrmMarque.setMarque");
        }
    }

    /**
     * FrmMarque.subitemList
     * 商品型号子项列表
     */
    public IPage subitemList() {
        // Lists the parts registered as subitems of one model.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        if ("csm".equals(ServerConfig.getAppOriginal())) {
            header.addLeftMenu("FrmCusPartInfo.modify", "修改商品资料");
        } else {
            header.addLeftMenu("TFrmPartInfo.modify", "修改商品资料");
        }
        header.setPageTitle("子项列表");

        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("商品型号子项列表");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmMarque.subitemList")) {
            String marque = jspPage.getValue(buff, "marque");
            // This back link carries the model code explicitly in its URL.
            header.addLeftMenu("FrmMarque.setMarque?marque=" + marque, "商品型号设置");

            if (!"csm".equals(ServerConfig.getAppOriginal())) {
                // Adding a subitem, as a new part with classify=2 and this model, is offered only
                // when the origin is not "csm".
                footer.addButton("增加", "TFrmPartInfo.appendBySelf?classify=2&marque=" + marque);
            }

            // The service returns the model's code and description in its head and the subitems as
            // its records.
            LocalService svr = new LocalService(this, StockServices.SvrMarque.getSubItem.id());
            if (!svr.exec("Marque_", marque)) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataRow headOut = svr.dataOut().head();
            UIFormHorizontal search = jspPage.createSearch(buff);
            new StringField(search, "型号", "Code_").setReadonly(true);
            new StringField(search, "品名", "Desc_").setReadonly(true);
            search.current().setValue("Desc_", headOut.getString("Desc_"));
            search.current().setValue("Code_", headOut.getString("Code_"));
            search.getButtons();
            search.readAll();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());

            AbstractField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, "子项料号", "Code_", 4);
            AbstractField col2 = new StringField(grid, "子项品名", "Desc_", 6);
            AbstractField col3 = new StringField(grid, "子项规格", "Spec_", 6);
            // Used_ is shown with three status labels, given in this order.
            RadioField col4 = new RadioField(grid, "是否停用", "Used_", 4);
            col4.add("未使用", "使用中", "已停用");

            AbstractField opera = new OperaField(grid).setShortName("");
            // Each row links to the part-modify form of the current deployment with the subitem's
            // own code, and with the model code so it can be traced back.
            opera.createUrl((dataRow, url) -> {
                if ("csm".equals(ServerConfig.getAppOriginal())) {
                    url.setSite("FrmCusPartInfo.modify");
                } else {
                    url.setSite("TFrmPartInfo.modify");
                }
                url.putParam("partCode", dataRow.getString("Code_"));
                url.putParam("marque", marque);
            });

            // Phone layout, as on setMarque; the status column is not placed in these lines.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        // Unlike most pages here the return sits after the try block, so it runs when the buffer
        // has already been closed.
        return jspPage;
    }

    /**
     * FrmMarque.selectMarque
     * 选择商品型号
     */
    public IPage selectMarque() {
        // Shows one part and the models it can be attached to, each with a select link.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        if ("csm".equals(ServerConfig.getAppOriginal())) {
            header.addLeftMenu("FrmCusPartInfo.modify", "修改商品资料");
        } else {
            header.addLeftMenu("TFrmPartInfo.modify", "修改商品资料");
        }
        header.setPageTitle("选择商品型号");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("选择商品型号");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarque.selectMarque")) {
            // 取得商品编号
            String partCode = jspPage.getValue(buff, "partCode");
            // The part code becomes the head of the part-download query.
            DataRow headIn = DataRow.of("Code_", partCode);

            // 有委外编号时一并传入
            String entrustCode = jspPage.getValue(buff, "entrustCode");
            // With an entrust code the query also carries entrustCode and operate=partInfo;
            // without one it is just the part code.
            if (!Utils.isEmpty(entrustCode)) {
                headIn.setValue("entrustCode", entrustCode);
                headIn.setValue("operate", "partInfo");
            }
            // 查询商品编号，返回品名规格
            ServiceSign svr1 = StockServices.TAppPartStock.download.callLocal(this, headIn);
            // On failure the service message is passed to the page and nothing else is built.
            if (svr1.isFail(jspPage::setMessage))
                return jspPage;
            DataSet dataOut = svr1.dataOut();
            String descSpec = dataOut.getString("Desc_");
            // The spec is appended only when not empty, for example "螺丝" and "M3" give "螺丝,M3",
            // while an empty spec leaves just "螺丝".
            if (!"".equals(dataOut.getString("Spec_"))) {
                descSpec += "," + dataOut.getString("Spec_");
            }

            // 显示相关信息
            UIFormHorizontal search = jspPage.createSearch(buff);
            new StringField(search, "商品编号", "partCode").setReadonly(true);
            new StringField(search, "品名规格", "descSpec").setReadonly(true);
            search.current().setValue("descSpec", descSpec);
            // The combined text is stored both in the form row and in the form's buffer.
            search.getBuffer().setValue("descSpec", descSpec);
            search.getButtons();
            search.readAll();
            // The script widens the second form item and the description box, and on phones also
            // the part code box.
            jspPage.addScriptCode(html -> {
                html.println("$('#form1 li:nth-child(2)').css({'display':'block','width':'100%'});");
                html.println("$('#descSpec').css('width','60%');");
                if (this.getClient().isPhone()) {
                    html.println("$('#partCode').css('width','60%');");
                }
            });

            // 提示
            String style = "style='color: red; text-align: center;display: block;'";
            if (this.getClient().isPhone()) {
                // Drops the closing quote, adds a background and closes it again: "...display:
                // block;'" becomes "...display: block;background-color: #ececec;'".
                style = style.substring(0, style.length() - 1) + "background-color: #ececec;'";
            }
            UIText message = new UIText();
            message.setText(String.format("<span %s>%s</span>", style,
                    "注意：商品转为型号子项时将不可在转换回来，请慎重！"));
            search.setLevelSide(message);

            // 显示商品型号
            LocalService svr = new LocalService(this, StockServices.SvrMarque.searchPartCode.id());
            // Candidate models are searched by the part code.
            if (!svr.exec("PartCode_", partCode)) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());

            AbstractField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, "商品编号", "Code_", 4);
            AbstractField col2 = new StringField(grid, "品名", "Desc_", 8);
            AbstractField col3 = new StringField(grid, "规格", "Spec_", 8);

            AbstractField opera1 = new OperaField(grid).setShortName("");
            opera1.setValue("选择");
            // The chosen model comes from the row's Marque_, while the part code and entrust code
            // come from this page, so setSpec receives all three.
            opera1.createUrl((dataRow2, url) -> {
                url.setSite("FrmMarque.setSpec");
                url.putParam("marque", dataRow2.getString("Marque_"));
                url.putParam("partCode", partCode);
                url.putParam("entrustCode", entrustCode);
            });

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera1);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * FrmMarque.setSpec
     * 设置子项属性
     */
    public IPage setSpec() {
        // Lets the user pick one value for each attribute of the chosen model and saves them as
        // the part's subitem data.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmMarque.selectMarque", "选择商品型号");
        header.setPageTitle("设置子项属性");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("设置子项属性");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarque.setSpec")) {
            String marque = jspPage.getValue(buff, "marque");
            String partCode = jspPage.getValue(buff, "partCode");
            String entrustCode = jspPage.getValue(buff, "entrustCode");

            // 获取型号对应的属性
            DataRow head = DataRow.of("Code_", marque);
            if (!Utils.isEmpty(entrustCode)) {
                head.setValue("entrustCode", entrustCode);
                head.setValue("operate", "partInfo");
            }
            ServiceSign svr1 = StockServices.TAppPartStock.download.callLocal(this, head);
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dataOut = new DataSet();
            dataOut.setJson(svr1.dataOut().getString("Option_"));

            // 设置自身属性
            UIFormVertical form = new UIFormVertical(jspPage.getContent());
            form.setAction("FrmMarque.setSpec");
            form.setId("modify");
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','save')", form.getId()));
            // One drop-down is made per attribute, named _property_ plus the record number so that
            // every field name is distinct.
            while (dataOut.fetch()) {
                String name = dataOut.getString("Name_");
                OptionField fdProperty = new OptionField(form, name, "_property_" + dataOut.recNo());
                fdProperty.put("", "请选择");
                // Each choice value is "name`choice"; for attribute 颜色 with choices "红,蓝", the
                // values are "颜色`红" and "颜色`蓝", shown as 红 and 蓝.
                for (String str : dataOut.getString("Option_").split(",")) {
                    fdProperty.put(String.format("%s`%s", name, str), str);
                }
                // The stored default is preselected in the same "name`choice" form, for example
                // "颜色`红".
                form.current().setValue(fdProperty.getField(),
                        String.format("%s`%s", name, dataOut.getString("Default_")));
            }
            String submit = form.readAll();
            if (submit == null || "".equals(submit))
                return jspPage;

            // The submitted values are read back from the raw request parameters, keeping only the
            // _property_ fields.
            Enumeration<String> names = getRequest().getParameterNames();
            DataSet option = new DataSet();
            StringBuilder op = new StringBuilder();
            while (names.hasMoreElements()) {
                String property = names.nextElement();
                if (!property.startsWith("_property_"))
                    continue;
                String item = getRequest().getParameter(property);
                // An attribute left on the empty "请选择" entry is skipped, so it appears neither in
                // Option_ nor in Spec_.
                if (item.isEmpty())
                    continue;

                option.append();
                // Splitting "颜色`蓝" on the backtick gives Name_ 颜色 and Value_ 蓝.
                option.setValue("Name_", item.split("`")[0]);
                option.setValue("Value_", item.split("`")[1]);

                // Builds the readable spec: "颜色`蓝" becomes "颜色：蓝，", and a second choice adds
                // "尺寸：L，".
                op.append(item.replace("`", "：")).append("，");
            }

            // 更新子项的型号资料
            LocalService svr2 = new LocalService(this, StockServices.SvrMarque.updateMarque.id());
            DataRow headIn = svr2.dataIn().head();
            headIn.setValue("Desc_", svr1.dataOut().getString("Desc_"));
            // The trailing "，" is cut off, so "颜色：蓝，尺寸：L，" is sent as "颜色：蓝，尺寸：L", and no
            // selections give an empty spec.
            headIn.setValue("Spec_", op.length() > 0 ? op.toString().substring(0, op.toString().length() - 1) : "");
            headIn.setValue("Option_", option.json());
            headIn.setValue("Marque_", marque);
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("Marque_", marque);
            // Classify_ 2 marks the part as a model subitem, the same value the subitem add link
            // passes.
            headIn.setValue("Classify_", 2);
            if (!svr2.exec()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }

            // 返回原始商品资料页面需要的属性
            String formId = "csm".equals(ServerConfig.getAppOriginal()) ? "FrmCusPartInfo" : "TFrmPartInfo";
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), formId)) {
                buff2.setValue("msg", "设置成功！");
                UrlRecord url = new UrlRecord();
                // Under "csm" the redirect also carries the entrust code; both variants carry the
                // part code.
                if ("csm".equals(ServerConfig.getAppOriginal())) {
                    url.setSite("FrmCusPartInfo.modify");
                    url.putParam("entrustCode", entrustCode);
                } else {
                    url.setSite("TFrmPartInfo.modify");
                }
                url.putParam("partCode", partCode);
                return new RedirectPage(this, url.getUrl());
            }
        }
    }

    /**
     * FrmMarque.updateMarque
     * 更新型号品号
     */
    public IPage updateMarque() {
        // Every input comes straight from request parameters; no page buffer is read.
        String partCode = getRequest().getParameter("partCode");
        String classify = getRequest().getParameter("classify");
        String marque = getRequest().getParameter("marque");

        LocalService svr = new LocalService(this, StockServices.SvrMarque.updateMarque.id());
        DataRow headIn = svr.dataIn().head();
        headIn.setValue("PartCode_", partCode);
        headIn.setValue("Marque_", marque);
        headIn.setValue("Classify_", classify);
        // On failure the message goes to the selectMarque buffer and the user returns there.
        // Otherwise a success message is stored under the part form of this deployment.
        if (!svr.exec()) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmMarque.selectMarque")) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmMarque.selectMarque");
            }
        }

        // The success message goes to the buffer of the part form of the current deployment, the
        // same form the redirect opens.
        String formId = "csm".equals(ServerConfig.getAppOriginal()) ? "FrmCusPartInfo" : "TFrmPartInfo";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), formId)) {
            buff.setValue("msg", "设置成功！");
            UrlRecord url = new UrlRecord();
            if ("csm".equals(ServerConfig.getAppOriginal())) {
                url.setSite("FrmCusPartInfo.modify");
                // Under "csm" the entrust code is taken from the request and passed on.
                url.putParam("entrustCode", getRequest().getParameter("entrustCode"));
            } else {
                url.setSite("TFrmPartInfo.modify");
            }
            url.putParam("partCode", partCode);
            return new RedirectPage(this, url.getUrl());
        }
    }

    // 按函数编号交由默认处理
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
