/*
 * Maintains part-coding principles. Each principle is a category code with a rule string, header
 * defaults and an ordered list of body rows (spec, category, separator, serial, special spec).
 * Those rows define how a part number, its description and its spec text are built. The list page
 * searches principles through SvrPartPrinciple. The modify page edits one principle's header and
 * rows, with appendBody, deleteBody, saveData and createSpec changing the rows. createPart
 * assembles a part code from the rows and the user's spec choices, then stores a new part through
 * TAppPartStock.Append. Requests pass state through per-user MemoryBuffer entries keyed by form
 * name, mainly the current category code, the downloaded scheme JSON, chosen spec values and
 * one-shot messages that the page reached by redirect shows and then blanks.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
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
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.CustomerList;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.entity.CodeclassEntity;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope gives each Spring lookup a new instance. That matters because partCode, desc and
 * spec are instance fields that updatePart appends to with +=, so their starting value is whatever
 * the instance already holds.
 */
@Webform(module = "Pdm", name = "编码原则设置", group = MenuGroupEnum.选购菜单)
@Permission("base.product.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-04-07")
public class FrmPartPrinciple extends CustomForm {

    // updatePart 中累加生成的料号、品名、规格
    private String partCode = "", desc = "", spec = "";

    /**
     * Builds the list page. It reads the search values into a form backed by the
     * "FrmPartPrinciple" buffer and calls the search service. It then shows the principles as
     * cards on a phone or as a grid on a desktop, each linking to modify and to createPart.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("编码原则设置");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("规格代码定义");
        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "FrmPartPrinciple.append");

        // The "FrmPartPrinciple" buffer is the one delete writes its success message into, so the
        // list page reached by that redirect shows the message at the end of this method.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPrinciple")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(this.getClass().getSimpleName());
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_"));
            // Phones keep the class, code and name filters hidden by default with the phone
            // template. Other clients get the selectable display and a separate "_pc" template id,
            // which replaces the one set just before.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // Option keys come from getCodeClass and have the form "code`maxLength`flowLen", so
            // the submitted classCode value is that compound key rather than the bare class code.
            search.addBlock(style.getString("大类代码", "classCode").toMap(getCodeClass())).display(display);
            search.addBlock(style.getString("类别代码", "Code_")).display(display);
            search.addBlock(style.getString("类别名称", "Name_")).display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");
            // Splitting on the backtick keeps the class code in element 0. For example "CB`12`4"
            // gives "CB". An empty value splits to a one-element array holding "", so classCode[0]
            // is always present.
            String[] classCode = search.dataRow().getString("classCode").split("`");

            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // Every search value is copied as it is, then ClassCode_ is set to the bare class
            // code, because the service filters on that and not on the compound option key.
            headIn.setValue("ClassCode_", classCode[0]);

            ServiceSign svr = PdmServices.SvrPartPrinciple.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                // 通用卡片一
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(chunkStyle.getIt());
                // The URL supplier takes Code_ from dataOut's current record, not from a row
                // passed to it, so each card's link uses whichever record dataOut is on when the
                // supplier runs.
                block1.slot1(
                        chunkStyle.getString2("类别名称", "Name_").url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmPartPrinciple.modify");
                            url.putParam("code", dataOut.getString("Code_"));
                            return url.getUrl();
                        })
                                .hideTitle(true));
                // isBuff=false makes createPart start fresh: it blanks the buffered part fields
                // and calls saveOption for every spec row of the scheme.
                block1.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmPartPrinciple.createPart");
                    url.putParam("code", dataOut.getString("Code_"));
                    url.putParam("isBuff", "false");
                    return url.getUrl();
                }).text("物料编码"));
                // 通用卡片二
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString2("大类代码", "ClassCode_"));
                block2.slot1(chunkStyle.getRowString2("类别代码", "Code_"));
                // 通用卡片三
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                block3.slot0(chunkStyle.getRowString2("编码规格", "Rule_"));
                // 通用卡片四
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString2("编码描述", "CodeDesc_"));

            } else {
                // The desktop grid shows the same columns as the phone cards, with row links built
                // per record through createUrl.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "大类代码", "ClassCode_", 4);
                new StringField(grid, "类别代码", "Code_", 4);
                StringField col4 = new StringField(grid, "类别名称", "Name_", 4);
                // The name column's link opens modify for that row's Code_, which modify then
                // keeps in its own buffer.
                col4.setShortName("").createUrl((record, url) -> {
                    url.setSite("FrmPartPrinciple.modify");
                    url.putParam("code", record.getString("Code_"));
                });
                new StringField(grid, "编码规格", "Rule_", 6);
                new StringField(grid, "编码描述", "CodeDesc_", 8);
                OperaField opera = new OperaField(grid);
                opera.setShortName("").setValue("物料编码");
                // Each row's 物料编码 link opens part-code generation for that category with
                // isBuff=false, so no earlier selections are carried over.
                opera.createUrl((record, url) -> {
                    url.setSite("FrmPartPrinciple.createPart");
                    url.putParam("code", record.getString("Code_"));
                    url.putParam("isBuff", "false");
                });
            }
            // Any message left for the list page, for example by delete, is shown once and then
            // blanked so a refresh does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows the new-principle form. When the request carries the opera parameter it sends the
     * entered values to the append service. On success it redirects to modify for the new code,
     * with a success message left in the modify buffer.
     */
    public IPage append() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartPrinciple", "编码原则设置");
        header.setPageTitle("增加");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("新增编码原则");
        UIFooter footer = jspPage.getFooter();
        // The save button submits form1 back to this same action, and that submission carries the
        // opera parameter checked below.
        footer.addButton("保存", "javascript:submitForm('form1', '1', 'FrmPartPrinciple.append')");

        jspPage.addScriptFile("js/base/code/FrmPartPrinciple-2.js");
        jspPage.addScriptCode(html -> {
            html.println("page_main();");
            html.println("$(\"#classCode\").css('width','53%');");
        });

        UIFormVertical form = jspPage.createForm();
        form.setId("form1");
        form.setAction("FrmPartPrinciple.append");
        // Option keys again hold "code`maxLength`flowLen", which lets the submit branch take the
        // code length and serial length from the chosen option.
        Map<String, String> items = getCodeClass();
        OptionField col1 = new OptionField(form, "大类代码", "classCode");
        for (String key : items.keySet())
            col1.put(key, items.get(key));
        col1.setShowStar(true);
        new StringField(form, "类别代码", "Code_").setShowStar(true);
        new StringField(form, "类别名称", "Name_");
        new StringField(form, "编码规则", "Rule_").setShowStar(true);
        new StringField(form, "编码描述", "CodeDesc_");
        new StringField(form, "单位", "Unit_");
        new StringField(form, "包装单位", "Unit1_");
        new StringField(form, "包装量", "Rate1_");
        new StringField(form, "品牌", "Brand_").setDialog(DialogConfig.showBrandDialog()).setShowStar(true);
        StringField col = new StringField(form, "大类", "Class1_");
        col.setDialog("showProductClassDialog");
        col.getDialog().setInputId("Class1_,Class2_,Class3_");
        col.setShowStar(true);
        new StringField(form, "中类", "Class2_");
        new StringField(form, "系列", "Class3_");
        new StringField(form, "默认仓别", "CWCode_").setDialog(DialogConfig.showPartStockDialog());
        new OptionField(form, "商品来源", "PartSource_").copyValues(PartinfoEntity.PartSourceEnum.values());
        form.readAll();

