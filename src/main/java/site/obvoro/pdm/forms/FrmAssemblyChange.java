/*
 * A web form for assembly change documents. It lists existing documents and creates a new one from
 * a chosen assembly. It edits the new document's material lines, moves it through its statuses and
 * records workflow sign-off. Pages hand state to each other through per-user MemoryBuffer objects
 * named after a page, such as "FrmAssemblyChange.modify". That buffer holds the current tbNo, and
 * other methods drop a "msg" there that the next render shows once and then clears. Material lines
 * are added through the importMeterial, replaceStep1, selectProduct, appendBody and appendMeterial
 * pages. saveData and deleteBody answer the page script with JSON rather than HTML.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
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
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.ecn.entity.ECNChangeBEntity;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBNoFieldNew;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Entry form for the change document module, gated by the make.base.data permission. Prototype
 * scope makes the Spring container build a fresh instance on each lookup, so request-bound fields
 * inherited from CustomForm are not shared between requests.
 */
@Permission("make.base.data")
@Webform(module = "Pdm", name = "料品组件变更单", group = MenuGroupEnum.其它工具)
@Component
@Scope("prototype")
public class FrmAssemblyChange extends CustomForm {

    /**
     * Renders the document list. A VuiForm collects the filters from defaults, the per-user buffer
     * and the request, and sends them to SvrAssemblyChange.search. The result is laid out as card
     * chunks on phones and as a two-line DataGrid elsewhere. A message left in the list buffer by
     * another step, such as a failed appendHead, is shown here once and then cleared.
     */
    @Override
    public IPage execute() throws Exception {
        // 初始化引用变量
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("料品组件变更单"); // 设置网页标题
        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section1 = new UISheetHelp(toolBar);
        section1.addLine("维护料品组件变更单，对料品组件材料清单进行变更处理");

        UIFooter footer = jspPage.getFooter();

        // Checks the append right of the same permission code the class is gated by; users without
        // it get no "增加" button, so the appendStep1 flow is not offered to them.
        PassportRecord ps = new PassportRecord(this, "make.base.data");
        if (ps.isAppend()) {
            footer.addButton("增加", "FrmAssemblyChange.appendStep1");
        }

        // 公用样式表
        jspPage.addCssFile("css/FrmMyWorkFlow.css");

        // 公用脚本表
        jspPage.addScriptCode(html -> {
            html.print("trCheck();");
        });

        // The buffer key "FrmAssemblyChange" is the same one appendHead writes its failure message
        // to, which is how that message reaches this list page after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAssemblyChange")) {
            // 初始化表要输入的参数，用来做筛选
            DataRow dataRow = new DataRow();
            // The defaults only fill the search row; values the user submitted or that were
            // buffered from an earlier search replace them when readAll runs below.
            dataRow.setValue("TBDate_From", new Datetime().toMonthBof().getDate()); // 开始时间
            dataRow.setValue("TBDate_To", new Datetime().toMonthEof().getDate()); // 结束时间
            // "-2" is the default value for the status filter, whose options come from
            // TBStatusEnum.statusMap.
            dataRow.setValue("status_", "-2"); // 默认搜索
            dataRow.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.action(FrmAssemblyChange.class.getSimpleName());

            // 按模板大小设定，判断是否隐藏一些搜索条件
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(FrmAssemblyChange.class.getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(FrmAssemblyChange.class.getSimpleName() + "_execute_search_pc");
            }

            // 搜索区内容
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));

            search.addBlock(style.getString("单据编号", "tb_no_")).display(display);

            // The date range is required and must match the yyyy-MM-dd pattern; the regex checks
            // only the shape, four digits, two digits, two digits, and not whether the date
            // exists.
            search.addBlock(style.getDateRange("单据日期", "TBDate_From", "TBDate_To").required(true).placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")).display(display);// 设置时间范围标识符

            FormStringField fdStatus = style.getString("单据状态", "status_");
            fdStatus.toMap(TBStatusEnum.statusMap);
            search.addBlock(fdStatus).display(display);

            // The order matters here. Configuration is loaded before readAll, so readAll fills the
            // row from the request when the "submit" button was pressed. strict(false) lets the
            // row carry fields that have no block on the form.
            search.loadConfig(this);
            search.strict(false);
            search.readAll(this.getRequest(), "submit");

            // search.dataRow() now holds the merged defaults and submitted filters, so the service
            // receives exactly what the form shows.
            ServiceSign svr = PdmServices.SvrAssemblyChange.search.callLocal(this, search.dataRow());
            // A failed search returns a page holding only the service message, with no list
            // rendered.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style4 = chunk.defaultStyle();
                SsrChunkStyleCommon style5 = new SsrChunkStyleCommon();

                // 第一行：序号、单据编号、单据状态
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(style4.getIt());
                // The link lambda reads tb_no_ from dataOut's current record rather than from a
                // parameter. It therefore yields the row being drawn only because the chunk moves
                // the dataset cursor as it renders each record.
                block1.slot1(style5.getTBNo(dataOut, "", "tb_no_", "status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmAssemblyChange.modify");
                    url.putParam("tbNo", dataOut.getString("tb_no_"));
                    return url.getUrl();
                }));

                // 第二行：商品编号
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                // Returns an empty slot when the row has no part_code_. Otherwise it builds a link
                // to PartInfo with the code in a new tab, followed by the description and spec as
                // plain text.
                block5.slot0(style5.getCustomString("", "part_code_", () -> {
                    if (Utils.isEmpty(dataOut.getString("part_code_"))) {
                        return "";
                    }
                    String desc = dataOut.getString("Desc_");
                    String spec = dataOut.getString("Spec_");
                    UrlRecord url = new UrlRecord();
                    url.setSite("PartInfo");
                    url.putParam("code", dataOut.getString("part_code_"));
                    url.setTarget("_blank");
                    return String.format("<a href=\"%s\" target=\"_blank\">%s</a> %s", url.getUrl(), desc, spec);
                }));

                // 第三行：变更日期、组件编号
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(style4.getRowString2("变更日期", "tb_date_"));
                block2.slot1(style4.getRowString2("组件编号", "src_code_"));

                // 第四行：备注
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(style4.getRowString2("备注", "remark_"));
            } else {
                // The PC layout uses a grid inside form2. Each record takes a master line with the
                // document columns and an optional second line for sign-off progress.
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                DataGrid grid = new DataGrid(form2);
                grid.setDataSet(dataOut);

                new ItField(grid);
                AbstractField col1 = new TBNoFieldNew(grid, "变更单号", "tb_no_", "status_");
                // As with the phone link, the URL takes tb_no_ from dataOut's current record, so
                // every row links to FrmAssemblyChange.modify for its own document.
                col1.createUrl((record, url) -> {
                    url.setSite("FrmAssemblyChange.modify");
                    url.putParam("tbNo", dataOut.getString("tb_no_"));
                });
                new DateField(grid, "变更日期", "tb_date_");
                new StringField(grid, "组件编号", "src_code_", 6);
                // Shows the assembly code with its name taken from the srcCodeName column of the
                // search result.
                new DescSpecField(grid, "组件名称", "src_code_").setDescField("srcCodeName");
                new StringField(grid, "备注", "remark_", 10);
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "签核进度", "CheckRecord", 2).setReadonly(true);

                // The progress line is drawn only when CheckRecord is non-empty, so documents
                // never sent for sign-off take a single line.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("CheckRecord")));
                });

                // Makes the progress cell span every master column but the blank one. With the six
                // columns created above on the master line, the span is 6 - 1 = 5.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            // 消息处理
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Renders one document for editing. tbNo comes from the request or this page's buffer. The
     * method first handles any status button that was submitted and then reloads the document, so
     * the form, buttons, grid and script all reflect the stored status. Along the way it may
     * instead redirect after a successful send for sign-off, or return the page
     * ObvoroCommon.workFlowAltert supplies.
     */
    public IPage modify() {
        // 初始化引用变量
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmAssemblyChange", "料品组件变更单");
        header.setPageTitle("内容"); // 设置网页标题

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section1 = new UISheetHelp(toolBar);
        section1.addLine("维护料品组件变更单内容");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmAssemblyChange.modify")) {
            // jspPage.getValue with the buffer lets later requests, such as search resubmits,
            // deleteBody and saveData, find the same tbNo without it being in every URL.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的变更单号！");
                return jspPage;
            }

            // This first download serves only to learn the current status_, which decides how the
            // revoke button is built before the submitted button is read.
            ServiceSign svr = PdmServices.SvrAssemblyChange.download.callLocal(this,
                    DataRow.of("tb_no_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // The search form here is used as the read-only document header plus a button bar, not
            // as a filter; it posts back to modify itself.
            UIFormHorizontal search = jspPage.createSearch(buff);
            jspPage.setSearchWaitingId(search.getId());
            search.setAction("FrmAssemblyChange.modify");
            search.setCssClass("modify");
            search.setId("search");
            search.setSearchTitle("单据内容");
            new StringField(search, "变更单号", "tb_no_").setReadonly(true);
            new DateField(search, "单据日期", "tb_date_").setReadonly(true);

            // Status_ and TB_ are hidden fields that carry the status and document type into the
            // page for its script, filled in after the reload below.
            new StringField(search, "单据状态", "Status_").setHidden(true);
            new StringField(search, "单别", "TB_").setHidden(true);
            new StringField(search, "组件编号", "src_code_").setReadonly(true);
            new StringField(search, "组件名称", "srcCodeName").setReadonly(true);
            new StringField(search, "管理编号", "manage_no_");
            new StringField(search, "备注", "remark_");
            new UserField(search, "更新人员", "update_user_", "update_name_").setReadonly(true);// 签名只读
            new UserField(search, "建档人员", "create_user_", "create_name_").setReadonly(true);// 签名只读

            // Save is a plain button, not a submit. saveTran posts the edited grid to saveData as
            // JSON, so it never reaches the readAll status branch below.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmAssemblyChange.saveData',this)");

            // Each status button's value is the target status ordinal as text. When pressed, that
            // value is parsed and sent to update_status as the new status_.
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", TBStatusEnum.已生效.ordinal() + "");
            bt1.setOnclick("updateStatus()");// 调用方法

            // Cancel goes through the cancelAlter script instead of submitting straight away.
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", TBStatusEnum.已作废.ordinal() + "");
            bt2.setType("button").setOnclick("cancelAlter(this)");

            ButtonField bt3;

            // 如果单据已经送签了，变更为撤销
            if (dataOut.head().getInt("status_") == TBStatusEnum.已送签.ordinal()) {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", TBStatusEnum.已送签.ordinal() + "");
                bt3.setOnclick("updateStatus()");// 调用方法
                bt3.setCSSClass_phone("revoke"); // 在手机上特殊颜色
            } else {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", TBStatusEnum.未生效.ordinal() + "");
            }

            // 在手机上特殊颜色
            bt3.setCSSClass_phone("revoke");

            // 根据保存按钮事件做的判断
            ButtonField submit = search.readAll();
            if (submit != null) {
                // The submitted value is the ordinal text given to the button above. Pressing
                // "生效", for example, yields TBStatusEnum.已生效.ordinal().
                int updateStatus = Integer.parseInt(submit.getData());

                // 已送签单据点击“撤销”时不走更新单据状态的逻辑
                if (updateStatus == TBStatusEnum.已送签.ordinal()) {
                    ServiceSign svr2 = PdmServices.SvrAssemblyChange.updateFlowHB.callLocal(this,
                            DataRow.of("tb_no_", tbNo));
                    if (svr2.isFail()) {
                        jspPage.setMessage(
                                String.format("单据%s失败，原因%s", submit.getName(), svr2.message()));
                    } else {
                        jspPage.setMessage(String.format("单据%s成功", submit.getName()));
                        // Sets Status_ on the first download's head only; what is displayed comes
                        // from the reload further down.
                        dataOut.head().setValue("Status_", 0);
                    }
                } else {
                    ServiceSign svr2 = PdmServices.SvrAssemblyChange.update_status.callLocal(this,
                            DataRow.of("status_", updateStatus, "tb_no_", tbNo));
                    if (svr2.isFail()) {
                        jspPage.setMessage(
                                String.format("单据%s失败，原因：%s", submit.getName(), svr2.message()));
                    } else {
                        // 返回签核流信息时表示单据已送签，重新载入页面
                        if (svr2.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", "单据送签成功！");
                            return new RedirectPage(this, "FrmAssemblyChange.modify").put("tbNo", tbNo);
                        } else {
                            jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                            dataOut.head().setValue("status_", updateStatus);
                        }
                    }
                }
            }

            // 重新载入单据数据
            svr = PdmServices.SvrAssemblyChange.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            } else {
                dataOut = svr.dataOut();
            }

            search.setRecord(dataOut.head());
            // status is captured once here and used for every later decision in this method,
            // including the script arguments and which buttons and columns are editable.
            int status = dataOut.head().getInt("status_");
            search.current().setValue("Status_", status);
            search.current().setValue("TB_", TBType.UP.name()); // 别
            jspPage.addScriptFile("js/modifyDocument-7.js");

            jspPage.addScriptCode(html -> {
                // Starts the page script with the numeric status and turns on auto-save with the
                // interval, in seconds, returned by TranAutoSave.getSecond.
                html.println("page_main(%s);", status);
                // 启动自动保存功能
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            jspPage.addScriptFunction(html -> {
                // Emits page_main into the page. For any status other than 0 it makes all form
                // inputs read-only, disables selects and checkboxes, and strips the images in the
                // first form. For status 0 it walks the grid's data rows and locks the quantity,
                // ship-with-order and remark inputs of every row whose opera_type_ is 0.
                html.println("function page_main(status) {");
                html.println("    if (status != 0) {");
                // 把界面内所有的输入框设为readonly
                html.println("        $(\"form input\").attr(\"readonly\", true);");
                html.println("        $(\"form select\").attr(\"disabled\", true);");
                html.println("        $(\"[type='checkbox']\").attr(\"disabled\", true);");
                html.println("        $(\"content form:first-of-type span img\").remove();");
                html.println("    } else {");
                html.println("        $.each($(\".dbgrid tr\"), function() {");
                html.println("            if ($(this).find(\"th\").length == 0) {");
                html.println("                var row = new GridRow(this);");
                html.println("                if (row.get(\"opera_type_\") == 0) {");
                html.println("                    row.getCell(\"ass_num_\").find(\"input\").attr(\"readonly\", \"readonly\");");
                html.println("                    row.getCell(\"select_\").find(\"input\").attr(\"disabled\", \"disabled\");");
                html.println("                    row.getCell(\"remark_\").find(\"input\").attr(\"readonly\", \"readonly\");");
                html.println("                }");
                html.println("            }");
                html.println("        });");
                html.println("    }");
                html.println("}");
            });

            // 签名文本框
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                html.println("placeholder='在此输入签核备注' />");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmAssemblyChange.check\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // 初始化机制
            IPage workPage = ObvoroCommon.workFlowAltert(jspPage, buff);
            if (workPage != null)
                return workPage;
            // 只有单据状态为“未生效”是，才允许“保存”、“作废”、“生效”
            if (status == TBStatusEnum.未生效.ordinal()) {
                search.getButtons().remove(bt3);
            } else {
                // 则在底部选择按钮时，把生效、保存及作废按钮隐藏
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);

                // 当单据为已作废时，撤销按钮也需要隐藏
                if (status == TBStatusEnum.已作废.ordinal()) {
                    search.getButtons().remove(bt3);
                }
            }

            // 组装明细部分
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmAssemblyChange.deleteBody");
            acform.addHidden("isAgree", "");
            acform.addHidden("flowRemark", "");
            acform.addHidden("flowIt", "");
            acform.addHidden("flowTBNo", "");
            DataGrid grid = jspPage.createGrid(acform, dataOut);
            // A page size of 10000 keeps every line of the document on one page, which page_main
            // and deleteAlter need in order to address rows directly.
            grid.getPages().setPageSize(10000); // 设置每页最大行数，为了显示所有的数据

            StringField it = new StringField(grid, "序", "it_", 2);
            it.setAlign("center");
            it.setShortName("");
            // A zero-width column that puts the raw opera_type_ value in each row, where the
            // script's GridRow.get("opera_type_") reads it.
            new StringField(grid, "opera_type_", "opera_type_", 0);
            StringField col0 = new StringField(grid, "操作类型", "opera_type", 5);
            col0.setAlign("center");
            // Turns the stored opera_type_ into the name of the matching
            // ECNChangeBEntity.OperaTypeEnum constant.
            col0.createText((record, html) -> {
                html.print(record.getEnum("opera_type_", ECNChangeBEntity.OperaTypeEnum.class).name()); // 操作类型
            });
            StringField col9 = new StringField(grid, "商品编号", "part_code_", 6);
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "part_code_");
            col1.setShortName(""); // 隐藏名称
            DoubleField col3 = new DoubleField(grid, "用量", "ass_num_", 2);
            // Quantity, ship-with-order and remark can be edited only while the document is 未生效.
            // This matches the only state in which the save button survives.
            col3.setReadonly(status != TBStatusEnum.未生效.ordinal()); // 不为未生效的单据不允许修改数量
            BooleanField col10 = new BooleanField(grid, "随单发货", "select_", 3);
            col10.setReadonly(status != TBStatusEnum.未生效.ordinal()); // 不为未生效的单据不允许修改
            StringField col8 = new StringField(grid, "备注", "remark_", 8);
            col8.setReadonly(status != TBStatusEnum.未生效.ordinal()); // 不为未生效的单据不允许修改

            OperaField fdDelete = null;

            // The delete column exists only for 未生效 documents. Rows whose operation is 原始数据 get no
            // URL, so original lines cannot be deleted from the grid.
            if (status == TBStatusEnum.未生效.ordinal()) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete");
                fdDelete.setValue("删除");
                fdDelete.setShortName("");
                fdDelete.createUrl((r, url) -> {
                    // 只有在操作类型不是“原始数据”的记录才允许删除
                    if (r.getEnum("opera_type_", ECNChangeBEntity.OperaTypeEnum.class) != ECNChangeBEntity.OperaTypeEnum.原始数据) {
                        // Builds the script call's arguments. For it_ = 3 and status = 0 the link
                        // becomes
                        // javascript:deleteAlter('FrmAssemblyChange.deleteBody',3,'',()=>page_main(0)),
                        // which re-applies the row locks after the row is removed.
                        String str = String.format("%s,'',()=>page_main(%s)", r.getInt("it_"), status);
                        url.setSite(String.format("javascript:deleteAlter('FrmAssemblyChange.deleteBody',%s)", str));
                    }
                });
            }

            // Phones get a three-line card per record: index, description and delete on the first
            // line, then quantity with ship-with-order, then remark with part code.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, fdDelete);
                grid.addLine().addItem(col3, col10).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
            }

            // 工具栏
            UIFooter footer = jspPage.getFooter();

            // Line-changing actions are offered only for 未生效 documents. Every one except "新增材料"
            // goes to importMeterial with the assembly code, the tbNo and an operaType.
            if (status == TBStatusEnum.未生效.ordinal()) {
                // 数据变更
                UrlRecord url1 = new UrlRecord();
                url1.setSite("FrmAssemblyChange.importMeterial");
                url1.putParam("code", dataOut.head().getString("src_code_"));
                url1.putParam("tbNo", tbNo);
                url1.putParam("operaType", String.valueOf(ECNChangeBEntity.OperaTypeEnum.数据变更.ordinal()));
                // url1 is reused. Each addButton takes the URL string at that moment, so each
                // button keeps its own operaType even though putParam later overwrites the
                // parameter.
                footer.addButton("数据变更", url1.getUrl());

                // 新增材料
                footer.addButton("新增材料", String.format("FrmAssemblyChange.selectProduct?tbNo=%s&operaType=%s",
                        tbNo, ECNChangeBEntity.OperaTypeEnum.新增材料.ordinal()));

                // 删除材料
                url1.putParam("operaType", String.valueOf(ECNChangeBEntity.OperaTypeEnum.删除材料.ordinal()));
                footer.addButton("删除材料", url1.getUrl());

                // 替换材料
                url1.putParam("operaType", String.valueOf(ECNChangeBEntity.OperaTypeEnum.替换材料.ordinal()));
                footer.addButton("替换材料", url1.getUrl());
            }

            // 当单据为“已送签”时候，首菜单多显示一项“查看签核记录”
            if (status == TBStatusEnum.已送签.ordinal()) {
                UISheetUrl section = new UISheetUrl(toolBar);
                jspPage.addCssFile("css/FrmMyWorkFlow.css");

                // 载入jSignature签名脚本
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                // flowIt comes only from the request, for instance from the redirect check sends
                // back on failure. It is passed on so the workflow buttons address that step.
                String flowIt = this.getRequest().getParameter("flowIt");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform, "FrmAssemblyChange.check");

                // Opens showFlowRecord in an iframe dialog, with the number passed as the TBNo
                // parameter that method reads.
                section.addUrl().setName("查看签核记录").setSite(String.format("javascript:showIFrameDialog('销售单变更单签核记录','FrmAssemblyChange.showFlowRecord?TBNo=%s')", tbNo));
            }

            // 消息处理
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * First step of creating a document. It lists assemblies from SvrPartAssembly.search within a
     * date range, and each row links to appendHead with its code_.
     */
    public IPage appendStep1() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmNewSearch.css");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmAssemblyChange", "料品组件变更单");
        header.setPageTitle("选择产品");

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section1 = new UISheetHelp(toolBar);
        section1.addLine("选择已有的料品组件，登记料品组件变更单");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmAssemblyChange.appendStep1")) {
            DataRow dataRow = new DataRow();
            dataRow.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            // The date range defaults to the current month as computed by FastDate. These values
            // are set before readAll, so submitted dates replace them.
            search.dataRow().setValue("start_date_", new FastDate().toMonthBof());
            search.dataRow().setValue("end_date_", new FastDate().toMonthEof().toFastDate());
            search.action("FrmAssemblyChange.appendStep1");
            search.strict(false);
            search.templateId(this.getClass().getSimpleName() + "appendStep1_search");

            // 表单填写项
            SsrFormStyleDefault style = search.defaultStyle();

            // 时间范围设定
            search.addBlock(style.getDateRange("日期", "start_date_", "end_date_").required(true));
            // 自动设置焦点
            search.addBlock(style.getString("查询条件", "search_text_").autofocus(true)).display(0);
            search.addBlock(style.getNumber("载入笔数", "MaxRecord_"));
            search.addBlock(style.getSubmitButton());

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            DataRow headIn = search.dataRow();

            // headIn carries the date range, search text and MaxRecord_ (500 unless changed).
            ServiceSign svr = PdmServices.SvrPartAssembly.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // 准备数据
            DataSet dataOut = svr.dataOut();

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                VuiBlock310101 block3 = new VuiBlock310101(chunk);
                block3.slot0(chunkStyle.getIt());
                block3.slot1(chunkStyle2.getDescSpecField(dataOut, "code_").hideTitle());
                // The phone card's "选择" action links to appendHead with the current record's
                // code_, read through the dataset cursor as the chunk renders.
                block3.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmAssemblyChange.appendHead")
                            .putParam("code", dataOut.getString("code_"));
                    return url.getUrl();
                }).text("选择"));

                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(chunkStyle.getString2("组件编号", "code_"));
                block11.slot1(chunkStyle.getRowString2("组件名称", "name_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                new ItField(grid);
                AbstractField opera = new OperaField(grid).setShortName("");
                opera.createText((record, html) -> {
                    String partCode = record.getString("code_");
                    // The PC grid builds the same appendHead link, but from the record passed to
                    // the lambda rather than from dataOut.
                    html.print("<a href=\"FrmAssemblyChange.appendHead?code=%s\">选择</a>", partCode);
                });

                new StringField(grid, "商品编号", "code_", 5);
                new DescSpecField(grid, "组件名称", "code_").setDescField("name_");
            }
        }
        return jspPage;
    }

    /**
     * Creates a document for the assembly code by calling SvrAssemblyChange.append. On success it
     * redirects to modify with the new tb_no_ from the reply. On failure it stores the message in
     * the list buffer and returns to execute, which shows it.
     */
    public IPage appendHead() {
        String code = this.getRequest().getParameter("code");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAssemblyChange")) {
            ServiceSign svr = PdmServices.SvrAssemblyChange.append.callLocal(this, DataRow.of("src_code_", code));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmAssemblyChange");
            }
            String tbNo = svr.dataOut().head().getString("tb_no_");
            return new RedirectPage(this, "FrmAssemblyChange.modify").put("tbNo", tbNo);
        }
    }

    /**
     * AJAX endpoint behind deleteAlter that returns a ResultMessage as JSON. The document number
     * comes from the modify buffer and the line's it_ from the request. result is set to true only
     * when SvrAssemblyChange.deleteBody succeeds.
     */
    public IPage deleteBody() throws IOException, DataValidateException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);

        // The buffer name getId() + ".modify" must name the same buffer modify writes tbNo into,
        // or the lookup below finds nothing.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            // Stops with a DataValidateException when no tbNo has been buffered, before any
            // service call.
            DataValidateException.stopRun("缓存出错，找不到单号！", "".equals(tbNo));

            String it = this.getRequest().getParameter("it");

            // 执行请求业务
            ServiceSign svr = PdmServices.SvrAssemblyChange.deleteBody.callLocal(this,
                    DataRow.of("it_", it, "tb_no_", tbNo));
            if (svr.isFail()) {
                rm.setMessage(svr.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setMessage("删除成功！");
            }
        }

        return jsonPage;
    }

    /**
     * Product picker used for "新增材料", and after replaceStep1 to choose the replacing material. It
     * searches stock products through TAppPartStock.SelectProduct. The checked Code_ values are
     * then posted in form2 to appendBody together with the tbNo and operaType kept in this page's
     * buffer.
     */
    public IPage selectProduct() {
        // 初始化引用变量
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmAssemblyChange.modify", "变更单内容");
        header.setPageTitle("选择商品"); // 设置网页标题

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("选择组件对应的组件清单，导入到变更单中");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("添加", "javascript:submitForm('form2')");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmAssemblyChange.selectProduct")) {
            // Reading tbNo and operaType through the buffer keeps them available when the search
            // form posts back without those parameters.
            String tbNo = jspPage.getValue(buff, "tbNo");
            String operaType = jspPage.getValue(buff, "operaType");

            // 查询资料栏
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmAssemblyChange.selectProduct");

            // 公共方法
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });

            StringField fdBrand = new StringField(search, "商品品牌", "Brand_");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder("请点击选择商品品牌");

            StringField fdPartClass = new StringField(search, "商品类别", "PartClass_");
            fdPartClass.setPlaceholder("请点击选择大类");
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");

            AbstractField fdSearchText = new StringField(search, "商品查询", "SearchText_");
            fdSearchText.setAutofocus(this.isPhone() ? false : true);
            new StringField(search, "品名搜索", "Desc_");
            new StringField(search, "规格搜索", "Spec_");
            BooleanField fdBomLevel = new BooleanField(search, "制成品不显示", "BomLevel_");
            // Finished products are excluded and 500 rows are loaded by default. Both are set
            // before readAll, so a submitted value overrides them.
            search.current().setValue(fdBomLevel.getField(), true);
            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();
            DataRow headIn = search.current();

            // The class picker yields a path joined by "->". "A->B->C" sets Class1_ to A, Class2_
            // to B and Class3_ to C. An empty field splits into one empty string, so Class1_ is
            // set to "".
            String[] partClass = fdPartClass.getString().split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            // 调用后台服务资料表
            ServiceSign svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // 准备数据
            DataSet dataOut = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("FrmAssemblyChange.appendBody");
            // The hidden fields carry tbNo and operaType to appendBody, which reads them from the
            // request.
            form2.addHidden("tbNo", tbNo);
            form2.addHidden("operaType", operaType);
            DataGrid grid = jspPage.createGrid(form2, dataOut);

            ItField it = new ItField(grid);
            // checkbox另开一列
            AbstractField fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            fdSelect.createText((record, html) -> {
                // The checkbox name checkBoxName is both the target of the footer's check-all and
                // the parameter name appendBody reads.
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>", record.getString("Code_"));
            });
            StringField col1 = new StringField(grid, "品牌", "Brand_", 4);
            AbstractField col2 = new StringField(grid, "商品类别", "Class1_", 6);
            // Joins the non-empty class levels with "-". Class1_ "A", Class2_ "" and Class3_ "C"
            // display as "A-C".
            col2.createText((record, html) -> {
                String partClass1 = record.getString("Class1_");

                if (!"".equals(record.getString("Class2_"))) {
                    partClass1 += "-" + record.getString("Class2_");
                }
                if (!"".equals(record.getString("Class3_"))) {
                    partClass1 += "-" + record.getString("Class3_");
                }

                html.print(partClass1);
            });
            StringField col5 = new StringField(grid, "商品编号", "Code_", 5);
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "Code_");
            col3.setShortName(""); // 隐藏名称
            AbstractField col4 = new StringField(grid, "单位", "Unit_", 3);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, fdSelect, col3);
                grid.addLine().addItem(col1, col4).setTable(true);
                grid.addLine().addItem(col2, col5).setTable(true);
            }

            // 消息处理
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Adds lines picked in selectProduct. For a replacement, the original material, the assembly
     * code and the part code come from what replaceStep1 buffered under selectProduct's key; tbNo
     * and operaType come from the request. Each failure is buffered as a message and sends the
     * user back to selectProduct, while success buffers "添加成功！" for modify and redirects there.
     */
    public IPage appendBody() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmAssemblyChange.selectProduct");
             MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "FrmAssemblyChange.modify")) {
            String tbNo = this.getRequest().getParameter("tbNo");
            String operaType = this.getRequest().getParameter("operaType");
            String meterialCode = buff.getString("MeterialCode");
            String code = buff.getString("code");

            // 获取前端勾选的商品编号
            String[] items = this.getRequest().getParameterValues("checkBoxName");

            // 此处进行判断，如果操作类型是”替换物料“，则需要在选择页面勾选操作
            if (operaType.equals(String.valueOf(ECNChangeBEntity.OperaTypeEnum.替换材料.ordinal()))) {
                if (Utils.isEmpty(meterialCode)) {
                    buff.setValue("msg", "替换材料时，原始材料不允许为空！");
                    return new RedirectPage(this, "FrmAssemblyChange.selectProduct").put("tbNo", tbNo)
                            .put("operaType", operaType);
                }

                // 执行替换逻辑时，不允许一次选择多个商品
                if (items == null || items.length != 1) {
                    buff.setValue("msg", "进行材料替换时，请选择一个替换材料");
                    return new RedirectPage(this, "FrmAssemblyChange.selectProduct").put("tbNo", tbNo)
                            .put("operaType", operaType);
                }
            }
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选商品明细");
                return new RedirectPage(this, "FrmAssemblyChange.selectProduct").put("tbNo", tbNo)
                        .put("operaType", operaType);
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("tb_no_", tbNo);
            dataIn.head().setValue("part_code_", buff.getString("partCode"));
            dataIn.head().setValue("assembly_code_", code);
            dataIn.head().setValue("opera_type_", operaType);
            // Replace rows carry the buffered original in Code_ and the ticked product in
            // ReplaceCode_. Ticking X while replacing M sends one row with Code_ = M and
            // ReplaceCode_ = X. Every other operation sends one row per ticked item with Code_
            // only.
            for (String item : items) {
                dataIn.append();
                if (operaType.equals(String.valueOf(ECNChangeBEntity.OperaTypeEnum.替换材料.ordinal()))) {
                    dataIn.setValue("Code_", meterialCode);
                    dataIn.setValue("ReplaceCode_", item);
                } else {
                    dataIn.setValue("Code_", item);
                }
            }

            // 调用后台服务新增数据业务
            ServiceSign svr = PdmServices.SvrAssemblyChange.appendMeterial.callLocal(this, dataIn);
            if (svr.isFail()) { // 新增失败
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmAssemblyChange.selectProduct").put("tbNo", tbNo)
                        .put("operaType", operaType);
            } else { // 新增成功
                // The message goes into modify's buffer because that is the page that will display
                // it after the redirect.
                buffM.setValue("msg", "添加成功！");
                return new RedirectPage(this, "FrmAssemblyChange.modify").put("tbNo", tbNo);
            }
        }

    }

    /**
     * First step of a replacement, posted from importMeterial's form. It requires exactly one
     * ticked original material, buffers it as MeterialCode along with partCode and code under
     * selectProduct's key, and sends the user to selectProduct to choose the replacing product.
     * Refusals are buffered for importMeterial and return there.
     */
    public IPage replaceStep1() {
        String tbNo = this.getRequest().getParameter("tbNo");
        String operaType = this.getRequest().getParameter("operaType");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmAssemblyChange.selectProduct");
             MemoryBuffer buffI = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "FrmAssemblyChange.importMeterial")) {
            String partCode = this.getRequest().getParameter("partCode");
            String code = this.getRequest().getParameter("code");
            String[] items = this.getRequest().getParameterValues("checkBoxName");

            // 执行替换逻辑时，不允许一次选择多个商品
            if (items == null || items.length != 1) {
                buffI.setValue("msg", "进行材料替换时，请选择一个材料进行替换");
                return new RedirectPage(this, "FrmAssemblyChange.importMeterial").put("tbNo", tbNo)
                        .put("partCode", partCode).put("operaType", operaType);
            }
            buff.setValue("MeterialCode", items[0]);
            buff.setValue("partCode", partCode);
            buff.setValue("code", code);
        }
        return new RedirectPage(this, "FrmAssemblyChange.selectProduct").put("tbNo", tbNo).put("operaType", operaType);
    }

    /**
     * Lists the materials currently in the assembly from SvrAssemblyChange.searchMeterial for the
     * buffered code. It serves the data-change, delete and replace actions from modify's footer.
     * For a replace, the footer posts form2 to replaceStep1; for the other operations it posts to
     * appendMeterial.
     */
    public IPage importMeterial() {
        // 初始化引用变量
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmAssemblyChange.modify", "变更单内容");
        header.setPageTitle("选择组件料品"); // 设置网页标题

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("选择组件对应的料品，导入到变更单中");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmAssemblyChange.importMeterial")) {
            String code = jspPage.getValue(buff, "code");

            String tbNo = jspPage.getValue(buff, "tbNo");
            String operaType = jspPage.getValue(buff, "operaType");

            // Only the replace operation needs a second selection, so its button redirects form2's
            // submit to replaceStep1 instead of the form's own action.
            if (operaType.equals(String.valueOf(ECNChangeBEntity.OperaTypeEnum.替换材料.ordinal()))) {
                // 因为要进行下一步的替换操作
                footer.addButton("下一步", "javascript:submitForm('form2', '', 'FrmAssemblyChange.replaceStep1')");
            } else {
                footer.addButton("添加", "javascript:submitForm('form2')");
            }

            // 查询资料栏
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmAssemblyChange.importMeterial");

            // 公共方法
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });

            AbstractField fdSearchText = new StringField(search, "查询条件", "search_text_");
            fdSearchText.setAutofocus(true);

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();
            DataRow headIn = search.current();

            // code is set after readAll, so the search form cannot change which assembly's
            // materials are listed.
            headIn.setValue("code", code);

            // 调用后台服务资料表
            ServiceSign svr = PdmServices.SvrAssemblyChange.searchMeterial.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // 准备数据
            DataSet dataOut = svr.dataOut();

            // 定义好form对象
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("FrmAssemblyChange.appendMeterial");
            form2.addHidden("tbNo", tbNo);
            form2.addHidden("code", code);
            form2.addHidden("operaType", operaType);
            DataGrid grid = jspPage.createGrid(form2, dataOut);

            ItField it = new ItField(grid);
            // checkbox另开一列
            AbstractField fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            fdSelect.createText((record, html) -> {
                // The checkbox value is the material's part_code_, which becomes the Code_ of each
                // line appendMeterial sends.
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>", record.getString("part_code_"));
            });

            StringField col8 = new StringField(grid, "料号", "part_code_", 6); // 商品编号
            DescSpecField col1 = new DescSpecField(grid, "品名规格", "part_code_");
            col1.setDescField("desc_");
            col1.setSpecField("spec_");

            DoubleField col2 = new DoubleField(grid, "用量", "ass_num_");

            BooleanField col10 = new BooleanField(grid, "随单发货", "select_", 3);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, fdSelect);
                grid.addLine().addItem(col2, col8).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
            }

            // 消息处理
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Adds lines for the materials ticked in importMeterial. The header carries tb_no_,
     * assembly_code_ and opera_type_, with one Code_ row per ticked item, and is sent to the same
     * appendMeterial service appendBody uses. On success it buffers "添加成功！" for modify; failures
     * are buffered for importMeterial and return there.
     */
    public IPage appendMeterial() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmAssemblyChange.importMeterial");
             MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "FrmAssemblyChange.modify")) { // modify用缓存
            String tbNo = this.getRequest().getParameter("tbNo");
            String code = this.getRequest().getParameter("code");
            String operaType = this.getRequest().getParameter("operaType");
            // 获取前端勾选的材料编号
            String[] items = this.getRequest().getParameterValues("checkBoxName");

            // An empty selection never reaches the service; the user is returned to importMeterial
            // with tbNo and code.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先勾选需要变更的材料");
                return new RedirectPage(this, "FrmAssemblyChange.importMeterial").put("tbNo", tbNo).put("code", code);
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("tb_no_", tbNo);
            dataIn.head().setValue("assembly_code_", code);
            dataIn.head().setValue("opera_type_", operaType);
            for (String item : items) {
                dataIn.append();
                dataIn.setValue("Code_", item);
            }

            // 调用后台服务新增数据业务
            ServiceSign svr = PdmServices.SvrAssemblyChange.appendMeterial.callLocal(this, dataIn);
            if (svr.isFail()) { // 新增失败
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmAssemblyChange.importMeterial").put("tbNo", tbNo).put("partCode", code);
            } else { // 新增成功
                buffM.setValue("msg", "添加成功！");
                return new RedirectPage(this, "FrmAssemblyChange.modify").put("tbNo", tbNo);
            }
        }
    }

    /**
     * AJAX save behind saveTran. It takes the grid as JSON in the "data" parameter and rebuilds a
     * save request on top of the stored document. It returns a ResultMessage whose result is true
     * only after SvrAssemblyChange.save succeeds.
     */
    public IPage saveData() {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);

        // 获取表单提交的数据
        String val = this.getRequest().getParameter("data");
        // 将json文本串转化为DataSet
        DataSet dataSet = new DataSet().setJson(val);

        String target = this.getId() + ".modify";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target)) {
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                return jsonPage;
            }

            ServiceSign svr = PdmServices.SvrAssemblyChange.download.callLocal(this,
                    DataRow.of("tb_no_", tbNo));
            if (svr.isFail(msg -> {
                rm.setMessage(msg);
            })) {
                return jsonPage;
            }

            DataSet dataOut = svr.dataOut();
            DataSet dataIn = new DataSet();
            // The stored head is copied first and the submitted head second, so any field present
            // in both is sent with the submitted value.
            dataIn.head().copyValues(dataOut.head());
            dataIn.head().copyValues(dataSet.head());

            // Only these four columns of each submitted row are sent, so fields the page cannot
            // edit, such as the operation type, are not taken from the request.
            String[] defs = new String[]{"it_", "ass_num_", "select_", "remark_"};
            dataSet.first();
            while (dataSet.fetch()) {
                if (dataOut.locate("it_", dataSet.getInt("it_"))) {
                    dataIn.append().copyRecord(dataSet.current(), defs);
                } else {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("it_")));
                    return jsonPage;
                }
            }

            // 调用后台保存单据
            svr = PdmServices.SvrAssemblyChange.save.callLocal(this, dataIn);
            if (!svr.isFail(msg -> {
                rm.setMessage(msg);
            })) {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            }
        }
        return jsonPage;
    }

    /**
     * 提交签核结果
     */
    public IPage check() {
        // Submits a sign-off decision from the hidden fields of modify's detail form. Every
        // refusal buffers a message and redirects back to modify with tbNo and flowIt, so the
        // workflow buttons reappear for the same step. Success sets work_flow_ in modify's buffer,
        // the buffer modify passes to ObvoroCommon.workFlowAltert.
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAssemblyChange.modify")) {
            String remark = jspPage.getValue(buff, "flowRemark");
            String isAgree = jspPage.getValue(buff, "isAgree");
            String tbNo = jspPage.getValue(buff, "flowTBNo");
            String it = jspPage.getValue(buff, "flowIt");

            // isAgree "0" means a rejection, which must carry a remark.
            if ("0".equals(isAgree)) {
                if (remark == null || "".equals(remark)) {
                    buff.setValue("msg", "请输入拒签备注！");
                    return new RedirectPage(this, String.format("FrmAssemblyChange.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
            }

            DataSet dataIn = new DataSet();
            // IsAgree_ is true for any isAgree other than "0". TB_ is the first two characters of
            // the number, so "AB0001" gives "AB".
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);

            // With workflow signatures enabled, reusing a signature requires a number of days, and
            // an isAgree of exactly "1" requires a signature. The four signature values are then
            // copied into the head as submitted.
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                if ("true".equals(isReuse)) {
                    if (Utils.isEmpty(expirationTime)) {
                        buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                        return new RedirectPage(this, String.format("FrmAssemblyChange.modify?tbNo=%s&flowIt=%s", tbNo, it));
                    }
                }
                if ("1".equals(isAgree)) {
                    if (Utils.isEmpty(sign)) {
                        buff.setValue("msg", "签名不允许为空！");
                        return new RedirectPage(this, String.format("FrmAssemblyChange.modify?tbNo=%s&flowIt=%s", tbNo, it));
                    }
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            // The decision is sent to the shared SvrMyWorkFlow.check service with one body row
            // naming the document and step.
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmAssemblyChange.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "FrmAssemblyChange.modify?tbNo=" + tbNo);
        }
    }

    /**
     * 通过单号查询并显示单号对应的签核记录
     */
    public IPage showFlowRecord() {
        // Content for the iframe dialog opened from modify. It hides the page header and reads the
        // sign-off record for TBNo through SvrMyWorkFlow.download. A missing number, a failed call
        // or an empty head each produce a message instead of the record.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        // 关闭导航栏及最上方的header
        jspPage.addScriptCode(html -> {
            html.print("$('header').hide();");
        });
        String tbNo = this.getRequest().getParameter("TBNo");
        if (tbNo != null && !"".equals(tbNo)) {
            // 通过单号查询对应的签核记录
            LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
            svr.dataIn().head().setValue("TBNo_", tbNo);

            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataRow cdsTranH = svr.dataOut().head();
            // A head with no fields means the service found no sign-off record for the number.
            if (cdsTranH.size() == 0) {
                jspPage.setMessage("暂无签核记录");
                return jspPage;
            }
            // 显示签核信息
            UISheetLine section = new UISheetLine(jspPage.getContent());
            section.setCaption("签核信息");

            UIComponent line1 = new UIComponent(section);
            // The document number, subject and remark are passed through escapeHtml because UIText
            // receives them as text placed into the page.
            new UIText(line1).setText(String.format("单据编号：%s", escapeHtml(tbNo)));
            UIComponent line2 = new UIComponent(section);
            new UIText(line2).setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));
            UIComponent line3 = new UIComponent(section);
            new UIText(line3).setText(String.format("备注：%s", escapeHtml(cdsTranH.getString("Remark_"))));
            UIComponent line4 = new UIComponent(section);
            // 显示签核记录
            new UIText(line4).setText("<hr>签核记录：");
            new UIText(line4).setText(cdsTranH.getString("Remark"));

            new UIText(line4).setText("<hr>");
            return jspPage;
        }
        jspPage.setMessage("调用错误，必须传入单据编号！");
        return jspPage;
    }

    /**
     * Replaces the five HTML-significant characters with entities and copies all others unchanged;
     * "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;". The builder is sized to the input length, as
     * the output is at least that long.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '&' -> sb.append("&amp;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Dispatches page function ids through CustomForm's default handler.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
