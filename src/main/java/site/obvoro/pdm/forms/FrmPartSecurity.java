/*
 * Registers product anti-counterfeit codes and lists them. The main entry point builds a search
 * form and, once a search is submitted or a page number is requested, calls the search service and
 * shows the rows: as a card list on phones, or as a grid on PCs, with links to the source
 * documents. Rows that are ticked post their codes to the delete handler. That handler calls the
 * delete service, stores the outcome under "msg" in a per-user memory buffer, and redirects back,
 * where the entry page shows the message once and clears it. Separate methods register one
 * historical code, search movement detail under their own buffer key, and queue Excel exports by
 * replaying a search URL with submit=true.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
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
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock1201;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock2201;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * The form is registered in the Pdm module and requires the base.product.manage permission.
 * Prototype scope gives each request its own instance, so per-request state built in these methods
 * is not shared between users.
 */
@Webform(module = "Pdm", name = "商品防伪码登记", group = MenuGroupEnum.选购菜单)
@Permission("base.product.manage")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-04-07")
public class FrmPartSecurity extends CustomForm {

    /**
     * Builds the search page and, only when a search is requested, the result list. It also shows
     * any message that deleteCode left in the buffer.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("商品防伪码登记");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("商品防伪码登记");

        // The toolbar links lead to the movement detail page and the historical-code entry page.
        // Both are action methods further down this class.
        UISheetUrl section1 = new UISheetUrl(toolbar);
        section1.addUrl()
                .setName("进出明细")
                .setSite("FrmPartSecurity.detail");
        section1.addUrl()
                .setName("新增历史出货防伪码")
                .setSite("FrmPartSecurity.appendHistory");

        // On phones the footer's check-all control targets the checkBoxName checkboxes. These are
        // the same parameter name that deleteCode reads.
        UIFooter footer = jspPage.getFooter();
        if (getClient().isPhone()) {
            footer.setCheckAllTargetId("checkBoxName");
        }

        // The buffer key is the user code plus "FrmPartSecurity", the same key deleteCode opens. A
        // message written there by a delete therefore appears on the next visit here.
        // Try-with-resources closes the buffer before the page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSecurity")) {
            jspPage.addScriptCode(html -> html.println("trCheck();"));
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(getClass().getSimpleName());
            DataRow searchCurrent = new DataRow();
            search.dataRow(searchCurrent);
            search.strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_"));

            // Phones start with the optional search fields hidden. PCs use the select-to-show mode
            // and a separate template id, so the two layouts are configured independently. The
            // second templateId call replaces the first only on PCs.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // The date range is required and fixed in the form, so every service call carries both
            // dates in yyyy-MM-dd form.
            search.addBlock(style.getDateRange("日期", "DateBegin_", "DateEnd_")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")
                    .required(true)).fixed(search);
            // The defaults run from the first day of the current month to today. They are set
            // before readAll, so values sent with the request can replace them.
            search.dataRow().setValue("DateBegin_", new FastDate().toMonthBof());
            search.dataRow().setValue("DateEnd_", new FastDate());

            search.addBlock(style.getString("防伪码", "SecurityCode_")).display(display);
            search.addBlock(style.getString("品名", "Desc_")).display(display);
            search.addBlock(style.getString("规格", "Spec_")).display(display);
            search.addBlock(style.getString("进货单号", "ABNo_")).display(display);
            search.addBlock(style.getString("销售单号", "BCNo_")).display(display);

            // A LinkedHashMap keeps insertion order, so "all statuses" (empty key) is listed
            // first. Codes 0 to 3 follow the same order as the labels given to the status columns
            // below. Those columns map the stored number to a label by position, so both lists
            // must stay in step.
            LinkedHashMap<String, String> statusMap = new LinkedHashMap<>();
            statusMap.put("", "所有状态");
            statusMap.put("0", "未使用");
            statusMap.put("1", "在库");
            statusMap.put("2", "出库");
            statusMap.put("3", "已报废");
            search.addBlock(style.getString("状态查询", "Status_").toMap(statusMap)).display(display);
            // The warehouse field is read-only and can only be filled through the stock dialog.
            search.addBlock(style.getString("仓别", "CWCode_")
                    .placeholder("请点击获取发货仓别").readonly(true).dialog(DialogConfig.showPartStockDialog())).display(display);
            // The outer-box code appears only for this one company number. The same check is
            // repeated in both result layouts, so the search field and the result column appear
            // together.
            if ("212025".equals(getCorpNo())) {
                search.addBlock(style.getString("外箱箱码", "OutBoxCode_")).display(display);
            }

            search.loadConfig(this);
            // Copies the request values into searchCurrent, which is the row later copied into the
            // service input.
            search.readAll(getRequest(), "submit", "search");

            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");

            // The service runs only when submit or pageno is non-empty. A plain first visit, or
            // the redirect from deleteCode, shows only the form. The pageno check makes paging
            // links rerun the search with the same criteria.
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                LocalService svr = new LocalService(this, PdmServices.SvrPartSecurity.search.id());
                DataRow headIn = svr.dataIn().head();
                // Every field of the search row is copied into the service head, including any
                // that the service does not use.
                headIn.copyValues(search.dataRow());

                // On failure the service message is shown and the method returns early. The result
                // list and export link are skipped, and any buffered "msg" stays stored until a
                // later visit reaches the message step.
                if (!svr.exec()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();

                // Both result layouts are placed inside this form, so the ticked checkBoxName
                // values post to deleteCode. The footer button submits the form by its id.
                UIForm acform = new UIForm(jspPage.getContent());
                acform.setId("form2");
                acform.setAction("FrmPartSecurity.deleteCode");
                footer.addButton("删除", String.format("javascript:submitForm('%s')", acform.getId()));

                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(acform);
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();

                    // Each card's checkbox carries the row's SecurityCode_ as its value. The
                    // card's second slot shows the product description and spec without a title.
                    VuiBlock310101 block11 = new VuiBlock310101(chunk);
                    block11.slot0(chunkStyle.getCheckboxIt("checkBoxName", "SecurityCode_"));
                    block11.slot1(chunkCommonStyle.getDescSpecField(dataOut, "PartCode_").hideTitle());

                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkStyle.getRowString2("单位", "Unit_"));
                    block2.slot1(chunkStyle.getRowString2("防伪码", "SecurityCode_"));

                    if ("212025".equals(getCorpNo())) {
                        VuiBlock1101 block3 = new VuiBlock1101(chunk);
                        block3.slot0(chunkStyle.getRowString2("外箱箱码", "OutBoxCode_"));
                    }

                    VuiBlock2101 block4 = new VuiBlock2101(chunk);
                    block4.slot0(chunkStyle.getRowString2("仓别", "CWCode_"));
                    // The stored status number picks a label by position: 0 is 未使用 and 3 is 已报废.
                    block4.slot1(chunkStyle.getRowNumber("状态", "Status_").toList("未使用", "在库", "出库", "已报废"));

                    VuiBlock2201 block5 = new VuiBlock2201(chunk);
                    // These suppliers read dataOut's current row, so they depend on the chunk
                    // positioning dataOut on the row being rendered. An empty number yields an
                    // empty UIUrl. Otherwise the text joins the number and item, for example
                    // number X with item 3 gives "X-3".
                    block5.slot0(chunkCommonStyle.getCustomString("进货", "ABNo_", () -> {
                        String abNo = dataOut.getString("ABNo_");
                        UIUrl url = new UIUrl(null);
                        if (!"".equals(abNo)) {
                            url.setSite("TFrmTranAB.modify");
                            url.putParam("tbNo", abNo);
                            url.setText(String.format("%s-%s", abNo, dataOut.getString("ABIt_")));
                        }
                        return url.toString();
                    }));
                    block5.slot1(chunkCommonStyle.getCustomString("出货", "BCNo_", () -> {
                        String bcNo = dataOut.getString("BCNo_");
                        UIUrl url = new UIUrl(null);
                        if (!"".equals(bcNo)) {
                            // The target page name is built from a two-character slice of the
                            // number rather than fixed. This lets one column link to more than one
                            // TFrmTran page. The same approach is used for the AG column.
                            String tb = Utils.copy(bcNo, 1, 2);
                            url.setSite("TFrmTran%s.modify", tb);
                            url.putParam("tbNo", bcNo);
                            url.setText(String.format("%s-%s", bcNo, dataOut.getString("BCIt_")));
                        }
                        return url.toString();
                    }));

                    VuiBlock2201 block6 = new VuiBlock2201(chunk);
                    block6.slot0(chunkCommonStyle.getCustomString("退回", "BGNo_", () -> {
                        String bgNo = dataOut.getString("BGNo_");
                        UIUrl url = new UIUrl(null);
                        if (!"".equals(bgNo)) {
                            url.setSite("TFrmTranBG.modify");
                            url.putParam("tbNo", bgNo);
                            url.setText(String.format("%s-%s", bgNo, dataOut.getString("BGIt_")));
                        }
                        return url.toString();
                    }));
                    block6.slot1(chunkCommonStyle.getCustomString("退货", "AGNo_", () -> {
                        String agNo = dataOut.getString("AGNo_");
                        UIUrl url = new UIUrl(null);
                        if (!"".equals(agNo)) {
                            String tb = Utils.copy(agNo, 1, 2);
                            url.setSite("TFrmTran%s.modify", tb);
                            url.putParam("tbNo", agNo);
                            url.setText(String.format("%s-%s", agNo, dataOut.getString("AGIt_")));
                        }
                        return url.toString();
                    }));

                    VuiBlock2201 block7 = new VuiBlock2201(chunk);
                    block7.slot0(chunkCommonStyle.getCustomString("调拨", "AHNo_", () -> {
                        String ahNo = dataOut.getString("AHNo_");
                        UIUrl url = new UIUrl(null);
                        if (!"".equals(ahNo)) {
                            url.setSite("TFrmTranAH.modify");
                            url.putParam("tbNo", ahNo);
                            url.setText(String.format("%s-%s", ahNo, dataOut.getString("AHIt_")));
                        }
                        return url.toString();
                    }));
                    block7.slot1(chunkCommonStyle.getCustomString("拆装", "ALNo_", () -> {
                        String alNo = dataOut.getString("ALNo_");
                        UIUrl url = new UIUrl(null);
                        if (!"".equals(alNo)) {
                            url.setSite("TFrmTranAL.modify");
                            url.putParam("tbNo", alNo);
                            url.setText(String.format("%s-%s", alNo, dataOut.getString("ALIt_")));
                        }
                        return url.toString();
                    }));

                    // The single-slot block holds the write-off link alone, because it has no
                    // partner column on the phone layout.
                    VuiBlock1201 block8 = new VuiBlock1201(chunk);
                    block8.slot0(chunkCommonStyle.getCustomString("报损", "BRNo_", () -> {
                        String brNo = dataOut.getString("BRNo_");
                        UIUrl url = new UIUrl(null);
                        if (!"".equals(brNo)) {
                            url.setSite("TFrmTranBR.modify");
                            url.putParam("tbNo", brNo);
                            url.setText(String.format("%s-%s", brNo, dataOut.getString("BRIt_")));
                        }
                        return url.toString();
                    }));
                } else {
                    // The PC grid is created inside the delete form, so its checkboxes submit with
                    // it.
                    DataGrid grid = jspPage.createGrid(acform, dataOut);
                    // Each row's checkbox value is the row's SecurityCode_, which is what
                    // deleteCode receives. allowCheckedAll adds a select-all control to the
                    // header.
                    new BooleanField(grid, "选择", "checkBoxName", 2).allowCheckedAll(true)
                            .setCustomValue(() -> dataOut.getString("SecurityCode_"))
                            .setReadonly(false);
                    new ItField(grid).setWidth(3);
                    DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                    // An empty short name keeps the combined description/spec column from showing
                    // an abbreviated title.
                    col1.setWidth(8).setShortName("");
                    new StringField(grid, "单位", "Unit_", 3);
                    new StringField(grid, "防伪码", "SecurityCode_", 5);
                    if ("212025".equals(getCorpNo())) {
                        new StringField(grid, "外箱箱码", "OutBoxCode_", 6);
                    }
                    new StringField(grid, "仓别", "CWCode_", 5);
                    AbstractField col5 = new StringField(grid, "进货", "ABNo_", 6);
                    // createText replaces the plain value with a link to the document, labelled
                    // "number-item". When there is no number it writes an empty line, so the cell
                    // stays blank. The columns below repeat this pattern with their own fields and
                    // pages.
                    col5.createText((row, html) -> {
                        String abNo = row.getString("ABNo_");
                        if (!"".equals(abNo)) {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmTranAB.modify");
                            url.putParam("tbNo", abNo);
                            html.println("<a href=\"%s\">%s</a>", url.getUrl(), abNo + "-" + row.getString("ABIt_"));
                        } else {
                            html.println("");
                        }
                    });
                    AbstractField col6 = new StringField(grid, "出货", "BCNo_", 6);
                    // As on phones, the outgoing document page is picked from a two-character
                    // slice of BCNo_, not a fixed name.
                    col6.createText((row, html) -> {
                        String bcNo = row.getString("BCNo_");
                        if (!"".equals(bcNo)) {
                            String tb = Utils.copy(bcNo, 1, 2);
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmTran%s.modify", tb);
                            url.putParam("tbNo", bcNo);
                            html.println("<a href=\"%s\">%s</a>", url.getUrl(), bcNo + "-" + row.getString("BCIt_"));
                        } else {
                            html.println("");
                        }
                    });
                    AbstractField col7 = new StringField(grid, "退回", "BGNo_", 6);
                    col7.createText((row, html) -> {
                        String bgNo = row.getString("BGNo_");
                        if (!"".equals(bgNo)) {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmTranBG.modify");
                            url.putParam("tbNo", bgNo);
                            html.println("<a href=\"%s\">%s</a>", url.getUrl(), bgNo + "-" + row.getString("BGIt_"));
                        } else {
                            html.println("");
                        }
                    });
                    AbstractField col8 = new StringField(grid, "退货", "AGNo_", 6);
                    col8.createText((row, html) -> {
                        String agNo = row.getString("AGNo_");
                        if (!"".equals(agNo)) {
                            String tb = Utils.copy(agNo, 1, 2);
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmTran%s.modify", tb);
                            url.putParam("tbNo", agNo);
                            html.println("<a href=\"%s\">%s</a>", url.getUrl(), agNo + "-" + row.getString("AGIt_"));
                        } else {
                            html.println("");
                        }
                    });
                    AbstractField col10 = new StringField(grid, "调拨", "AHNo_", 6);
                    col10.createText((row, html) -> {
                        String ahNo = row.getString("AHNo_");
                        if (!"".equals(ahNo)) {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmTranAH.modify");
                            url.putParam("tbNo", ahNo);
                            html.println("<a href=\"%s\">%s</a>", url.getUrl(), ahNo + "-" + row.getString("AHIt_"));
                        } else {
                            html.println("");
                        }
                    });
                    AbstractField col12 = new StringField(grid, "拆装", "ALNo_", 6);
                    col12.createText((row, html) -> {
                        String alNo = row.getString("ALNo_");
                        if (!"".equals(alNo)) {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmTranAL.modify");
                            url.putParam("tbNo", alNo);
                            html.println("<a href=\"%s\">%s</a>", url.getUrl(), alNo + "-" + row.getString("ALIt_"));
                        } else {
                            html.println("");
                        }
                    });
                    AbstractField col11 = new StringField(grid, "报损", "BRNo_", 6);
                    col11.createText((row, html) -> {
                        String brNo = row.getString("BRNo_");
                        if (!"".equals(brNo)) {
                            UrlRecord url = new UrlRecord();
                            url.setSite("TFrmTranBR.modify");
                            url.putParam("tbNo", brNo);
                            html.println("<a href=\"%s\">%s</a>", url.getUrl(), brNo + "-" + row.getString("BRIt_"));
                        } else {
                            html.println("");
                        }
                    });
                    // RadioField maps status 0 to 3 to these labels by position, in the same order
                    // as the search options.
                    RadioField col9 = new RadioField(grid, "状态", "Status_", 3);
                    col9.add("未使用", "在库", "出库", "已报废");
                }

                // 导出
                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                section2.addUrl()
                        .setName("导出到Excel")
                        .setSite("FrmPartSecurity.exportExcel")
                        .putParam("service", svr.service())
                        .putParam("exportKey", svr.getExportKey());
            }

            // A message stored by deleteCode is shown once and then cleared. Without clearing,
            // every refresh would show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Queues an Excel export. It passes the main page URL with submit=true so the search runs,
     * followed by the form name and this action's name.
     */
    public IPage exportExcel() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmPartSecurity?submit=true",
                "FrmPartSecurity", "FrmPartSecurity.exportExcel");
    }

    /**
     * Shows a form for registering one historical outgoing anti-counterfeit code against a
     * product. It calls the append service only when the request carries a non-empty opera
     * parameter.
     */
    public IPage appendHistory() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // The back link adds submit=true, so returning to the list reruns the search instead of
        // showing an empty form.
        header.addLeftMenu("FrmPartSecurity?submit=true", "商品防伪码登记");
        header.setPageTitle("新增历史出货防伪码");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("在此新增历史出货防伪码");

        // 自动填入请求中带入的商品代码
        String partCode = getRequest().getParameter("PartCode_");

        // 输入表单
        UIFormVertical form1 = jspPage.createForm();
        UIFooter footer = jspPage.getFooter();
        // The save button and the Enter-key handler both call submitForm with 'append'. The
        // service call below runs only when the opera parameter is non-empty.
        footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form1.getId()));

        // 如果用户直接按了回车键，则直接提交追加
        jspPage.addScriptCode(html -> {
            // Pressing Enter (keyCode 13) in any input of this form submits it the same way as the
            // save button, so codes can be scanned or typed in quick succession.
            html.println("$('#%s input').on('keydown', function() {", form1.getId());
            html.println("    if(event.keyCode == 13) {");
            html.println("        submitForm('%s','append');", form1.getId());
            html.println("    }");
            html.println("});");
        });
        // 进入表单：执行追加
        form1.setAction("FrmPartSecurity.appendHistory");
        AbstractField col1 = new StringField(form1, "商品编号", "PartCode_");
        col1.setRequired(true).setPlaceholder("不能为空")
                .setDialog(DialogConfig.showProductDialog()).setShowStar(true);
        col1.setValue(partCode);
        AbstractField col2 = new StringField(form1, "防伪码", "SecurityCode_");
        col2.setRequired(true).setPlaceholder("不能为空").setShowStar(true);

        // Loads request values into the form. It runs before the service result decides whether
        // the fields are cleared.
        form1.readAll();
        String submit = getRequest().getParameter("opera");
        if (!Utils.isEmpty(submit)) {
            String securityCode = getRequest().getParameter("SecurityCode_");
            ServiceSign svr = PdmServices.SvrPartSecurity.appendHistory
                    .callLocal(this, DataRow.of("PartCode_", partCode, "SecurityCode_", securityCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
            } else {
                // After a successful save both fields are emptied for the next entry. On failure
                // they keep their values so the user can correct them.
                form1.current().setValue(col1.getField(), "");
                form1.current().setValue(col2.getField(), "");
                jspPage.setMessage("添加成功！");
            }
        }

        return jspPage;
    }

    /**
     * Deletes the codes ticked on the list page. It reports through the shared buffer and
     * redirects, because this action renders no page of its own.
     */
    public IPage deleteCode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSecurity")) {
            // getParameterValues returns every ticked checkbox value. It returns null when nothing
            // is ticked, so both null and empty are treated as no selection.
            String[] codes = getRequest().getParameterValues("checkBoxName");
            if (codes == null || codes.length == 0) {
                buff.setValue("msg", "请选择要删除的记录");
                // The redirect URL has no submit parameter, so the list page shows only the form
                // and this message, without rerunning the search.
                return new RedirectPage(this, "FrmPartSecurity");
            }

            // Each selected code becomes its own row, so the delete service receives all codes in
            // one call. Duplicate codes would produce duplicate rows.
            DataSet dataIn = new DataSet();
            for (var code : codes) {
                dataIn.append();
                dataIn.setValue("SecurityCode_", code);
            }
            ServiceSign svr = PdmServices.SvrPartSecurity.delete.callLocal(this, dataIn);
            // Stores "删除成功" on success or the service's error text. The list page reads and then
            // clears this value.
            buff.setValue("msg", svr.isOk() ? "删除成功" : svr.message());
        }
        // Both return paths leave the try block, so the buffer is closed after "msg" is written
        // and before the redirect is followed.
        return new RedirectPage(this, "FrmPartSecurity");
    }

    /**
     * Searches the movement history of codes by date range, document type, posting state and
     * status. It uses its own buffer key, so its messages are kept apart from the main list.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartSecurity", "商品防伪码登记");
        header.setPageTitle("进出明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("进出明细");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartSecurity.detail")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmPartSecurity.detail");

            DateField dateFrom = new DateField(search, "起始日期", "DateBegin_");
            dateFrom.setPlaceholder("yyyy-MM-dd");
            dateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            dateFrom.setRequired(true);
            // The default range runs from the first day of the current month to today, set before
            // readAll so submitted dates replace it.
            search.current().setValue(dateFrom.getField(), new FastDate().toMonthBof());
            DateField dateTo = new DateField(search, "截止日期", "DateEnd_");
            dateTo.setPlaceholder("yyyy-MM-dd");
            dateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            dateTo.setRequired(true);
            search.current().setValue(dateTo.getField(), new FastDate());
            new StringField(search, "防伪码", "SecurityCode_");
            new StringField(search, "搜索条件", "SearchText_");
            new StringField(search, "品名", "Desc_");
            new StringField(search, "规格", "Spec_");
            OptionField fdFinal = new OptionField(search, "单据过账", "Final_");
            fdFinal.put("true", "已过账");
            fdFinal.put("false", "未过账");
            // The posting filter starts as true (posted), so unposted documents are hidden unless
            // the user changes it.
            search.current().setValue(fdFinal.getField(), true);

            new StringField(search, "单据编号", "TBNo_");
            // An empty type key means no document-type filter. The other keys are the two-letter
            // document types that the result links and page names also use.
            OptionField fdType = new OptionField(search, "单据类型", "TB_");
            fdType.put("", "所有类型");
            fdType.put("AB", "采购进货");
            fdType.put("BG", "采购退回");
            fdType.put("BC", "销售出货");
            fdType.put("AG", "销售退货");
            fdType.put("BE", "零售出货");
            fdType.put("AI", "零售退货");
            fdType.put("AH", "库别调拨");
            fdType.put("BR", "库存报损");
            fdType.put("AL", "商品拆装");

            OptionField fdStatus = new OptionField(search, "状态查询", "Status_");
            fdStatus.put("", "所有状态");
            fdStatus.put("0", "未使用");
            fdStatus.put("1", "在库");
            fdStatus.put("2", "出库");
            fdStatus.put("3", "已报废");
            StringField fdWHCode = new StringField(search, "仓别", "CWCode_");
            fdWHCode.setPlaceholder("请点击获取发货仓别").setReadonly(true);
            fdWHCode.setDialog(DialogConfig.showPartStockDialog());

            // The query button's field is submit with value search. Clicking it makes the submit
            // check below true.
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");
            // As on the main page, the detail service runs only on submit or paging, so the first
            // visit shows only the search form.
            if ((submit != null && !"".equals(submit)) || (pageNo != null && !"".equals(pageNo))) {
                LocalService svr = new LocalService(this, PdmServices.SvrPartSecurity.detail.id());
                DataRow headIn = svr.dataIn().head();
                headIn.copyValues(search.current());

                if (!svr.exec()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                // The detail grid sits directly in the content area with no form or checkboxes, so
                // rows here cannot be deleted.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                ItField it = new ItField(grid);
                DescSpecField col1 = new DescSpecField(grid, "品名规格", "PartCode_");
                col1.setShortName("");
                StringField col2 = new StringField(grid, "防伪码", "SecurityCode_", 6);
                StringField col3 = new StringField(grid, "仓别", "CWCode_", 4);
                RadioField col4 = new RadioField(grid, "状态", "Status_", 4);
                col4.add("未使用", "在库", "出库", "已报废");
                // This column links to the row's document using TBNo_ together with the It_ item
                // number.
                AbstractField col5 = new TBLinkField(grid, "单据编号", "TBNo_", "It_");
                StringField col6 = new StringField(grid, "单据类型", "TBName_", 4);
                DateField col7 = new DateField(grid, "单据日期", "TBDate_");
                StringField col8 = new StringField(grid, "往来对象", "ObjName_", 4);
                StringField col9 = new StringField(grid, "备注", "Remark_", 8);

                // On phones the columns are regrouped two per line, with the row number and
                // description on the first line. On PCs they stay as ordinary grid columns.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                }

                // 导出
                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                // As on the main page, the export link appears only after a successful query and
                // reuses that call's service id and export key.
                section2.addUrl()
                        .setName("导出到Excel")
                        .setSite("FrmPartSecurity.exportDetailExcel")
                        .putParam("service", svr.service())
                        .putParam("exportKey", svr.getExportKey());
            }
            // Any message stored under this page's own buffer key is shown once and then cleared.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Queues an Excel export of the detail query. It replays the detail URL with submit=true so
     * the search runs again before export.
     */
    public IPage exportDetailExcel() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmPartSecurity.detail?submit=true",
                "FrmPartSecurity.detail", "FrmPartSecurity.exportDetailExcel");
    }

    /**
     * Forwards every funcId to the base class's default dispatch, so this class handles no id
     * itself.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