        // On the first display there is no opera parameter, so the form is only rendered and
        // nothing is saved.
        String submit = getRequest().getParameter("opera");
        if (submit != null) {
            // The chosen key is split into its three parts. For example "CB`12`4" gives ClassCode_
            // "CB", CodeLen_ "12" and FlowLen_ "4". createPart later checks a generated code's
            // length against CodeLen_.
            String[] classCode = col1.getString().split("`");

            DataRow headIn = new DataRow();
            headIn.copyValues(form.current());
            headIn.setValue("ClassCode_", classCode[0]);
            headIn.setValue("CodeLen_", classCode[1]);
            headIn.setValue("FlowLen_", classCode[2]);

            ServiceSign svr = PdmServices.SvrPartPrinciple.append.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                // On failure the form is refilled from the head the service received, so the
                // user's entries stay on screen next to the error.
                form.setRecord(svr.dataIn().head());
                return jspPage;
            }

            // The success message goes into the modify buffer because modify, the redirect target,
            // reads and clears msg from there.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPrinciple.modify")) {
                buff.setValue("msg", "新增成功！");
                UrlRecord url = new UrlRecord();
                url.setSite("FrmPartPrinciple.modify");
                // The redirect uses Code_ from the service's output head, so modify opens on the
                // code the service stored.
                url.putParam("code", svr.dataOut().head().getString("Code_"));
                return new RedirectPage(this, url.getUrl());
            }
        }
        return jspPage;
    }

    /**
     * Shows one principle for editing. The header fields post through saveData and the body grid
     * offers inline editing and row deletion. A hidden dialog adds rows through appendBody, and
     * footer buttons lead to append, createSpec and delete.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartPrinciple", "编码原则设置");
        header.setPageTitle("修改");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改编码原则");
        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "javascript:appendCode();");
        footer.addButton("生成编码规则", "FrmPartPrinciple.createSpec");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPrinciple.modify")) {
            // The code is read through jspPage.getValue with the modify buffer because several
            // actions redirect here without a code parameter. An empty result means no code was
            // given and none was buffered.
            String code = jspPage.getValue(buff, "code");
            if ("".equals(code)) {
                jspPage.setMessage("类别代码为空，请重新进入该页面！");
                return jspPage;
            }
            UrlRecord url1 = new UrlRecord();
            url1.setSite("FrmPartPrinciple.delete");
            url1.putParam("code", code);
            // The delete button passes the code in its URL because delete reads it from the
            // request parameter, not from a buffer.
            footer.addButton("删除", url1.getUrl());

            UISheetUrl section2 = new UISheetUrl(toolbar);
            // The link to part-code generation passes isBuff=false, so createPart clears earlier
            // generated values before starting.
            section2.addUrl().setName("物料编码作业").setSite("FrmPartPrinciple.createPart").putParam("code", code).putParam("isBuff", "false");

            // The header form is bound to the modify buffer, which also holds the code that
            // saveData, appendBody, deleteBody and createSpec read.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            jspPage.setSearchWaitingId(search.getId());

            // download returns the principle header in the head and its body rows as records. Both
            // the header form and the body grid below are filled from this one result.
            ServiceSign svr1 = PdmServices.SvrPartPrinciple.download.callLocal(this, DataRow.of("Code_", code));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet dataOut = svr1.dataOut();

            new StringField(search, "大类代码", "ClassCode_").setReadonly(true);
            new StringField(search, "类别代码", "Code_").setReadonly(true);
            new StringField(search, "类别名称", "Name_");
            new StringField(search, "编码描述", "CodeDesc_");
            new StringField(search, "编码规则", "Rule_");
            new StringField(search, "单位", "Unit_");
            new StringField(search, "包装单位", "Unit1_");
            new StringField(search, "包装量", "Rate1_");
            new StringField(search, "品牌", "Brand_").setDialog(DialogConfig.showBrandDialog());
            StringField col = new StringField(search, "大类", "Class1_");
            col.setDialog("showProductClassDialog");
            col.getDialog().setInputId("Class1_,Class2_,Class3_");
            new StringField(search, "中类", "Class2_");
            new StringField(search, "系列", "Class3_");
            new StringField(search, "默认仓别", "CWCode_").setDialog(DialogConfig.showPartStockDialog());
            new OptionField(search, "商品来源", "PartSource_").copyValues(PartinfoEntity.PartSourceEnum.values());
            new StringField(search, "编码长度", "CodeLen_").setReadonly(true);
            new StringField(search, "流水长度", "FlowLen_").setReadonly(true);
            new UserField(search, "更新人员", "UpdateUser_", "UpdateName").setReadonly(true);
            new UserField(search, "建档人员", "AppUser_", "AppName").setReadonly(true);

            // The save button is type button, so the form is not submitted directly. Its onclick
            // hands off to saveTran with saveData, which expects the header and rows in a data
            // parameter as DataSet JSON.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmPartPrinciple.saveData', this)");
            search.setRecord(dataOut.head());
            // The downloaded head goes into both the displayed record and the form's buffer
            // record, so the buffered values start out the same as the stored header.
            search.getBuffer().getRecord().copyValues(dataOut.head());

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/base/code/FrmPartPrinciple-2.js");
            jspPage.addScriptCode(html -> {
                html.println("page_main();");
                html.println("trPosition();");
                // initTran receives the user's auto-save interval from TranAutoSave.
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });

            // This hidden block is the dialog the footer's 增加 button shows. It posts Type_,
            // specCode, specName and specSize to appendBody, and its option values 0 to 4 are the
            // same Type_ codes the grid renders.
            jspPage.appendContent(html -> {
                html.println("<div id='append' style='display: none;'>");
                html.println("<form method='post' action='FrmPartPrinciple.appendBody'>");
                html.println("<div>类　　型：<select id='Type_' name='Type_'>");
                html.println("             <option value='0'>规格</option>");
                html.println("             <option value='1'>类别</option>");
                html.println("             <option value='2'>分隔符</option>");
                html.println("             <option value='3'>流水号</option>");
                html.println("             <option value='4'>特殊规格</option>");
                html.println("          </select>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<input type='hidden' id='specCode' name='specCode'>规格名称：");
                html.println("<input type='text' id='specName' name='specName' readonly='readonly' style='width: 10.5em'>");
                html.println("<span>");
                // The search icon opens the spec-code dialog, which fills the hidden specCode, the
                // read-only specName and the hidden specSize inputs named in its argument.
                html.println("<a href=\"javascript:showSpecCodeDialog('specCode,specName,specSize');\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("<input type='hidden' id='specSize' name='specSize'>");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<button name='append'>添加</button></div>");
                html.println("</form>");
                html.println("</div>");
            });

            // The body grid sits in its own form whose action is deleteBody, separate from the
            // header form above.
            UIForm acform = new UIForm(jspPage.getDocument().getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmPartPrinciple.deleteBody");
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(dataOut);
            // A page size of 10000 keeps the rows of a principle on one page, so inline edits and
            // saves cover every row shown.
            grid.getPages().setPageSize(10000);
            AbstractField it = new StringField(grid, "序", "It_", 2).setShortName("");
            // An untitled Type_ column carries the stored numeric type. The specType column only
            // renders a label computed from Type_.
            new StringField(grid, "", "Type_");

            AbstractField col1 = new StringField(grid, "类型", "specType", 4);
            col1.createText((record, html) -> {
                // Type_ codes 0 to 4 map to spec, category, separator, serial and special spec.
                // Any other value is printed as the number itself, for example 7 shows as "7".
                switch (record.getInt("Type_")) {
                    case 0:
                        html.println("规格");
                        break;
                    case 1:
                        html.println("类别");
                        break;
                    case 2:
                        html.println("分隔符");
                        break;
                    case 3:
                        html.println("流水号");
                        break;
                    case 4:
                        html.println("特殊规格");
                        break;
                    default:
                        html.println(record.getInt("Type_") + "");
                        break;
                }
            });

            StringField col2 = new StringField(grid, "规格类码", "SpecCode_", 6);
            AbstractField col3 = new StringField(grid, "规格名称", "SpecName_", 6);
            col3.setReadonly(false).setShortName("");
            AbstractField col4 = new StringField(grid, "长度", "Size_", 4);
            col4.setReadonly(false);
            // Clicking a spec code calls selectSpecCode with the field names of the name and
            // length columns, so the script knows which cells of the row to fill.
            col2.setOnclick(String.format("selectSpecCode(this,'%s','%s')", col3.getField(), col4.getField())).setReadonly(false);
            AbstractField col5 = new StringField(grid, "规格次序", "SpecNameIt_", 4);
            col5.setReadonly(false);
            BooleanField col6 = new BooleanField(grid, "生成物料码", "IsPartCode_", 5);
            col6.setReadonly(false);
            BooleanField col7 = new BooleanField(grid, "纳入品名", "IsDescName_", 5);
            col7.setReadonly(false);
            BooleanField col8 = new BooleanField(grid, "纳入规格", "IsSpecName_", 5);
            col8.setReadonly(false);
            OperaField fdDelete = new OperaField(grid);
            fdDelete.setWidth(3);
            fdDelete.setField("fdDelete");
            fdDelete.setValue("删除");
            fdDelete.setShortName("");
            fdDelete.createUrl((record, url) -> {
                // Each delete link hands the row's It_ to the page script along with the
                // deleteBody action.
                url.setSite(String.format("javascript:deleteBody('FrmPartPrinciple.deleteBody',%s)", record.getInt("It_")));
            });

            // On phones the columns are regrouped into five lines per row. Other clients get the
            // grid's default column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3, fdDelete);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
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
     * Deletes the whole principle whose code comes in the request. On failure it returns to modify
     * with the service message in the modify buffer. On success it writes a message into the list
     * page's buffer and redirects to the list.
     */
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPrinciple");
             MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPrinciple.modify")) {
            String code = getRequest().getParameter("code");
            ServiceSign svr = PdmServices.SvrPartPrinciple.delete.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                buffModify.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmPartPrinciple.modify");
            }
            buff.setValue("msg", String.format("类别代码 %s 已删除！", code));
            return new RedirectPage(this, "FrmPartPrinciple");
        }
    }

    /**
     * Handles the save posted by saveTran. It writes a ResultMessage to the response and returns
     * null, so no page is rendered. Rows are matched by It_ against a fresh download, and only the
     * editable columns are taken from the posted data before the whole principle goes to the
     * modify service.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        // The data parameter holds a DataSet in JSON: the edited header values in its head and one
        // record per grid row.
        dataSet.setJson(val);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPrinciple.modify")) {
            // The code comes from the modify buffer that modify filled, not from the posted data,
            // so the posted JSON cannot change which principle is saved.
            String code = buff.getString("code");
            if ("".equals(code)) {
                rm.setMessage("类别代码不能为空");
                getResponse().getWriter().print(rm);
                return null;
            }
            ServiceSign svr1 = PdmServices.SvrPartPrinciple.download.callLocal(this, DataRow.of("Code_", code));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = svr1.dataOut();
            // Posted header values overwrite the downloaded ones field by field. Fields absent
            // from the posted head keep their stored values.
            dataOut.head().copyValues(dataSet.head());
            FieldDefs defs = new FieldDefs();
            // Only these seven columns are copied from posted rows, so Type_, It_ and the other
            // stored columns of each row keep their downloaded values.
            for (String fieldCode : Arrays.asList("SpecCode_", "SpecName_", "SpecNameIt_", "IsPartCode_", "IsDescName_", "IsSpecName_", "Size_"))
                defs.add(fieldCode);
            dataSet.first();
            while (dataSet.fetch()) {
                // Every posted row must match a stored row by It_. The first one that does not
                // aborts the save with its number, and nothing is sent to the service.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                // copyRecord with defs writes just the seven listed fields into the stored row
                // that locate found.
                dataOut.copyRecord(dataSet.current(), defs);
            }
            ServiceSign svr = PdmServices.SvrPartPrinciple.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                // After a successful save the buffer is cleared and only the code is put back,
                // which drops the stored scheme JSON, chosen spec values and any pending message.
                buff.clear();
                buff.setValue("code", code);
                rm.setResult(true);
                rm.setMessage("保存成功！");
            } else {
                rm.setMessage(svr.message());
            }
            getResponse().getWriter().print(rm);
            return null;
        }
    }

    /**
     * Adds one body row from the hidden dialog on modify. The new row is appended to the
     * downloaded rows, every row gets a fresh It_ from its record number, and the full set is
     * saved through the modify service. The method then returns to modify with the outcome in the
     * buffer.
     */
    public IPage appendBody() throws DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPrinciple.modify")) {
            String code = jspPage.getValue(buff, "code");
            // Stops with this message when the modify buffer holds no code, since a row cannot be
            // added without knowing its principle.
            DataValidateException.stopRun("缓存出错，找不到类别代码！", "".equals(code));
            ServiceSign svr1 = PdmServices.SvrPartPrinciple.download.callLocal(this, DataRow.of("Code_", code));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, String.format("FrmPartPrinciple.modify?code=%s", code));
            }

            DataSet ds = svr1.dataOut();
            // The new row goes after the stored rows, with Type_, spec code, name and size taken
            // from the dialog's request parameters.
            ds.append();
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("Code_", code);
            ds.setValue("SpecCode_", getRequest().getParameter("specCode"));
            ds.setValue("SpecName_", getRequest().getParameter("specName"));
            ds.setValue("Type_", getRequest().getParameter("Type_"));
            ds.setValue("Size_", getRequest().getParameter("specSize"));
            ds.setValue("SpecNameIt_", 0);
            ds.setValue("IsPartCode_", true);
            // New rows are always part of the part code. A spec row (Type_ 0) goes into the spec
            // text and a category row (Type_ 1) into the description. Separator, serial and
            // special-spec rows go into neither.
            ds.setValue("IsSpecName_", ds.getInt("Type_") == 0);
            ds.setValue("IsDescName_", ds.getInt("Type_") == 1);

            DataSet dataSet = new DataSet();
            // Each row fetched from ds is copied into a new DataSet with It_ set to its record
            // number in ds, so the saved row numbers follow ds's row order.
            while (ds.fetch()) {
                dataSet.append();
                dataSet.copyRecord(ds.current());
                dataSet.setValue("It_", ds.recNo());
            }
            // The downloaded head is copied over so the service receives Code_ and the rest of the
            // header along with the rows.
            dataSet.head().copyValues(ds.head());
            ServiceSign svr = PdmServices.SvrPartPrinciple.modify.callLocal(this, dataSet);
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", "添加成功！");
            // The redirect passes the code explicitly as well as leaving the message in the modify
            // buffer.
            return new RedirectPage(this, String.format("FrmPartPrinciple.modify?code=%s", code));
        }
    }

    /**
     * Removes the body rows whose It_ values arrive as repeated "it" parameters. It builds a
     * DataSet holding only It_ per row with Code_ in its head, writes a ResultMessage to the
     * response and returns null.
     */
    public IPage deleteBody() throws IOException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPrinciple.modify")) {
            String code = jspPage.getValue(buff, "code");
            DataSet ds = new DataSet();
            String[] its = getRequest().getParameterValues("it");
            // With no "it" parameters, an empty DataSet is sent with only the head's Code_ set.
            if (its != null) {
                for (String it : its) {
                    ds.append();
                    ds.setValue("It_", it);
                }
            }
            ResultMessage rm = new ResultMessage();
            ds.head().setValue("Code_", code);
            ServiceSign svr = PdmServices.SvrPartPrinciple.deleteBody.callLocal(this, ds);
            if (svr.isFail())
                rm.setMessage(svr.message());
            else {
                rm.setMessage("删除成功！");
                rm.setResult(true);
            }
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    /**
     * Generates body rows from the principle's Rule_ string, but only when the principle has no
     * rows yet. All outcomes return to modify with a message in the modify buffer.
     */
    public IPage createSpec() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPrinciple.modify")) {
            String code = buff.getString("code");
            if ("".equals(code)) {
                buff.setValue("msg", "类别代码为空，请重新进入该页面！");
                return new RedirectPage(this, "FrmPartPrinciple.modify");
            }
            ServiceSign svr1 = PdmServices.SvrPartPrinciple.download.callLocal(this, DataRow.of("Code_", code));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "FrmPartPrinciple.modify");
            }
            DataSet dataOut = svr1.dataOut();
            // If download returned any row, generation is refused so existing rows are never
            // duplicated or overwritten.
            if (!dataOut.eof()) {
                buff.setValue("msg", "已存在编码规则，请先删除再执行此操作！");
                return new RedirectPage(this, "FrmPartPrinciple.modify");
            }

            // Rule_ is read as two-character pairs: a letter chooses the row type and the second
            // character is taken as that row's Size_. A pair whose second character is "0"
            // produces no row.
            String rule = dataOut.head().getString("Rule_");
            String specCode = dataOut.head().getString("Code_");
            String specName = dataOut.head().getString("Name_");
            DataSet dataSet = new DataSet();
            // With a dash, "A" tokens on the left become category rows and other left tokens
            // become spec rows. Then comes one separator row of length 1. On the right, "B" tokens
            // become spec rows and all others become serial rows. With no text after the dash no
            // rows follow the separator; anything after a second dash is ignored. Example:
            // "A2B3-B2C4" gives 1 category(2), 2 spec(3), 3 separator(1), 4 spec(2), 5 serial(4).
            if (rule.contains("-")) {
                // The -1 limit keeps a trailing empty part, so a rule such as "A2B3-" still yields
                // items[1] as "". Without it the array would have one element and items[1] would
                // not exist.
                String[] items = rule.split("-", -1);
                String left = items[0];
                String right = items[1];

                for (int i = 0; i < left.length(); i = i + 2) {
                    String str = left.substring(i, i + 2);
                    if ("0".equals(str.substring(1)))
                        continue;
                    dataSet.append();
                    dataSet.setValue("Code_", code);
                    // It_ is the record number after append, so skipped "0" pairs leave no gaps.
                    // For example "A2B0-C3" numbers its rows 1 category, 2 separator, 3 serial.
                    dataSet.setValue("It_", dataSet.recNo());
                    dataSet.setValue("Size_", str.substring(1));
                    dataSet.setValue("IsPartCode_", true);
                    dataSet.setValue("SpecNameIt_", 0);
                    if (str.startsWith("A")) {
                        dataSet.setValue("Type_", 1);
                        // Category rows take the principle's own code and name as their spec code
                        // and name, and they feed the description rather than the spec text.
                        dataSet.setValue("SpecCode_", specCode);
                        dataSet.setValue("SpecName_", specName);
                        dataSet.setValue("IsDescName_", true);
                        dataSet.setValue("IsSpecName_", false);
                    } else {
                        dataSet.setValue("Type_", 0);
                        dataSet.setValue("SpecCode_", "");
                        dataSet.setValue("SpecName_", "");
                        dataSet.setValue("IsDescName_", false);
                        dataSet.setValue("IsSpecName_", true);
                    }
                }
                // The separator row is added whenever the rule contains a dash, even if one side
                // is empty. It has size 1 and spec code "-", and updatePart turns it into a
                // literal dash in the part code.
                dataSet.append();
                dataSet.setValue("Code_", code);
                dataSet.setValue("It_", dataSet.recNo());
                dataSet.setValue("Size_", 1);
                dataSet.setValue("Type_", 2);
                dataSet.setValue("SpecCode_", "-");
                dataSet.setValue("SpecName_", "分隔符");
                dataSet.setValue("IsPartCode_", true);
                dataSet.setValue("SpecNameIt_", 0);
                dataSet.setValue("IsDescName_", false);
                dataSet.setValue("IsSpecName_", false);
                for (int i = 0; i < right.length(); i = i + 2) {
                    String str = right.substring(i, i + 2);
                    if ("0".equals(str.substring(1)))
                        continue;
                    dataSet.append();
                    dataSet.setValue("Code_", code);
                    dataSet.setValue("It_", dataSet.recNo());
                    dataSet.setValue("Size_", str.substring(1));
                    dataSet.setValue("IsPartCode_", true);
                    dataSet.setValue("SpecNameIt_", 0);
                    if (str.startsWith("B")) {
                        dataSet.setValue("Type_", 0);
                        dataSet.setValue("SpecCode_", "");
                        dataSet.setValue("SpecName_", "");
                        dataSet.setValue("IsDescName_", false);
                        dataSet.setValue("IsSpecName_", true);
                    } else {
                        dataSet.setValue("Type_", 3);
                        dataSet.setValue("SpecCode_", "");
                        dataSet.setValue("SpecName_", "流水号");
                        dataSet.setValue("IsDescName_", false);
                        dataSet.setValue("IsSpecName_", false);
                    }
                }
            } else {
                // Without a dash the whole rule is read in one pass: A gives a category row, B a
                // spec row, anything else a serial row. For example "A2B3C4" gives 1 category(2),
                // 2 spec(3), 3 serial(4).
                for (int i = 0; i < rule.length(); i = i + 2) {
                    String str = rule.substring(i, i + 2);
                    if ("0".equals(str.substring(1)))
                        continue;
                    dataSet.append();
                    dataSet.setValue("Code_", code);
                    dataSet.setValue("It_", dataSet.recNo());
                    dataSet.setValue("Size_", str.substring(1));
                    dataSet.setValue("IsPartCode_", true);
                    dataSet.setValue("SpecNameIt_", 0);
                    if (str.startsWith("A")) {
                        dataSet.setValue("Type_", 1);
                        dataSet.setValue("SpecCode_", specCode);
                        dataSet.setValue("SpecName_", specName);
                        dataSet.setValue("IsDescName_", true);
                        dataSet.setValue("IsSpecName_", false);
                    } else if (str.startsWith("B")) {
                        dataSet.setValue("Type_", 0);
                        dataSet.setValue("SpecCode_", "");
                        dataSet.setValue("SpecName_", "");
                        dataSet.setValue("IsDescName_", false);
                        dataSet.setValue("IsSpecName_", true);
                    } else {
                        dataSet.setValue("Type_", 3);
                        dataSet.setValue("SpecCode_", "");
                        dataSet.setValue("SpecName_", "流水号");
                        dataSet.setValue("IsDescName_", false);
                        dataSet.setValue("IsSpecName_", false);
                    }
                }
            }
            // The service receives every generated row at once, with the principle code in the
            // head and on each row.
            dataSet.head().setValue("Code_", code);
            ServiceSign svr = PdmServices.SvrPartPrinciple.appendBody.callLocal(this, dataSet);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "已生成编码规则");
            }
        }
        // Every path through this method ends on modify, which shows and clears the message
        // written above.
        return new RedirectPage(this, "FrmPartPrinciple.modify");
    }

    /**
     * Generates a part code and creates the part. First it settles which category is current and,
     * unless isBuff is "true", resets the buffered part fields. A spec value chosen from the spec
     * grid makes updatePart rebuild the code, description and spec, and a submit creates the part
     * and advances the last number. Last it re-downloads the scheme, caches it as codeScheme and
     * renders either the spec-choice grid or the scheme rows.
     */
    public IPage createPart() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        jspPage.addScriptFile("js/FrmPartPrinciple.js");
        header.addLeftMenu("FrmPartPrinciple", "编码原则设置");
        header.addLeftMenu("FrmPartPrinciple.modify", "修改");
        header.setPageTitle("生成物料编码");
        // Plugins found for this form can add fields to the part form and change the generated
        // description.
        List<FrmPartPrinciple_createPartImpl> pluginsList = PluginsFactory.getPluginsList(this, FrmPartPrinciple_createPartImpl.class);

        // The modify buffer holds the code, scheme JSON, chosen values and generated fields. The
        // "FrmPartPrinciple.searchSpec" buffer backs only the spec lookup form.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPrinciple.modify");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartPrinciple.searchSpec")) {
            String oldCode = buff.getString("code");
            String code = jspPage.getValue(buff, "code");

            // Switching to a different category clears the whole modify buffer first, so chosen
            // values and generated fields from the previous category are not carried over.
            if (!oldCode.equals(code)) {
                buff.clear();
                buff.setValue("code", code);
            }
            if ("".equals(code)) {
                jspPage.setMessage("类别代码为空，请重新进入该页面！");
                return jspPage;
            }

            // Entries without isBuff "true", such as the links from the list and modify pages,
            // blank the generated fields. The scheme and spec links on this page pass "true" to
            // keep them.
            if (!("true".equals(jspPage.getValue(buff, "isBuff")))) {
                buff.setValue("PartCode_", "");
                buff.setValue("Desc_", "");
                buff.setValue("Spec_", "");
                buff.setValue("Unit_", "");
                buff.setValue("Unit1_", "");
                buff.setValue("Rate1_", "");
                buff.setValue("Volume_", "");
                buff.setValue("UseLotNumber_", "");
            }
            String childCode = getRequest().getParameter("childCode");
            String childName = getRequest().getParameter("childName");
            String specCode = getRequest().getParameter("specCode");
            String specName = jspPage.getValue(buff, "specName");

            // A click on a spec value's 选择 link comes back with childCode, childName and specCode.
            // updatePart then rebuilds the generated fields in the buffer before the form below
            // reads them.
            if (childCode != null && !"".equals(childCode)) {
                updatePart(buff, childCode, childName, specCode, code, pluginsList);
            }

            String submit = getRequest().getParameter("submit");
            if (submit != null) {
                // The generated part code, description and spec come back from the read-only and
                // editable fields of the form built further down.
                String partCode = getRequest().getParameter("PartCode_");
                String desc = getRequest().getParameter("Desc_");
                String spec = getRequest().getParameter("Spec_");
                String brand = getRequest().getParameter("Brand_");
                String class1 = getRequest().getParameter("Class1_");
                String class2 = getRequest().getParameter("Class2_");
                String class3 = getRequest().getParameter("Class3_");
                String unit = getRequest().getParameter("Unit_");
                String unit1 = getRequest().getParameter("Unit1_");
                String rate1 = getRequest().getParameter("Rate1_");
                String supCode = getRequest().getParameter("SupCode_");
                String cwCode = getRequest().getParameter("CWCode_");
                String remark = getRequest().getParameter("Remark_");
                String deptCode = getRequest().getParameter("DeptCode_");
                String partSource = getRequest().getParameter("PartSource_");
                String volume = getRequest().getParameter("Volume_");
                String oldBarCode = getRequest().getParameter("OldBarCode_");
                // A checkbox parameter is only sent when ticked, so its presence alone gives the
                // boolean.
                boolean useLotNumber = getRequest().getParameter("UseLotNumber_") != null;
                DataSet data = new DataSet();
                // codeScheme is the scheme JSON saved on the previous render of this page. Its
                // head supplies CodeLen_ for the length check and ClassCode_ for updateLastNo.
                data.setJson(buff.getString("codeScheme"));

                // The code must have exactly the principle's code length. For example, with
                // CodeLen_ 12 the value "CB12-0008" (9 characters) is rejected.
                if (partCode.length() != data.head().getInt("CodeLen_")) {
                    jspPage.setMessage("生成的编码长度不符合要求，请检查！");
                } else if (brand == null || "".equals(brand)) {
                    jspPage.setMessage("品牌不允许为空！");
                } else if (class1 == null || "".equals(class1)) {
                    jspPage.setMessage("大类不允许为空！");
                } else {
                    DataRow headIn = new DataRow();
                    // The part is created with the FrmPartPrinciple flag set and all five prices
                    // zero, taking the rest from the submitted form.
                    headIn.setValue("FrmPartPrinciple", true);
                    headIn.setValue("Code_", partCode);
                    headIn.setValue("Desc_", desc);
                    headIn.setValue("Spec_", spec);
                    headIn.setValue("Classify_", 0);
                    headIn.setValue("InUP_", 0);
                    headIn.setValue("OutUP_", 0);
                    headIn.setValue("OutUP2_", 0);
                    headIn.setValue("ListUP_", 0);
                    headIn.setValue("VipUP_", 0);
                    headIn.setValue("Brand_", brand);
                    headIn.setValue("Class1_", class1);
                    headIn.setValue("Class2_", class2);
                    headIn.setValue("Class3_", class3);
                    headIn.setValue("Unit_", unit);
                    headIn.setValue("SupCode_", supCode);
                    headIn.setValue("CWCode_", cwCode);
                    headIn.setValue("Remark_", remark);
                    headIn.setValue("DeptCode_", deptCode);
                    headIn.setValue("PartSource_", partSource);
                    headIn.setValue("BoxUnit_", unit1);
                    headIn.setValue("BoxNum_", rate1);
                    // Volume_ is only sent when something was entered. An empty value leaves the
                    // field out of the request.
                    if (!Utils.isEmpty(volume)) {
                        headIn.setValue("Volume_", volume);
                    }
                    headIn.setValue("UseLotNumber_", useLotNumber);
                    headIn.setValue("OldBarCode_", oldBarCode);
                    // The part is stored first and updateLastNo runs only after that succeeds, so
                    // a rejected part does not advance the serial.
                    ServiceSign svr = StockServices.TAppPartStock.Append.callLocal(this, headIn);
                    if (svr.isFail()) {
                        jspPage.setMessage("生成失败！原因：" + svr.message());
                    } else {
                        DataRow headIn2 = new DataRow();
                        headIn2.setValue("PartCode_", partCode);
                        headIn2.setValue("Brand_", brand);
                        headIn2.setValue("Class1_", class1);
                        headIn2.setValue("Class2_", class2);
                        headIn2.setValue("Class3_", class3);
                        headIn2.setValue("Unit_", unit);
                        headIn2.setValue("Unit1_", unit1);
                        headIn2.setValue("Rate1_", rate1);
                        headIn2.setValue("Code_", code);
                        headIn2.setValue("ClassCode_", data.head().getString("ClassCode_"));

                        // updateLastNo receives the created part code together with the category
                        // and class codes and the submitted brand, classes and units.
                        ServiceSign svr1 = PdmServices.SvrPartPrinciple.updateLastNo.callLocal(this, headIn2);
                        if (svr1.isFail()) {
                            jspPage.setMessage("生成失败！原因：" + svr1.message());
                        } else {
                            // The message is HTML with a link, so the part code is escaped before
                            // it goes into both the href and the link text.
                            String partCodeHtml = escapeHtml(partCode);
                            jspPage.setMessage(String.format("已存入商品资料！料号：<a href=\"TFrmPartInfo.modify?partCode=%s\" target=\"_blank\">%s</a>", partCodeHtml, partCodeHtml));
                        }
                    }
                }
            }

            // The scheme is downloaded after submit handling, and its JSON is saved as codeScheme
            // on every render for updatePart and the next submit to read.
            ServiceSign svr1 = PdmServices.SvrPartPrinciple.download.callLocal(this, DataRow.of("Code_", code));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            DataSet dataOut = svr1.dataOut();
            buff.setValue("codeScheme", dataOut.json());

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("类别代码：%s", dataOut.head().getString("Code_"));
            section1.addLine("类别名称：%s", dataOut.head().getString("Name_"));
            section1.addLine("编码规则：%s", dataOut.head().getString("Rule_"));
            section1.addLine("编码描述：%s", dataOut.head().getString("CodeDesc_"));

            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName("编码方案").setSite("FrmPartPrinciple.createPart").putParam("code", code).putParam("isBuff", "true");
            // Each spec row (Type_ 0) gets a toolbar link named with its size, for example
            // "颜色(2)". The link reopens this page with that spec's code and name and isBuff=true,
            // so earlier choices stay.
            while (dataOut.fetch()) {
                if (dataOut.getInt("Type_") == 0) {
                    section2.addUrl().setName(dataOut.getString("SpecName_") + "(" + dataOut.getInt("Size_") + ")").setSite("FrmPartPrinciple.createPart")
                            .putParam("specCode", dataOut.getString("SpecCode_")).putParam("specName", dataOut.getString("SpecName_")).putParam("isBuff", "true")
                            .setId(dataOut.getString("SpecCode_"));
                    // On a fresh entry, saveOption is called once per spec row with only its
                    // SpecCode_ as Code_. The first failure stops rendering and shows the service
                    // message.
                    if (!("true".equals(jspPage.getValue(buff, "isBuff")))) {
                        ServiceSign svr = PdmServices.SvrPartPrinciple.saveOption.callLocal(this, DataRow.of("Code_", dataOut.getString("SpecCode_")));
                        if (svr.isFail()) {
                            return jspPage.setMessage(svr.message());
                        }
                    }
                }
            }

            jspPage.addScriptCode(html -> {
                html.println("$('#form1 li:nth-child(1),#form1 li:nth-child(2),#form1 li:nth-child(3)').css({'width':'100%'});");
                html.println("$('#specGrid label').css({'width':'100%','padding-left':'0.7em'});");
                html.println("$('#form1').prev('.ui-title').html('物料编码<span class=\"ui-title-operate\"></span>');");
            });

            // The part form is bound to the modify buffer, the same one updatePart writes
            // PartCode_, Desc_ and Spec_ into.
            UIFormHorizontal search = jspPage.createSearch(buff);
            new StringField(search, "料号", "PartCode_").setReadonly(true);
            new StringField(search, "品名", "Desc_");
            new StringField(search, "规格", "Spec_");
            new StringField(search, "品牌", "Brand_").setDialog(DialogConfig.showBrandDialog());
            new StringField(search, "备注", "Remark_");
            new StringField(search, "单位", "Unit_");
            new StringField(search, "包装单位", "Unit1_");
            new StringField(search, "包装量", "Rate1_");
            StringField col = new StringField(search, "大类", "Class1_");
            col.setDialog("showProductClassDialog");
            col.getDialog().setInputId("Class1_,Class2_,Class3_");
            new StringField(search, "中类", "Class2_");
            new StringField(search, "系列", "Class3_");
            new StringField(search, "默认仓别", "CWCode_").setDialog(DialogConfig.showPartStockDialog()).setReadonly(true);
            StringField col0 = new StringField(search, "主供应商", "SupName_");
            col0.setDialog(DialogConfig.showSupDialog()).setReadonly(true);
            col0.getDialog().setInputId("SupCode_,SupName_");
            new StringField(search, "", "SupCode_").setHidden(true);
            StringField fdDept = new StringField(search, "生产单位", "DeptName_");
            fdDept.setDialog("showDepartmentDialog").setReadonly(true);
            fdDept.getDialog().setInputId("DeptCode_,DeptName_");
            new StringField(search, "", "DeptCode_").setHidden(true);
            new OptionField(search, "商品来源", "PartSource_").copyValues(PartinfoEntity.PartSourceEnum.values());
            new StringField(search, "单位体积", "Volume_");
            new BooleanField(search, "启用批号管理", "UseLotNumber_").setMark("同一天内，料号只允许 启用/取消 批号管理一次");
            new StringField(search, "旧条码", "OldBarCode_").setMark("商品本身的条码，若商品有条码，在此项将条码输入，若没有，则不填写。");
            // The generated part code, description and spec come from the buffer. Brand, classes,
            // units, stock and source come from the principle's header defaults.
            search.current().setValue("PartCode_", buff.getString("PartCode_"));
            search.current().setValue("Desc_", buff.getString("Desc_"));
            search.current().setValue("Spec_", buff.getString("Spec_"));
            search.current().setValue("Brand_", dataOut.head().getString("Brand_"));
            search.current().setValue("Class1_", dataOut.head().getString("Class1_"));
            search.current().setValue("Class2_", dataOut.head().getString("Class2_"));
            search.current().setValue("Class3_", dataOut.head().getString("Class3_"));
            // When isBuff is "true", brand and series are also written into the form's buffer, not
            // just its current record.
            if ("true".equals(jspPage.getValue(buff, "isBuff"))) {
                search.getBuffer().setValue("Brand_", dataOut.head().getString("Brand_"));
                search.getBuffer().setValue("Class3_", dataOut.head().getString("Class3_"));
            }
            search.current().setValue("Unit_", dataOut.head().getString("Unit_"));
            search.current().setValue("Unit1_", dataOut.head().getString("Unit1_"));
            search.current().setValue("Rate1_", dataOut.head().getString("Rate1_"));
            search.current().setValue("CWCode_", dataOut.head().getString("CWCode_"));
            search.current().setValue("PartSource_", dataOut.head().getEnum("PartSource_", PartinfoEntity.PartSourceEnum.class));
            new ButtonField(search.getButtons(), "生成商品资料", "submit", "search");
            // Plugin fields are added before readAll so they are read from the request along with
            // the standard fields.
            pluginsList.forEach(item -> item.createPart_form(search));
            search.readAll();

            // With a spec chosen from the toolbar, the page lists that spec's values to pick from.
            // Otherwise it shows the scheme rows read-only.
            if (specCode != null && !"".equals(specCode)) {
                UIFormHorizontal search2 = jspPage.createSearch(buff2);
                search2.setAction("FrmPartPrinciple.createPart");
                search2.setId("form2");
                search2.setCssClass("search partPrinciple");

                new StringField(search2, "当前选择", "Select").setReadonly(true);
                search2.current().setValue("Select", specName);
                // The current selection is kept in the searchSpec buffer as well as on the form.
                search2.getBuffer().setValue("Select", specName);
                new StringField(search2, "specCode", "specCode").setHidden(true);
                search2.current().setValue("specCode", specCode);
                new StringField(search2, "规格代码", "SpecCode_");
                new StringField(search2, "规格描述", "Description_");
                new ButtonField(search2.getButtons(), "查询", "search", "search");
                search2.readAll();

                // Spec values are fetched by the chosen spec code, narrowed by the spec code and
                // description typed into the lookup form.
                DataRow headIn = DataRow.of("Code_", specCode);
                headIn.copyValues(search2.current());
                ServiceSign svr = PdmServices.SvrPartSpec.download.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataSet = svr.dataOut();
                jspPage.addScriptFile("js/base/code/FrmPartPrinciple-2.js");
                jspPage.addScriptCode(html -> {
                    html.println("page_main();");
                });
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
                grid.getPages().setPageSize(10000);
                AbstractField it = new StringField(grid, "序", "It_", 2).setShortName("");
                OperaField fdSelect = new OperaField(grid);
                fdSelect.setValue("选择");
                fdSelect.setShortName("");
                // Each 选择 link carries the value's code and description plus the spec code, which
                // is what triggers updatePart on the next request.
                fdSelect.createText((record, html) -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmPartPrinciple.createPart");
                    url.putParam("childCode", record.getString("SpecCode_")).putParam("childName", record.getString("Description_")).putParam("specCode", specCode);
                    html.println("<a id=\"td%s\" href=\"%s\">选择</a>", record.getInt("It_"), url.getUrl());
                });
                AbstractField col1 = new StringField(grid, "代码", "SpecCode_", 6);
                StringField col2 = new StringField(grid, "描述", "Description_", 10);
                col2.setShortName("");
                AbstractField col3 = new StringField(grid, "备注", "Remark_", 15);
                new StringField(grid, "选择否", "IsSelect_");
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col2, fdSelect);
                    grid.addLine().addItem(col1).setTable(true);
                    grid.addLine().addItem(col3);
                }
            } else {
                // A labelled group box in the document header heads the read-only scheme grid
                // below.
                UIGroupBox box1 = new UIGroupBox(jspPage.getDocument().getHeader());
                box1.setId("specGrid");

                UILabel lb1 = new UILabel(box1);
                lb1.setText("编码方案：");

                // The scheme grid shows dataOut, the same rows the toolbar's spec links were built
                // from.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                grid.getPages().setPageSize(10000);

                AbstractField it = new StringField(grid, "序", "It_", 2).setShortName("");
                AbstractField col1 = new StringField(grid, "类型", "Type_", 4);
                col1.createText((record, html) -> {
                    switch (record.getInt("Type_")) {
                        case 0:
                            html.println("规格");
                            break;
                        case 1:
                            html.println("类别");
                            break;
                        case 2:
                            html.println("分隔符");
                            break;
                        case 3:
                            html.println("流水号");
                            break;
                        case 4:
                            html.println("特殊规格");
                            break;
                        default:
                            html.println(record.getInt("Type_") + "");
                            break;
                    }
                });

                StringField col2 = new StringField(grid, "规格类码", "SpecCode_", 6);
                AbstractField col3 = new StringField(grid, "规格名称", "SpecName_", 6);
                col3.setShortName("");
                AbstractField col4 = new StringField(grid, "长度", "Size_", 4);
                AbstractField col5 = new StringField(grid, "规格次序", "SpecNameIt_", 4);
                BooleanField col6 = new BooleanField(grid, "生成物料码", "IsPartCode_", 5);
                BooleanField col7 = new BooleanField(grid, "纳入品名", "IsDescName_", 5);
                BooleanField col8 = new BooleanField(grid, "纳入规格", "IsSpecName_", 5);
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col7, col8).setTable(true);
                    grid.addLine().addItem(col6).setTable(true);
                }
            }
        }
        return jspPage;
    }

    /**
     * Rebuilds the generated fields after a spec value is chosen. It records the choice in
     * specCodeStr, walks the cached scheme to assemble the part code, and gathers the description
     * and spec text from category names and chosen values. It stores the results in the buffer and
     * saves the choice through saveOption, throwing WorkingException if that save fails.
     */
    private void updatePart(MemoryBuffer buff, String childCode, String childName, String specCode, String categoryCode, List<FrmPartPrinciple_createPartImpl> pluginsList)
            throws WorkingException {
        // specCodeStr is a JSON DataSet with one row per spec code whose specName is
        // "childCode`childName". Choosing again for the same spec edits that row instead of adding
        // another.
        DataSet dataSet2 = new DataSet();
        if (!"".equals(buff.getString("specCodeStr"))) {
            dataSet2.setJson(buff.getString("specCodeStr"));
        }
        if (!dataSet2.locate("specCode", specCode)) {
            dataSet2.append();
        } else {
            dataSet2.edit();
        }
        dataSet2.setValue("specCode", specCode);
        dataSet2.setValue("specName", childCode + "`" + childName);
        dataSet2.post();

        // The part code restarts from the SpecCode_ of the first category row that is part of the
        // code. If no such row exists, partCode keeps the value the instance already held.
        DataSet dataSet1 = new DataSet();
        dataSet1.setJson(buff.getString("codeScheme"));
        while (dataSet1.fetch()) {
            if ((dataSet1.getInt("Type_") == 1) && dataSet1.getBoolean("IsPartCode_")) {
                partCode = dataSet1.getString("SpecCode_");
                break;
            }
        }
        BatchCache<PartinfoEntity> batch = EntityQuery.findBatch(this, PartinfoEntity.class);
        dataSet2.first();
        dataSet1.first();
        // Rows that are part of the code are walked in scheme order. A chosen value adds its code,
        // a separator row adds "-" and a serial row adds a padded number. For example category
        // "CB", chosen value "12", separator, and serial with FlowLen_ 4 after last number 7 give
        // "CB12-0008".
        while (dataSet1.fetch()) {
            if (dataSet1.getBoolean("IsPartCode_")) {
                if (dataSet2.locate("specCode", dataSet1.getString("SpecCode_"))) {
                    partCode += dataSet2.getString("specName").split("`")[0];
                }
                if (dataSet1.getInt("Type_") == 2) {
                    partCode += "-";
                }
                if (dataSet1.getInt("Type_") == 3) {
                    CodeclassEntity code = new CodeclassEntity();
                    // The last number is taken from the scheme head's ClassifyLastNo_ through
                    // CodeclassEntity, looked up by the chosen spec code.
                    code.setClassifyLastNo_(dataSet1.head().getString("ClassifyLastNo_"));
                    int lastNo = code.getTextClassifyLastNo_(specCode);
                    int flowLen = dataSet1.head().getInt("FlowLen_");
                    // Candidate numbers lastNo+1, lastNo+2 and so on are padded and cut to flowLen
                    // digits, skipping any code already present as a part. After 200 tries the
                    // last candidate is kept. A FlowLen_ of 0 or less adds no serial.
                    if (flowLen > 0) {
                        int i = 0;
                        String partCodeTemp;
                        do {
                            i++;
                            String str = "000000000" + (lastNo + i);
                            partCodeTemp = partCode + str.substring(str.length() - flowLen);
                        } while (batch.get(partCodeTemp).isPresent() && i < 200);
                        partCode = partCodeTemp;
                    }
                }
            }
        }

        // Sorting by SpecNameIt_ decides the order in which names and values enter the
        // description.
        dataSet1.setSort("SpecNameIt_");
        dataSet1.first();
        // Corps listed by CustomerList.CustomerWeiPaiList() join description parts with no
        // separator. All others use a comma.
        String splitter = CustomerList.CustomerWeiPaiList().contains(getCorpNo()) ? "" : ",";
        while (dataSet1.fetch()) {
            // Category names marked for the description come first, in SpecNameIt_ order.
            if ((dataSet1.getInt("Type_") == 1) && dataSet1.getBoolean("IsDescName_")) {
                desc += dataSet1.getString("SpecName_") + splitter;
            }
        }
        dataSet2.first();
        dataSet1.first();
        // Chosen values come next, but only for rows marked for the description whose stored
        // choice has a name after the backtick.
        while (dataSet1.fetch()) {
            if (dataSet1.getBoolean("IsDescName_") && dataSet2.locate("specCode", dataSet1.getString("SpecCode_"))
                    && dataSet2.getString("specName").split("`").length > 1) {
                desc += dataSet2.getString("specName").split("`")[1] + splitter;
            }
        }
        dataSet2.first();
        dataSet1.first();
        // The spec text is always comma-joined from the chosen value names of rows marked
        // IsSpecName_.
        while (dataSet1.fetch()) {
            if (dataSet1.getBoolean("IsSpecName_") && dataSet2.locate("specCode", dataSet1.getString("SpecCode_"))
                    && dataSet2.getString("specName").split("`").length > 1) {
                spec += dataSet2.getString("specName").split("`")[1] + ",";
            }
        }
        buff.setValue("PartCode_", partCode);
        // Plugins can rewrite the description after PartCode_ is stored and before the trailing
        // separator is trimmed. They receive the scheme rows sorted by SpecNameIt_.
        for (FrmPartPrinciple_createPartImpl plugin : pluginsList) {
            desc = plugin.createPart_attachDesc(desc, dataSet1);
        }
        // When the text contains a comma its last character is dropped, for example "Pump,Red,"
        // becomes "Pump,Red". Text joined with the empty splitter has no comma and is stored as
        // built.
        if (desc.contains(",")) {
            buff.setValue("Desc_", desc.substring(0, desc.length() - 1));
        } else {
            buff.setValue("Desc_", desc);
        }
        if (spec.contains(",")) {
            buff.setValue("Spec_", spec.substring(0, spec.length() - 1));
        } else {
            buff.setValue("Spec_", spec);
        }
        // The updated choices are saved so the next selection builds on every value chosen so far.
        buff.setValue("specCodeStr", dataSet2.json());

        // saveOption records the chosen value's code against this spec and category code.
        DataRow headIn = new DataRow();
        headIn.setValue("SpecCode_", childCode);
        headIn.setValue("Code_", specCode);
        headIn.setValue("CategoryCode_", categoryCode);

        // 指定帐套的 CB/CS 类别：规格 050 同步为系列，规格 024 同步为品牌
        if (("CB".equals(categoryCode) || "CS".equals(categoryCode)) && "050".equals(specCode) && !Utils.isEmpty(childCode) && "184009".equals(getCorpNo()))
            headIn.setValue("Class3_", childName);
        // With the same corp, category and non-empty childCode checks as above, choosing spec 024
        // sends the chosen code as Brand_.
        if (("CB".equals(categoryCode) || "CS".equals(categoryCode)) && "024".equals(specCode) && !Utils.isEmpty(childCode) && "184009".equals(getCorpNo()))
            headIn.setValue("Brand_", childCode);
        ServiceSign svr = PdmServices.SvrPartPrinciple.saveOption.callLocal(this, headIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
    }

    /**
     * Replaces the five HTML-sensitive characters with entities and leaves every other character
     * as it is. For example a<b>&"c' becomes a&lt;b&gt;&amp;&quot;c&#39;.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Builds the class choices for the search and append forms. Each key packs code, maximum
     * length and serial length with backticks, and each label shows code and name. For example
     * Code_ "CB", MaxLength_ 12, FlowLen_ 4, Name_ "Cable" gives key "CB`12`4" and label
     * "CB:Cable". The LinkedHashMap keeps the service's order, and a service failure is thrown as
     * WorkingException.
     */
    private Map<String, String> getCodeClass() throws WorkingException {
        ServiceSign svr = PdmServices.SvrCodeClass.search.callLocal(this);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }

        DataSet dataOut = svr.dataOut();
        Map<String, String> items = new LinkedHashMap<>();
        while (dataOut.fetch()) {
            String code = dataOut.getString("Code_") + "`" + dataOut.getInt("MaxLength_") + "`" + dataOut.getInt("FlowLen_");
            items.put(code, dataOut.getString("Code_") + ":" + dataOut.getString("Name_"));
        }
        return items;
    }

    /**
     * Dispatch for a function id is left to callDefault in the parent form.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Plugin hooks for createPart. createPart_form adds fields to the part form before it reads
     * the request. createPart_attachDesc receives the built description before trimming, along
     * with the scheme rows, and returns the description to use.
     */
    public interface FrmPartPrinciple_createPartImpl extends PluginsImpl {
        String createPart_attachDesc(String desc, DataSet dataSet);

        void createPart_form(UIFormHorizontal search);
    }
}
