/*
 * Web pages for cost estimate documents of type CO. They cover a searchable list, a form that
 * creates the document head, and a detail page where priced material lines are edited and the
 * document's status is changed. Further actions import lines from a first-level BOM, append
 * selected products, build a purchase quote (CD) from the lines, export, print and record workflow
 * sign-off. After the list, most actions work on one document whose number, tbNo, is kept in the
 * per-user MemoryBuffer that the literal actions name FrmTranCO.modify. Actions that redirect back
 * to modify leave their result text under msg in that buffer, and modify shows it once and then
 * clears it. The status in the downloaded head decides which buttons, links and editable columns
 * modify renders.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.admin.options.user.TranAutoSave;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Ordh;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.scm.GetSupProductPrice;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Spring prototype-scoped component, so the container creates a new instance for each lookup
 * instead of sharing one. It carries the same permission code that execute checks before offering
 * the new-document button. Implementing ShoppingForm gives it selectProduct and appendBody, the
 * two methods through which the shared product-selection page is opened and its chosen items are
 * added.
 */
@LastModified(name = "张三", date = "2023-10-30")
@Webform(module = "TMake", name = "成本估价单", group = MenuGroupEnum.日常操作)
@Permission("make.stdcost.material")
@Component
@Scope("prototype")
public class FrmTranCO extends CustomForm implements ShoppingForm {

    /**
     * Injected currency service. createCD calls it for the default currency when the
     * FrmCurrencyRate menu is not ordered. Inside createCD a local Double with the same name is
     * declared later and hides this field from that point on.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the list page. It seeds a search form with defaults and any submitted values, calls
     * SvrTranCO.search, and then renders a card per record on phones or a grid on PC. It then adds
     * toolbar links and shows a one-time message left by another action.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        // Permission check for the cost-estimate right; the button that opens appendHead appears
        // only for users allowed to append.
        var ps = new PassportRecord(this, "make.stdcost.material");

        if (ps.isAppend())
            footer.addButton("新增估价单", "FrmTranCO.appendHead");
        footer.setCheckAllTargetId("check");

        // Per-user buffer under this form's id. exportExcel writes its warning under the same key,
        // and the msg read near the end of this method shows it.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getId());
        try {
            // Defaults used when nothing is submitted; readAll below may replace them with request
            // values. The date range covers the current month, so any day in March gives the first
            // and the last day of March.
            DataRow headIn = new DataRow();

            headIn.setValue("tb_no_", "CO*");
            headIn.setValue("date_from", new Datetime().toMonthBof().getDate());
            headIn.setValue("date_to", new Datetime().toMonthEof().getDate());
            headIn.setValue("status_", "-2");
            headIn.setValue("MaxRecord_", 500);

            var search = new VuiForm(jspPage.getContent());
            // Phones start with the optional filters hidden, while PC lets the user pick which
            // ones to show. The two clients also get different template ids.
            var display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getId() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getId() + "_execute_search_pc");
            }
            // The form keeps its values in the list buffer, reads and writes headIn, and posts
            // back to the list action.
            search.buffer(buff).dataRow(headIn);
            search.action(this.getId());
            var style = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(style.getString("单据编号", "tb_no_"), "MaxRecord_"));
            String pattern = "\\d{4}-\\d{2}-\\d{2}";
            search.addBlock(style.getDateRange("单号起始", "date_from", "date_to")
                    .placeholder("yyyy-MM-dd").patten(pattern)).display(0);
            search.addBlock(
                    style.getCodeName("适用对象", "cus_code_", "showBOMObjDialog"))
                    .display(display);
            search.addBlock(
                    style.getCodeName("估价料品", "Code_", DialogConfig.showProductDialog()));

            // The status selector gains the extra option 2 only when the workflow option for CO
            // documents is enabled. getHeadOutElseThrow throws instead of returning when that
            // option lookup fails, so such a failure aborts the whole page.
            SsrBlock statusMap = search.addBlock(StatusField.get("status_"));
            var workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                    .callLocal(this, DataRow.of("tb", TBType.CO.name())).getHeadOutElseThrow()
                    .getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                statusMap.toMap("2", "签核状态");
            }

            search.addBlock(
                    style.getString("商品类别", "partClass").dialog("showProductClassDialog")
                            .readonly(true)).display(display);
            search.addBlock(
                    style.getString("商品品牌", "Brand_").dialog(DialogConfig.showBrandDialog()))
                    .display(display);

            // The creator filter is offered only to users who have the ShowAllCus option on.
            if (ShowAllCus.isOn(this)) {
                search.addBlock(
                        style.getCodeName("制单人员", "create_user_", DialogConfig.showUserDialog()))
                        .display(display);
            }
            search.addBlock(style.getString("管理编号", "manage_no_"));
            // Configuration is loaded before the non-strict read. readAll then copies the
            // submitted fields, keyed on the submit parameter, into headIn, which is the row sent
            // to the search service.
            search.loadConfig(this);
            search.strict(false);
            search.readAll(getRequest(), "submit");

            // The class picker returns a path joined by "->", and each part becomes one class
            // level. For "A->B", Class1_ is A and Class2_ is B, while Class3_ is left unset. An
            // empty value still splits into one empty part, so Class1_ is set to an empty string.
            String[] partClass = headIn.getString("partClass").split("->");
            if (partClass.length > 0)
                headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                headIn.setValue("Class3_", partClass[2]);

            // On failure the service message is put on the page and the page is returned without
            // any list.
            var svr = PdmServices.SvrTranCO.search.callLocal(this, headIn);
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            var toolbar = jspPage.getToolBar(this);
            var section1 = new UISheetHelp(toolbar);
            section1.addLine("成本估价单");
            jspPage.addScriptFile("js/base/product/bom/FrmTranCO.js");
            jspPage.addCssFile("css/FrmMyWorkFlow.css");
            jspPage.addScriptCode(html -> html.println("trCheck();"));
            var form = new UIForm(jspPage.getContent());
            form.setId("form2");
            // Phones get one card per record built from VuiChunk blocks; other clients get a
            // DataGrid inside form2.
            if (isPhone()) {
                var chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                var blockStyle = chunk.defaultStyle();
                var chunkStyle = new SsrChunkStyleCommon();
                var block3 = new VuiBlock2101(chunk);

                //  第一行
                block3.slot0(blockStyle.getCheckboxIt("check", "tb_no_"));
                // The link lambdas read dataOut when they run, not when they are created. Each
                // card's link therefore uses whichever record is current at render time.
                block3.slot1(chunkStyle.getTBNo(dataOut, "单据编号：",
                        "tb_no_", "status_", () -> {
                            var url = new UrlRecord();
                            url.setSite("FrmTranCO.modify")
                                    .putParam("tbNo", dataOut.getString("tb_no_"));
                            return url.getUrl();
                        }));

                //  第二行
                new VuiBlock1101(chunk)
                        .slot0(chunkStyle.getDescSpecField(dataOut, "part_code_")
                                .descField("desc_").specField("spec_").row());

                //  第三行
                var block11 = new VuiBlock2101(chunk);
                block11.slot0(blockStyle.getRowString2("单据日期", "tb_date_"));
                block11.slot1(blockStyle.getRowNumber("成本金额", "amount_"));

                //  第四行
                var block21 = new VuiBlock2101(chunk);
                // A code starting with C links to CusInfo, and any other code links to SupInfo,
                // both with the code as a parameter. For example, C001 opens CusInfo with code
                // C001. The PC grid below applies the same rule.
                block21.slot0(blockStyle.getRowString2("适用客户", "cus_name_").url(() -> {
                    var url = new UrlRecord();
                    var cusCode = dataOut.getString("cus_code_");
                    if (cusCode.startsWith("C")) {
                        url.setSite("CusInfo");
                    } else {
                        url.setSite("SupInfo");
                    }
                    url.putParam("code", cusCode);
                    return url.getUrl();
                }));
                block21.slot1(blockStyle.getRowString2("制单人员", "create_name_").url(() -> {
                    var url = new UrlRecord();
                    var userCode = dataOut.getString("create_user_");
                    // A record without a creator gets an empty link.
                    if (Utils.isEmpty(userCode))
                        return "";
                    url.setSite("UserInfo");
                    url.putParam("code", userCode);
                    url.setTarget("_blank");
                    return url.getUrl();
                }));

                //  第五行
                new VuiBlock1101(chunk).slot0(blockStyle.getRowString2("管理编号", "manage_no_"));

                //  第六行
                new VuiBlock1101(chunk).slot0(blockStyle.getRowString2("备注", "remark_"));

                //  第七行
                new VuiBlock1101(chunk).slot0(chunkStyle.getVisibleString("签核进度", "check_record"));
            } else {
                DataGrid grid = jspPage.createGrid(form, dataOut);
                // Selection column. Every checkbox shares the id and name check and carries the
                // document number as its value. The footer's check-all targets this id.
                StringField fdSelect = new StringField(grid, "选择", "checkbox", 3);
                fdSelect.setAlign("center").setShortName("").createText((record, html) -> {
                    html.print("<input type='checkbox' id='check' name='check' value='%s'/>",
                            record.getString("tb_no_"));
                });
                new ItField(grid);
                new TBNoField(grid, "单据编号", "tb_no_", "status_")
                        .createUrl((ds, url) -> {
                            url.setSite("FrmTranCO.modify").putParam("tbNo", ds.getString("tb_no_"));
                        });
                new DateField(grid, "单据日期", "tb_date_");
                DescSpecField col3 = new DescSpecField(grid, "品名规格", "part_code_");
                col3.setDescField("desc_");
                col3.setSpecField("spec_");
                new StringField(grid, "适用客户", "cus_name_", 5)
                        .createUrl((ds, url) -> {
                            var cusCode = ds.getString("cus_code_");
                            if (cusCode.startsWith("C")) {
                                url.setSite("CusInfo");
                            } else {
                                url.setSite("SupInfo");
                            }
                            url.putParam("code", cusCode);
                        });

                new DoubleField(grid, "成本金额", "amount_");
                new UserField(grid, "制单人员", "create_user_", "create_name_");
                new StringField(grid, "管理编号", "manage_no_", 6);

                // The grid's extra rows at indexes 1 and 2 sit under each record and show the
                // remark and the sign-off progress. Each of these rows starts with a blank cell.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, "备注", "remark_");

                AbstractGridLine line2 = grid.getLine(2);
                new StringField(line2, "", "blank");
                new StringField(line2, "签核进度", "check_record");

                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // Applies the user's saved column layout stored under FrmTranCO, the owner page
                // that setExecuteCustomGrid edits. The third argument tells it whether the search
                // returned any records.
                gcm.loadFromMongo("FrmTranCO", null, grid.dataSet().size() > 0);
                // Hides a detail row when its field is empty for the current record. A row is
                // recognised by whether the text of its field list contains remark_ or
                // check_record. For example, a record whose remark_ is empty shows no remark row.
                grid.setBeforeOutput((AbstractGridLine line) -> {
                    if (line.getFields().toString().contains("remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("remark_")));
                    } else {
                        if (line.getFields().toString().contains("check_record")) {
                            line.setVisible(!"".equals(line.dataSet().getString("check_record")));
                        }
                    }
                });

                // The blank first cell takes one column, so the detail lines span the rest of the row.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            }

            // Grid customisation is offered only off the phone, which matches the grid being built
            // only there. The BOM-template export runs through the page script with the
            // exportExcel action.
            var section = new UISheetUrl(toolbar);
            if (!this.getClient().isPhone()) {
                section.addUrl().setName("表格自定义").setSite("FrmTranCO.setExecuteCustomGrid");
            }
            section.addUrl(new UrlRecord("javascript:exportExcelCO('FrmTranCO.exportExcel')", "导出为BOM模版"));

            // A message left under this form's key by an action that redirected here. It is shown
            // once and then cleared, so a refresh does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        } finally {
            // Closed in finally, so the buffer is also released on the early return after a failed
            // search.
            buff.close();
        }
        return jspPage;
    }

    /**
     * Head-creation page. Without opera=append it only renders the form. With it, the part code is
     * required, SvrTranCO.saveHead creates the document, and the user is redirected with the new
     * number to modify or to a local page the caller supplied.
     */
    public IPage appendHead() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader heander = jspPage.getHeader();
        heander.setPageTitle("估价单建立");
        var footer = jspPage.getFooter();
        var toolbar = jspPage.getToolBar(this);
        var section0 = new UISheetHelp(toolbar);
        section0.addLine("估价料品不允许为空！");

        DataRow headIn = new DataRow();

        VuiForm search = new VuiForm(jspPage.getContent());
        search.templateId(this.getId() + "_appendHead");
        search.dataRow(headIn);
        search.action(this.getId() + ".appendHead");
        var style = search.defaultStyle();

        search.addBlock(
                style.getCodeName("估价料品", "part_code_", DialogConfig.showProductDialog()));
        search.addBlock(
                style.getCodeName("适用客户", "cus_code_", "showBOMObjDialog"));
        search.addBlock(
                style.getString("管理编号", "manage_no_"));
        search.addBlock(style.getString("备注", "remark_"));
        search.addColumn("估价料品", "适用客户", "管理编号", "备注");
        search.strict(false);
        search.readAll(getRequest(), "submit");

        // The save button passes append to the page script's submitForm. The branch below acts
        // only when the request's opera parameter is append.
        footer.addButton("保存", String.format("javascript:submitForm('form1','append')", search.getId()));

        // opera and redirectPage are read from the raw request, not from the form's data row.
        String opera = getRequest().getParameter("opera");
        if (!Utils.isEmpty(opera) && "append".equals(opera)) {
            String redirectPage = getRequest().getParameter("redirectPage");
            // The part code is checked here before any service call; the help line states the same
            // rule.
            if (!headIn.hasValue("part_code_")) {
                jspPage.setMessage("估价料品不允许为空！");
                return jspPage;
            }
            var svr = PdmServices.SvrTranCO.saveHead.callLocal(this, headIn);
            if (svr.isFail(jspPage::setMessage))
                return jspPage;

            DataSet dataOut = svr.dataOut();
            String tbNo = dataOut.getString("tb_no_");
            // A caller can route the user through redirectPage, but only to a page that
            // isLocalPage accepts; otherwise the new document opens in modify. For example,
            // redirectPage=FrmX.modify leads to FrmX.modify with tbNo set to the new number.
            if (!Utils.isEmpty(redirectPage) && isLocalPage(redirectPage)) {
                return new RedirectPage(this, String.format("%s?tbNo=%s", redirectPage, tbNo));
            }

            return new RedirectPage(this, String.format("FrmTranCO.modify?tbNo=%s", tbNo));
        }
        return jspPage;
    }

    private static boolean isLocalPage(String page) {
        try {
            URI uri = new URI(page);
            return uri.getScheme() == null && uri.getRawAuthority() == null;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Detail page of one document. It downloads the head and the lines, applies any status button
     * submitted from this page, and then renders fields, buttons, grid columns and links by the
     * resulting status. At 0 the lines are editable and every other status renders them read-only.
     * Status 2 adds the sign-off controls, and status 1 with a code starting with S adds the
     * purchase-quote link.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu(this.getId(), this.getName());
        var toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        // Help text only; no amount is computed in this method. As a worked example, price 2,
        // usage 3, base 1, loss rate 0.1 and fixed loss 0.5 give 2*(3/1*1.1+0.5) = 7.6.
        section1.addLine("成本金额=单价*(用量/底数*(1+损耗率)+固定损耗)");
        section1.addLine("总成本=当前成本*料品数量");

        String target = this.getId() + ".modify";
        // Buffer keyed by this form's id plus .modify; deleteBody builds its key the same way.
        // tbNo and msg are shared with the other actions through it.
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target);
        try {
            // The document number comes through getValue with this buffer. deleteBody, saveData
            // and the other follow-up actions read it back from the same buffer.
            String tbNo = jspPage.getValue(buff, "tbNo");
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setCssClass("modify");
            search.setId("search");
            search.setSearchTitle("单据内容");
            // On failure the page shows the service message and nothing else is rendered.
            var svrCO = PdmServices.SvrTranCO.download.callLocal(this, DataRow.of("tbNo", tbNo));
            if (svrCO.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            DataSet dataOut = svrCO.dataOut();

            new StringField(search, "单据编号", "tb_no_").setReadonly(true);
            new StringField(search, "单据状态", "Status_").setHidden(true);
            // Part and customer are read-only once the head exists. The only editable head fields
            // are date, quantity, management number and remark.
            CodeNameField fdPart = new CodeNameField(search, "估价料品", "part_code_").setNameField("descSpec");
            fdPart.setDialog(DialogConfig.showProductDialog()).setReadonly(true);
            CodeNameField fdCus = new CodeNameField(search, "适用客户", "cus_code_").setNameField("cus_name_");
            fdCus.setDialog("showBOMObjDialog").setReadonly(true);
            new DateField(search, "单据日期", "tb_date_").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");
            new DoubleField(search, "当前成本", "amount_").setReadonly(true);
            new DoubleField(search, "料品数量", "num_");
            new DoubleField(search, "总成本", "total_amount_").setReadonly(true);
            new StringField(search, "管理编号", "manage_no_");
            new StringField(search, "备注", "remark_");
            new UserField(search, "更新人员", "update_user_", "update_name_").setReadonly(true);
            new UserField(search, "建档人员", "create_user_", "create_name_").setReadonly(true);

            // Each button carries a status as its value. Save runs saveTran against saveData in
            // the browser, and the other buttons post back here. Revoke sends 2 when the document
            // is at status 2 and 0 otherwise, which decides the service branch below.
            ButtonField bt0 = new ButtonField(search.getButtons(), "保存", "status", "save");
            bt0.setType("button").setOnclick("saveTran('" + this.getId() + ".saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), "生效", "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), "作废", "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3 = null;
            if (dataOut.head().getInt("status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), "撤销", "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // readAll returns the pressed button, or null on a plain load. The button's value is
            // parsed as an integer, for example -1 for void.
            ButtonField submit = search.readAll();
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                // Revoking from status 2 goes through updateFlowHB. On success the local head is
                // set to 0, so the page renders as editable without reloading.
                if (updateStatus == 2) {
                    var svr = PdmServices.SvrTranCO.updateFlowHB
                            .callLocal(this, DataRow.of("tb_no_", tbNo));
                    if (svr.isFail()) {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(), svr.message()));
                    } else {
                        jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                        dataOut.head().setValue("status_", 0);
                    }
                } else {
                    // Every other value goes to updateStatus. A failure only sets the message, and
                    // the page continues with the old status.
                    var svr = PdmServices.SvrTranCO.updateStatus.callLocal(this,
                            DataRow.of(//
                                    "status_", updateStatus, //
                                    "tb_no_", tbNo));
                    if (svr.isFail(msg -> {
                        jspPage.setMessage(String.format("单据%s失败，原因：%s", submit.getName(),
                                msg));
                    })) {
                    } else {
                        // A result carrying work_flow_ means the document went into sign-off. The
                        // message is then parked in the buffer and the browser is redirected so
                        // the page reloads with the new state. Otherwise the local status is
                        // updated in place.
                        if (svr.dataOut().head().hasValue("work_flow_")) {
                            buff.setValue("msg", "单据送签成功！");
                            return new RedirectPage(this, "FrmTranCO.modify").put("tbNo", tbNo);
                        } else {
                            jspPage.setMessage(String.format("单据%s成功！", submit.getName()));
                            dataOut.head().setValue("status_", updateStatus);
                        }
                    }
                }
            }

            // Buttons are pruned by the final status. At 0, save, effect and void stay and revoke
            // is removed. At any other status only revoke stays, and at -1 none stays. For
            // example, status 1 shows only revoke, which sends 0.
            int status = dataOut.head().getInt("status_");
            search.current().setValue("Status_", status);
            if (status == 0) {
                header.setPageTitle("修改");
                search.getButtons().remove(bt3);
            } else {
                header.setPageTitle("详情");
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/base/product/bom/FrmTranCO.js");
            // initTran receives the user's auto-save interval. For a non-zero status the script
            // also locks inputs, selects and checkboxes and removes dialog icons, in step with the
            // read-only server fields.
            jspPage.addScriptCode((html) -> {
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                if (status != 0) {
                    html.println("$('form input').attr('readonly', true);");
                    html.println("$('form select').attr('disabled', true);");
                    html.println("$(\"[type='checkbox']\").attr('disabled', true);");
                    html.println("$('form span img').remove();");
                }
            });
            // Hidden block for the sign-off remark; its confirm button calls submitCheck with the
            // check action.
            jspPage.appendContent((html) -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                html.println("placeholder='在此输入签核备注' />");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmTranCO.check\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            // workFlowAltert may return another page built from the buffer. When it does, that
            // page is returned at once and the rest of this page is skipped; finally still closes
            // the buffer.
            UICustomPage page = ObvoroCommon.workFlowAltert(jspPage, buff);
            if (page != null)
                return page;

            // Head values are copied into the form only now, after any status change above and
            // after Status_ was set.
            search.current().copyValues(dataOut.head());
            // Form that holds the line grid and posts to deleteBody. Its hidden inputs isAgree,
            // flowRemark, flowIt and flowTBNo are the parameters that check reads. At status 2 the
            // form is handed to WorkflowConfig.addWorkflowButton.
            var acForm = new UIForm(jspPage.getContent());
            acForm.setId("deleteBody");
            acForm.setAction(this.getId() + ".deleteBody");
            acForm.addHidden("isAgree", "");
            acForm.addHidden("flowRemark", "");
            acForm.addHidden("flowIt", "");
            acForm.addHidden("flowTBNo", "");

            var grid = new DataGrid(acForm);
            grid.setDataSet(dataOut).setId("grid");
            // The large page size puts up to 10000 lines on a single page.
            grid.getPages().setPageSize(10000);
            var it = new StringField(grid, "序", "it_", 2);
            var col1 = new StringField(grid, "材料编号", "part_code_", 5).setReadonly(true);
            var col2 = new DescSpecField(grid, "品名规格", "part_code_").setReadonly(true);
            var col3 = new StringField(grid, "单位", "unit_", 3).setReadonly(true);
            // The process code column has width 0 and is paired with the process name column.
            // Clicking the name opens selectProcess with the code field's name.
            var col4_2 = new StringField(grid, "制程代码", "proc_code_", 0);
            col4_2.setReadonly(status != 0);
            var col4 = new StringField(grid, "制程", "proc_name_", 4);
            col4.setOnclick(String.format("selectProcess(this,'%s')", col4_2.getField()));
            col4.setReadonly(status != 0);
            // The price and quantity inputs used by the help-text formula call onGridEdit when
            // changed. All of them are read-only unless the status is 0.
            var col5 = new DoubleField(grid, "单价", "price_", 3);
            col5.setReadonly(status != 0);
            col5.getEditor().setOnUpdate("onGridEdit()");
            var col6 = new DoubleField(grid, "用量", "ass_num_", 3);
            col6.setReadonly(status != 0);
            col6.getEditor().setOnUpdate("onGridEdit()");
            var col7 = new DoubleField(grid, "底数", "base_num_", 3);
            col7.setReadonly(status != 0);
            col7.getEditor().setOnUpdate("onGridEdit()");
            var col8 = new DoubleField(grid, "损耗率", "lose_rate_", 3);
            col8.setReadonly(status != 0);
            col8.getEditor().setOnUpdate("onGridEdit()");
            var col9 = new DoubleField(grid, "固定损耗", "fixed_loss_", 3);
            col9.setReadonly(status != 0);
            col9.getEditor().setOnUpdate("onGridEdit()");
            AbstractField col10 = new DoubleField(grid, "成本金额", "amount_");

            AbstractField col11 = new BooleanField(grid, "主材", "main_material_", 2).setReadonly(status != 0);

            var col13 = new StringField(grid, "组件代码", "genre_code_", 5).setReadonly(status != 0);
            var col14 = new StringField(grid, "组件名称", "genre_name_", 15);
            AbstractField col12 = new StringField(grid, "备注", "remark_", 10).setReadonly(status != 0);

            // The delete column exists only at status 0 and calls deleteAlter with deleteBody and
            // the line's it_. At other statuses fdDelete stays null, and the phone layout passes
            // it only in its status-0 branch.
            OperaField fdDelete = null;
            if (status == 0) {

                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue("删除").setShortName("");
                fdDelete.createUrl((row, url) -> {
                    url.setSite(String.format("javascript:deleteAlter('FrmTranCO.deleteBody',%s)", row.getInt("it_")));
                });
            }

            // On phones each line's fields are stacked into several two-column rows; on PC the
            // saved column layout is applied instead.
            if (this.getClient().isPhone()) {
                if (status == 0) {
                    grid.addLine().addItem(it, col1, fdDelete);
                } else {
                    grid.addLine().addItem(it, col1);
                }
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col12, col13).setTable(true);
                grid.addLine().addItem(col14).setTable(true);
            } else {
                // The material code column is passed in the item list to the layout stored under
                // FrmTranCO.modify, the owner key that setModifyProdayDetail edits.
                ArrayList<AbstractField> items = new ArrayList<>();
                items.add(col1);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("FrmTranCO.modify", items, grid.dataSet().size() > 0);
            }

            // Shopping state for CO documents. At status 0 this document and its current line
            // count are registered. At any other status the entry is deleted if one exists.
            // appendBody writes the same entry after it adds lines.
            var shop = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);
            if (status == 0)
                shop.write(TBType.CO, tbNo, dataOut.size());
            else if (shop.read(TBType.CO) != null)
                shop.delete(TBType.CO, tbNo);

            UIFooter footer = jspPage.getFooter();
            UIToolbar toolBar = jspPage.getToolBar();
            UISheetUrl section = new UISheetUrl(toolBar);
            // Adding products and the BOM import are offered only at status 0; showWarn receives
            // the current line count.
            if (status == 0) {
                footer.addButton("增加", "FrmTranCO.selectProduct?tbNo=" + tbNo);
                section.addUrl().setName("从BOM表导入")
                        .setSite("javascript:showWarn('FrmTranCO.importBOM',%s)", dataOut.size());
            }

            // flowIt is taken from the request and passed to the workflow buttons at status 2.
            String flowIt = this.getRequest().getParameter("flowIt");
            if (status == 2) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acForm,
                        "FrmTranCO.check");

                section.addUrl().setName("查看签核记录")
                        .setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
            }
            // The purchase-quote link is offered only at status 1 and only when the head's
            // cus_code_ starts with S; createCD then uses that code as the supplier code.
            if (status == 1 && dataOut.head().getString("cus_code_").startsWith("S")) {
                section.addUrl().setName("生成采购报价单").setSite("FrmTranCO.createCD")
                        .putParam("tbNo", tbNo);
            }

            section.addUrl().setName("表格自定义").setSite("FrmTranCO.setModifyProdayDetail");
            // The export link passes the download call's service id and export key;
            // exportExcelDetail itself names only the FrmTranCO.modify key.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName("导出到excel");
            url.setSite("FrmTranCO.exportExcelDetail");
            url.putParam("service", svrCO.id());
            url.putParam("exportKey", svrCO.getExportKey());
            UISheetUrl section3 = new UISheetUrl(toolBar);
            section3.setCaption("打印报表");
            // The print link carries the values that sendPrint copies into the FrmSendPrint
            // buffer: service, key, tbNo, status, export class and print class.
            section3.addUrl().setSite("FrmTranCO.sendPrint").setName("打印单据")
                    .putParam("service", svrCO.id())
                    .putParam("key", svrCO.getExportKey())
                    .putParam("tbNo", tbNo)
                    .putParam("status", String.valueOf(status))
                    .putParam("class", "TExportTranCO")
                    .putParam("printClassName", "TRptTranCO");

            // A message left by an action that redirected here; it is shown once and then cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        } finally {
            buff.close();
        }
        return jspPage;
    }

    @Override
    public IPage selectProduct() throws TBNotSupportException {
        var gather = SelectPageFactory.get(this, "TFrmBOM.selectProduct");
        gather.setOwnerPage("FrmTranCO.modify");     // 设置上一页
        gather.getMenuPath().put("TMake", "生产管理");
        gather.getMenuPath().put("FrmTranCO", "成本估价单");
        gather.getMenuPath().put(gather.getOwnerPage(), "修改");
        gather.setShowBackButton(true);
        gather.setTb(TBType.CO.name());
        gather.setAction("FrmTranCO.selectProduct");

        // Reads cusCode and cwCode directly from the Redis record under modify's buffer key. The
        // key is built with MemoryBuffer.buildKey from the same type, user and page.
        var buff = new RedisRecord(
                MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));

        return gather.exec("CusCode_", buff.getString("cusCode"), "CWCode_", buff.getString("cwCode"));
    }

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCO.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            var svr1 = PdmServices.SvrTranCO.download.callLocal(this, DataRow.of("tbNo", tbNo));
            // A failed download ends the call with the service message on the handle, and nothing
            // is saved.
            if (svr1.isFail(sh::addMessage))
                return;

            DataSet dataOut = svr1.dataOut();
            // dataIn starts from the downloaded document's records, so saveBody receives the
            // existing lines together with the new ones.
            DataSet dataIn = new DataSet();
            dataIn.appendDataSet(dataOut, true);

            StringBuilder msg = new StringBuilder();
            for (ShopRecord item : items) {
                // An item code may carry extra segments after a backtick, and only the first one
                // is used; for example, P001`X gives P001.
                String[] part = item.getPartCode().split("`");
                if (part.length < 0)
                    continue;

                dataIn.append();
                dataIn.setValue("part_code_", part[0]);
                // The line number is the record position after append, so new lines continue on
                // from the copied ones.
                dataIn.setValue("It_", dataIn.recNo());
                // These defaults give a quantity factor of 1 under the cost formula: 1/1*(1+0)+0.
                dataIn.setValue("ass_num_", 1.0);
                dataIn.setValue("base_num_", 1);
                dataIn.setValue("lose_rate_", 0.0);
                dataIn.setValue("fixed_loss_", 0.0);
                dataIn.setValue("main_material_", false);
                dataIn.setValue("final_", false);
            }

            var svr2 = PdmServices.SvrTranCO.saveBody.callLocal(this, dataIn);
            if (svr2.isFail(sh::addMessage))
                return;

            sh.addMessage("添加成功!" + msg);
            sh.setResult(true);
            sh.setNum(dataIn.size());
            // The count written is the full line count of the saved set, not only the items added
            // here.
            var shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.CO, tbNo, dataIn.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * Builds lines from the first-level BOM of the document's part for its customer and prices
     * each component through getOriUP. It sends the document head plus only those BOM lines to
     * saveBody, numbered by their position. Every outcome ends in a redirect to modify with a
     * message in its buffer.
     */
    public IPage importBOM() throws DataException, PartNotFindException, WorkingException, SupNotFindException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCO.modify")) {

            String tbNo = jspPage.getValue(buff, "tbNo");
            var svr1 = PdmServices.SvrTranCO.download.callLocal(this, DataRow.of("tbNo", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "FrmTranCO.modify").put("tbNo", tbNo);
            }
            DataSet dataOut = svr1.dataOut();
            String cusCode = dataOut.head().getString("cus_code_");

            DataSet dataIn = new DataSet();
            // The head is copied so that saveBody receives the document's own head values with the
            // new lines.
            dataIn.head().copyValues(dataOut.head());

            // When there are no BOM rows, nothing is saved and the user is sent back with a
            // message.
            DataSet cdsTmp = Ordh.getBOML1(this, cusCode, dataOut.head().getString("part_code_"));
            if (cdsTmp.eof()) {
                buff.setValue("msg", "该料品没有BOM表");
                return new RedirectPage(this, "FrmTranCO.modify").put("tbNo", tbNo);
            }
            // Batch lookups for part and supplier entities, reused for every component in the
            // loop.
            var partList = EntityQuery.findBatch(this, PartinfoEntity.class);
            var supList = EntityQuery.findBatch(this, SupInfoEntity.class);
            while (cdsTmp.fetch()) {
                String partCode = cdsTmp.getString("PartCode_");
                dataIn.append();
                dataIn.setValue("part_code_", partCode);
                //获取数量
                double num = cdsTmp.getDouble("AssNum_") / cdsTmp.getDouble("BaseNum_")
                        * (1 + cdsTmp.getDouble("LoseRate_")) + cdsTmp.getDouble("FixedLoss_");
                // num, computed just above, is the component quantity by the same formula as the
                // help text. For example, AssNum_ 2, BaseNum_ 4, LoseRate_ 0.05 and FixedLoss_ 0.1
                // give 2/4*1.05+0.1 = 0.625. This is double arithmetic, so a BaseNum_ of 0 yields
                // Infinity or NaN instead of an exception. A component missing from part info
                // aborts the whole import with DataQueryException.
                PartinfoEntity partInfo = partList.get(partCode).orElseThrow(//
                        () -> new DataQueryException("找不到商品编号：%s", partCode)//
                );
                // num is used only for the price lookup; the line stores the raw usage, base, loss
                // rate and fixed loss from the BOM.
                dataIn.setValue("price_", getOriUP(partInfo, num, supList));
                dataIn.setValue("It_", dataIn.recNo());
                dataIn.setValue("proc_code_", cdsTmp.getString("ProcCode_"));
                dataIn.setValue("ass_num_", cdsTmp.getDouble("AssNum_"));
                dataIn.setValue("base_num_", cdsTmp.getDouble("BaseNum_"));
                dataIn.setValue("lose_rate_", cdsTmp.getDouble("LoseRate_"));
                dataIn.setValue("fixed_loss_", cdsTmp.getDouble("FixedLoss_"));
                dataIn.setValue("main_material_", cdsTmp.getBoolean("MainMaterial_"));
                dataIn.setValue("genre_code_", cdsTmp.getString("Genre_"));
                dataIn.setValue("unit_", cdsTmp.getString("Unit_"));
                dataIn.setValue("final_", false);
            }

            var svr2 = PdmServices.SvrTranCO.saveBody.callLocal(this, dataIn);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "FrmTranCO.modify").put("tbNo", tbNo);
            }

            buff.setValue("msg", "导入成功");
            return new RedirectPage(this, "FrmTranCO.modify").put("tbNo", tbNo);

        }
    }

    /**
     * Picks a unit price in three steps. First it tries the supplier's price for this part and
     * quantity. That step applies when the part has a supplier code and the supplier is found in
     * the batch. Next comes the latest purchase price from the last six months, and finally the
     * part's InUP_. A supplier price of 0 or less falls through to the next step.
     */
    private double getOriUP(PartinfoEntity partInfo, double num, BatchCache<SupInfoEntity> supList)
            throws WorkingException, SupNotFindException, PartNotFindException, DataValidateException {
        String supCode = partInfo.getSupCode_();
        String partCode = partInfo.getCode_();
        if (!Utils.isEmpty(supCode)) {
            var optional = supList.get(supCode);
            if (optional.isPresent()) {
                var supInfo = optional.get();
                var price = new GetSupProductPrice(this, supCode);
                price.prepare(partCode);
                String currency = supInfo.getCurrency_();
                // The quantity and the supplier's currency both go into the supplier price lookup.
                double oriUP = price.of(partCode).orGetCDPrice(currency, num).get();
                if (oriUP > 0.0) {
                    return oriUP;
                }
            }
        }
        // 取近半年最后一次进货价
        Datetime time = new Datetime();
        // Latest purchase price. The query joins purchase head and body for this company and part
        // and keeps heads with Status_ 1 dated within the last six months. It orders by AppDate_,
        // newest first, and reads a single row.
        MysqlQuery query = new MysqlQuery(this);
        query.add("select b.OriUP_ from %s h", "PurH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurB");
        query.addWhere().eq("h.CorpNo_", getCorpNo()).//
                between("h.TBDate_", time.inc(Datetime.DateType.Month, -6), time)
                .eq("b.PartCode_", partCode)//
                .eq("h.Status_", 1)//
                .build();
        query.add("order by h.AppDate_ desc");
        query.setMaximum(1);
        query.open();
        if (!query.eof()) {
            return query.getDouble("OriUP_");
        }
        // With no purchase in that window, the part's stored InUP_ is returned.
        return partInfo.getInUP_();
    }

    /**
     * JSON endpoint for deleteAlter. It deletes line it_ of the document held in the modify buffer
     * and answers with a result, a message and reload on success.
     */
    public IPage deleteBody() throws DataValidateException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                this.getId() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            // stopRun throws DataValidateException when the buffer has no document number, before
            // any service call.
            DataValidateException.stopRun("缓存出错，找不到单号！", "".equals(tbNo));
            String it = this.getRequest().getParameter("it");
            var svr1 = PdmServices.SvrTranCO.deleteBody
                    .callLocal(this, DataRow.of("it_", it, "tb_no_", tbNo));
            if (svr1.isFail()) {
                // On failure the message is taken from the service's dataOut.
                rm.setMessage(svr1.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setData("reload");
                rm.setMessage("删除成功！");
            }
        }
        return jsonPage;
    }

    /**
     * JSON endpoint behind saveTran. It merges the posted head and line values into a fresh
     * download of the document and sends the whole set to SvrTranCO.modify.
     */
    public IPage saveData() {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);
        String val = getRequest().getParameter("data");
        // data is the JSON dataset posted by the client; its head and its lines, matched by it_,
        // are applied below.
        DataSet dataSet = new DataSet().setJson(val);
        String target = this.getId() + ".modify";
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target);
        try {
            // An empty number is reported in the JSON answer here, not thrown as in deleteBody.
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage("单号不能为空");
                return jsonPage;
            }
            var svr1 = PdmServices.SvrTranCO.download.callLocal(this, DataRow.of("tbNo", tbNo));
            if (svr1.isFail(rm::setMessage))
                return jsonPage;

            DataSet dataOut = svr1.dataOut();
            // Posted head values overwrite the downloaded head, for example a num_ or remark_
            // typed in the head form.
            dataOut.head().copyValues(dataSet.head());
            String[] defs = new String[]{"it_", "price_", "proc_code_", "ass_num_",
                    "base_num_", "lose_rate_", "fixed_loss_", "main_material_", "remark_",
                    "genre_code_"};
            dataSet.first();
            while (dataSet.fetch()) {
                // Every posted line must match an existing it_. One unknown number stops the save
                // before the service call, so nothing is written.
                if (!dataOut.locate("it_", dataSet.getInt("it_"))) {
                    rm.setMessage(String.format("找不到序号为 %s 的记录", dataSet.getInt("it_")));
                    return jsonPage;
                }
                dataOut.copyRecord(dataSet.current(), defs);
            }
            var svr = PdmServices.SvrTranCO.modify.callLocal(this, dataOut);
            if (svr.isFail(rm::setMessage))
                return jsonPage;
            rm.setResult(true);
            rm.setData("reload");
            rm.setMessage("保存成功！");
        } finally {
            buff.close();
        }
        return jsonPage;
    }

    /**
     * Exports the documents ticked on the list page. With nothing ticked it leaves a message in
     * the list buffer and returns to the list with submit=true.
     */
    public IPage exportExcel() throws WorkingException {
        String[] items = getRequest().getParameterValues("checkboxes[]");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), this.getId())) {

            if (items == null || items.length < 1) {
                buff.setValue("msg", "请先勾选记录！");
                return new RedirectPage(this, "FrmTranCO?submit=true");
            }
        }
        // All selected numbers go in as a single array value in the head of the queued export.
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("tb_no_", items);
        var export = new ExportExcelQueue(this, PdmServices.SvrTranCO.exportExcel);
        return export.setDataIn(dataIn).export("FrmTranCO", "FrmTranCO.exportExcel");
    }

    /**
     * Queued export for the detail page, keyed by FrmTranCO.modify.
     */
    public IPage exportExcelDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmTranCO.modify", "FrmTranCO.modify");
    }

    /**
     * Column customisation for the list grid; its owner, FrmTranCO, is the key execute loads its
     * layout from.
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", "生产管理");
        page.addMenuPath("FrmTranCO", "成本估价单");
        page.setOwnerPage("FrmTranCO");
        page.setAction("FrmTranCO.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * Handles the sign-off submit from modify's workflow form. It validates the remark, document
     * number and signature inputs, sends one row to SvrMyWorkFlow.check and redirects to modify.
     * Step errors go to modify's buffer with flowIt kept in the URL. A missing document number
     * goes to the list page's buffer instead.
     */
    public IPage check() {
        // 参数获取
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranCO.modify");
                MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm,
                        this.getUserCode(), "FrmTranCO")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");
            // A refusal, where isAgree is 0, needs a remark; an agreement does not.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("FrmTranCO.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            if (Utils.isEmpty(tbNo)) {
                buffS.setValue("msg", "单据编号为空，无法执行此操作，请重新点击单号进入");
                return new RedirectPage(this, "FrmTranCO");
            }

            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo).setValue("It_", it);
            // Any isAgree other than 0, including a missing one, counts as agreement. TB_ is the
            // first two characters of the number, so COxxxx gives CO and the number must be at
            // least two characters long.
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark).setValue("TB_", tbNo.substring(0, 2));
            // With signing enabled, reusing a signature needs a number of days and an agreement
            // needs a signature. The four values travel in the head.
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, String.format("FrmTranCO.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, String.format("FrmTranCO.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            // The service receives the step as the one line (TBNo_, It_) and the decision in the
            // head.
            var svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmTranCO.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // work_flow_ is set in modify's buffer, and the redirect drops flowIt.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "FrmTranCO.modify?tbNo=" + tbNo);
        }

    }

    /**
     * Popup listing a document's sign-off record. TBNo is required, SvrMyWorkFlow.download
     * supplies the head, and an empty head shows a message that there are no records. A script
     * hides the page header.
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode(html -> {
            html.print("$('header').hide();");
        });
        String tbNo = this.getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage("调用错误，必须传入单据编号！");
            return jspPage;
        }
        LocalService svr = new LocalService(this, "SvrMyWorkFlow.download");
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        var cdsTranH = svr.dataOut().head();
        if (cdsTranH.size() == 0) {
            jspPage.setMessage("暂无签核记录");
            return jspPage;
        }

        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption("签核信息");

        var line1 = new UIComponent(section);
        new UIText(line1).setText(String.format("单据编号：%s", tbNo));

        var line2 = new UIComponent(section);
        // Subject_ and Remark_ are HTML-escaped before they are shown.
        new UIText(line2).setText(String.format("%s", HtmlWriter.escape(cdsTranH.getString("Subject_"))));

        var line3 = new UIComponent(section);
        new UIText(line3).setText(String.format("备注：%s", HtmlWriter.escape(cdsTranH.getString("Remark_"))));

        var line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>签核记录：");
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");
        return jspPage;
    }

    /**
     * Generates one purchase quote (CD) for the supplier coded in the estimate's cus_code_, adding
     * every line not yet linked to a quote. It then marks those lines with the new quote number
     * through batchUpdateObj. A failure leaves a message in modify's buffer and redirects back.
     * The buffer and the record object are closed by try-with-resources.
     */
    public IPage createCD() throws SupNotFindException, DataValidateException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmTranCO.modify");
                TFrmPartSupplyRecord obj = new TFrmPartSupplyRecord(this)) {

            String tbNo = jspPage.getValue(buff, "tbNo");

            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", "找不到单据编号");
                return new RedirectPage(this, "FrmTranCO.modify");
            }
            var svr = PdmServices.SvrTranCO.download.callLocal(this, DataRow.of("tbNo", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranCO.modify").put("tbNo", tbNo);
            }
            DataSet dataOut = svr.dataOut();

            DataRow headOut = dataOut.head();

            // The estimate's cus_code_ is used as the supplier code; modify offers this action
            // only when that code starts with S.
            String supCode = headOut.getString("cus_code_");

            DataSet dataIn = obj.dataSet;
            DataRow headIn = dataIn.head();
            headIn.setValue("TB_", TBType.CD.name());
            headIn.setValue("Status_", 0);
            headIn.setValue("SupCode_", supCode);
            headIn.setValue("Final_", false);
            headIn.setValue("TBDate_", new FastDate());
            // The supplier must exist, otherwise SupNotFindException leaves the method. Its tax
            // type and rate fill the head and decide TaxUP_ below.
            SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode).orElseThrow(//
                    () -> new SupNotFindException(supCode)//
            );
            Integer taxType = supInfo.getTaxType_();
            Double taxRate = supInfo.getTaxRate_();
            headIn.setValue("TaxType_", taxType);
            headIn.setValue("TaxRate_", taxRate);

            // 取币种
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                // The currency is the supplier's own when the FrmCurrencyRate menu is ordered, and
                // otherwise the default from the injected service. The rate that follows is the
                // currency head's newest rate, or 1.0 when no head is found.
                headIn.setValue("CurrencyCode_", supInfo.getCurrency_());
            } else {
                headIn.setValue("CurrencyCode_", currencyRate.getDefaultCurrency(this));
            }

            // 取货币汇率
            Double currencyRate = EntityQuery
                    .findOne(this, CurrencyHeadEntity.class, headIn.getString("CurrencyCode_"))//
                    .map(e -> e.getNewRate_())//
                    .orElse(1.0);
            headIn.setValue("CurrencyRate_", currencyRate);

            DataSet dataSet = new DataSet();

            // A rerun adds only lines created since the last quote, because lines already linked
            // are skipped.
            while (dataOut.fetch()) {
                if (dataOut.current().hasValue("obj_no_")) { // 过滤掉已经生成采购报价单的记录
                    continue;
                }
                String partCode = dataOut.getString("part_code_");
                Double oriUP = dataOut.getDouble("price_");
                // 获取商品明细
                svr = TradeServices.TAppTranDA.SelectProduct.callLocal(this,
                        DataRow.of("SupCode_", supCode, "PartCode_", partCode));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "FrmTranCO.modify").put("tbNo", tbNo);
                }
                DataSet data = svr.dataOut();

                String desc = data.getString("Desc_");
                String spec = data.getString("Spec_");

                // A part that appears twice stops the whole run before anything is saved, because
                // the quote is appended only after the loop.
                if (dataIn.locate("PartCode_", partCode)) {
                    buff.setValue("msg", String.format("品名规格【%s,%s】的物料已在清单中", desc, spec));
                    return new RedirectPage(this, "FrmTranCO.modify").put("tbNo", tbNo);
                }

                dataIn.append();
                dataIn.setValue("PartCode_", partCode);
                dataIn.setValue("Desc_", desc);
                dataIn.setValue("Spec_", spec);
                dataIn.setValue("Unit_", data.getString("Unit_"));
                dataIn.setValue("It_", dataIn.recNo());
                dataIn.setValue("BoxNum_", data.getDouble("Rate1_"));
                dataIn.setValue("OriUP_", dataOut.getDouble("price_"));
                // Worked example: price_ 10, currency rate 2 and Rate1_ 12 give ExUP_ 5, BoxOriUP_
                // 10 and BoxExUP_ 60. With a non-zero tax type and rate 0.13, TaxUP_ is 11.3; with
                // tax type 0 it stays 10. Computed values are formatted to at most four decimals.
                dataIn.setValue("ExUP_", Utils.formatFloat("0.####", oriUP / currencyRate));
                dataIn.setValue("BoxUnit_", data.getString("Unit1_"));
                dataIn.setValue("BoxOriUP_", oriUP);
                dataIn.setValue("BoxExUP_",
                        Utils.formatFloat("0.####", oriUP / currencyRate * data.getDouble("Rate1_")));
                if (taxType.intValue() == 0) {
                    dataIn.setValue("TaxUP_", oriUP);
                } else {
                    // 如果含税
                    dataIn.setValue("TaxUP_", Utils.formatFloat("0.####", oriUP * (1 + taxRate)));
                }
                dataIn.setValue("Final_", false);

                // Link record for the estimate line, naming the quote line (obj_it_) it produced;
                // obj_no_ is filled in after the quote gets its number.
                dataSet.append();
                dataSet.setValue("tb_no_", dataOut.getString("tb_no_"));
                dataSet.setValue("it_", dataOut.getInt("it_"));
                dataSet.setValue("obj_tb_", TBType.CD.name());
                dataSet.setValue("obj_it_", dataIn.getInt("It_"));
            }

            // When there is nothing new to add, no quote is created.
            if (dataSet.size() == 0) {
                buff.setValue("msg", "该成本估价单已全部生成采购报价单");
                return new RedirectPage(this, "FrmTranCO.modify").put("tbNo", tbNo);
            }

            // obj.append() creates the quote from dataIn; a false result leaves its message and
            // redirects.
            if (!obj.append()) {
                buff.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "FrmTranCO.modify").put("tbNo", tbNo);
            }

            String cdNo = obj.dataSet.head().getString("TBNo_");

            dataSet.forEach(item -> item.setValue("obj_no_", cdNo));

            // Marks the estimate lines with the quote number; a failure here throws instead of
            // redirecting.
            PdmServices.SvrTranCO.batchUpdateObj.callLocal(this, dataSet).isOkElseThrow();
            buff.setValue("msg", String.format("已生成采购报价单<a href='TFrmPartSupply.modify?tbNo=%s'>%s</a>", cdNo, cdNo));
            return new RedirectPage(this, "FrmTranCO.modify").put("tbNo", tbNo);
        }

    }

    /**
     * Column customisation for modify's line grid, under the same owner key that modify loads.
     */
    public IPage setModifyProdayDetail() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmTranCO.modify", "修改成本估价单");
        page.setOwnerPage("FrmTranCO.modify");
        page.setAction("FrmTranCO.setModifyProdayDetail");
        page.call();
        return page;
    }

    /**
     * Hands printing over to FrmSendPrint. It stores the print command, document, print class,
     * table and return URL in that form's buffer, packs the request parameters into a JSON string
     * and redirects there. A missing printClassName sends the user back to modify with a message
     * instead.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
                MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                        "FrmTranCO.modify")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("FrmTranCO.modify?tbNo=%s", tbNo);
            String printClassName = getRequest().getParameter("printClassName");
            if (Utils.isEmpty(printClassName)) {
                buff1.setValue("msg", "打印类别为空，请重新点击对应的打印链接进行打印");
                return new RedirectPage(this, url);
            }
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", printClassName);
            buff.setValue("tb", TBType.CO.name());
            buff.setValue("tableName", "p_cost_estimate_h");
            buff.setValue("lastUrl", url);
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name itself becomes a key with an empty value in the params JSON.
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbNo", tbNo);
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Dispatch falls through to the base form's default handler.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
