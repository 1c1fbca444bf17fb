/*
 * Manages batches of blank QR codes. The main page lists batches found by the SvrBlankQRcode
 * search service. appendBody creates a batch and redirects back to that page. detail lists the
 * individual codes of one lot, with links to the documents that moved each code, and exportExcel
 * queues that same detail query for Excel export. Methods pass one-shot status text to the page
 * that renders next by writing a "msg" value into a per-user MemoryBuffer; the page reads it,
 * shows it and clears it.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.BlankQRcodeSite;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registers the form under the Pdm module in the optional-purchase menu group and requires the
 * base.product.manage permission. Prototype scope makes Spring create a new instance each time the
 * bean is obtained.
 */
@Webform(module = "Pdm", name = "料品空白二维码管理", group = MenuGroupEnum.选购菜单)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmBlankQRcode extends CustomForm {

    @SuppressWarnings("resource")
    @Override
    public IPage execute() {
        // The main page is built in steps: help text, the hidden add dialog, then a search block
        // and a result grid inside the buffer scope below.
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine("料品空白二维码管理");

        // 引入js文件
        jspPage.addScriptFile("js/pdm/FrmBlankQRcode.js");

        // 新增输入框
        jspPage.appendContent(html -> {
            // The dialog starts hidden and is opened by the client-side appendBody() wired to the
            // footer button. Its inputs are named total_num_ and remark_, but the server-side
            // appendBody reads the parameters totalNum and remark, so whatever submits the dialog
            // must send those names.
            html.print("<div id='appendBody' style='display: none;'>");
            html.print("<div>");
            html.print("数量：<input type='number' id='total_num_' name='total_num_'/>");
            html.print("</div>");
            html.print("<div>");
            html.print("备注：<input type='text' id='remark_' name='remark_'/>");
            html.print("</div>");
            html.print("<div " + "style='margin: 0.5em;'>");
            html.print("<button onclick='submitBody()'>确认</button>");
            html.print("</div>");
            html.print("</div>");
        });
        footer.addButton("增加", "javascript:appendBody();");

        // The buffer key is the user code plus the class simple name, the same key appendBody
        // writes its result message to. try-with-resources closes the buffer when rendering ends.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmBlankQRcode.class.getSimpleName())) {
            DataRow dataRow = new DataRow();
            // Default search inputs: a row limit of 500 and the configured QR site. readAll below
            // may overwrite them with submitted values.
            dataRow.setValue("maxRecord_", 500);
            dataRow.setValue("site_", BlankQRcodeSite.getSite(this));
            VuiForm form = new VuiForm(jspPage.getContent());
            form.buffer(buff);
            form.dataRow(dataRow);
            form.templateId(FrmBlankQRcode.class.getSimpleName() + "execute_search");
            form.action(FrmBlankQRcode.class.getSimpleName());
            form.strict(false);

            SsrFormStyleDefault style = form.defaultStyle();
            // Shows the site as a read-only field next to the custom search button; the button
            // block is also given the maxRecord_ field name.
            form.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString("二维码网址", "site_").readonly(true), "maxRecord_"));

            // 加载搜索表单的配置
            form.loadConfig(this);
            // 读取所有表单中录入的值（此方法会把数据丢进dataRow中）
            form.readAll(getRequest(), "submit");

            // 调用服务检索数据
            ServiceSign svr = PdmServices.SvrBlankQRcode.search.callLocal(this, dataRow);
            // On a failed search only the error is shown, and any pending "msg" stays in the
            // buffer because the code that consumes it is never reached.
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField itField = new ItField(grid);

            DateTimeField col1 = new DateTimeField(grid, "生成时间", "create_time_");
            // Each count column links to the detail page for the row's lot. The status value
            // selects which codes are listed there: "" for all, "-1" for used, "0" for unused,
            // matching the status options detail offers.
            AbstractField col2 = new DoubleField(grid, "总数量", "total_num_", 4)
                    .createUrl((ds, url) -> {
                        url.setSite("FrmBlankQRcode.detail");
                        url.putParam("lotNo", dataOut.getString("lot_no_"));
                        url.putParam("status", "");
                    });
            AbstractField col3 = new DoubleField(grid, "已使用", "used_num_", 4)
                    .createUrl((ds, url) -> {
                        url.setSite("FrmBlankQRcode.detail");
                        url.putParam("lotNo", dataOut.getString("lot_no_"));
                        url.putParam("status", "-1");
                    });
            AbstractField col4 = new DoubleField(grid, "未使用", "unused_num_", 4)
                    .createUrl((ds, url) -> {
                        url.setSite("FrmBlankQRcode.detail");
                        url.putParam("lotNo", dataOut.getString("lot_no_"));
                        url.putParam("status", "0");
                    });
            StringField col5 = new StringField(grid, "备注", "remark_", 6);
            // On phones the fields are regrouped two per line into compact tables. Otherwise the
            // grid keeps the columns in the order they were created.
            if (isPhone()) {
                grid.addLine().addItem(new AbstractField[]{itField, col1}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
            }

            // Consumes the one-shot message: it is shown once, then blanked so a reload does not
            // repeat it.
            String msg = buff.getString("msg");
            if (Utils.isNotEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return jspPage;
    }

    /**
     * 保存
     */
    @SuppressWarnings("resource")
    public IPage appendBody() {
        // Both values are passed on as raw strings; checking them is left to the service. A
        // missing parameter arrives as null.
        String totalNum = getRequest().getParameter("totalNum");
        String remark = getRequest().getParameter("remark");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmBlankQRcode.class.getSimpleName())) {
            // 调用服务保存数据
            ServiceSign svr = PdmServices.SvrBlankQRcode.appendBody.callLocal(this,
                    DataRow.of("total_num_", totalNum, "remark_", remark));
            // Stores either the service error or the success text, then redirects to the main
            // page, which displays and clears it. A browser refresh therefore does not resubmit
            // the add.
            buff.setValue("msg", svr.isFail() ? svr.message() : "新增成功");
            return new RedirectPage(this, "FrmBlankQRcode");
        }
    }

    /**
     * 明细
     */
    @SuppressWarnings("resource")
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("详情");
        header.addLeftMenu("FrmBlankQRcode", "料品空白二维码管理");

        UIToolbar toolBar = jspPage.getToolBar();

        // The detail page uses its own buffer key, "FrmBlankQRcode.detail". exportExcel writes to
        // this same key.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmBlankQRcode.detail")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            new StringField(search, "二维码网址", "site").setReadonly(true);
            // The site comes from system settings each time and is read-only, so users cannot
            // change what is sent to the service.
            search.current().setValue("site", BlankQRcodeSite.getSite(this));
            new StringField(search, "批号", "lotNo");
            new OptionField(search, "状态", "status")
                    .put("", "全部").put("-1", "已使用").put("0", "未使用");
            // 设置查询按钮
            new ButtonField(search.getButtons(), "查询", "search", "submit");
            // 读取已经录入的信息
            search.readAll();

            // The search row carries site, lotNo and status, for example lotNo=L1 and status="-1"
            // to list only the used codes of lot L1.
            ServiceSign svr = PdmServices.SvrPartSecurity.searchByLotNo.callLocal(this, search.current());
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField itField = new ItField(grid);

            StringField col1 = new StringField(grid, "批号", "LotNo_", 4);
            DescSpecField col2 = new DescSpecField(grid, "品名规格", "PartCode_");
            StringField col3 = new StringField(grid, "单位", "Unit_", 2);
            StringField col4 = new StringField(grid, "防伪码", "SecurityCode_", 4);
            StringField col5 = new StringField(grid, "仓别", "CWCode_", 4);
            StringField col6 = new StringField(grid, "进货", "ABNo_", 6);
            // When the receipt number is non-empty, the cell links to the TFrmTranAB form and
            // shows the number and the line item joined by a dash, for example AB001-3. An empty
            // number gives an empty cell.
            col6.createText((ds, html) -> {
                String abNo = ds.getString("ABNo_");
                if (!"".equals(abNo)) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAB.modify");
                    url.putParam("tbNo", abNo);
                    html.println("<a href=\"%s\">%s</a>", url.getUrl(), abNo + "-" + ds.getString("ABIt_"));
                } else {
                    html.println("");
                }
            });
            StringField col7 = new StringField(grid, "出货", "BCNo_", 6);
            col7.createText((ds, html) -> {
                String bcNo = ds.getString("BCNo_");
                if (!"".equals(bcNo)) {
                    // Two characters of the shipment number, counted from position 1, are put into
                    // the form name, so the number itself picks which TFrmTran form opens.
                    String tb = Utils.copy(bcNo, 1, 2);
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTran%s.modify", tb);
                    url.putParam("tbNo", bcNo);
                    html.println("<a href=\"%s\">%s</a>", url.getUrl(), bcNo + "-" + ds.getString("BCIt_"));
                } else {
                    html.println("");
                }
            });
            StringField col8 = new StringField(grid, "退回", "BGNo_", 6);
            col8.createText((ds, html) -> {
                String bgNo = ds.getString("BGNo_");
                if (!"".equals(bgNo)) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranBG.modify");
                    url.putParam("tbNo", bgNo);
                    html.println("<a href=\"%s\">%s</a>", url.getUrl(), bgNo + "-" + ds.getString("BGIt_"));
                } else {
                    html.println("");
                }
            });
            StringField col9 = new StringField(grid, "退货", "AGNo_", 6);
            col9.createText((ds, html) -> {
                String agNo = ds.getString("AGNo_");
                if (!"".equals(agNo)) {
                    // The same prefix rule as the shipment column: the return number selects its
                    // own TFrmTran form.
                    String tb = Utils.copy(agNo, 1, 2);
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTran%s.modify",tb);
                    url.putParam("tbNo", agNo);
                    html.println("<a href=\"%s\">%s</a>", url.getUrl(), agNo + "-" + ds.getString("AGIt_"));
                } else {
                    html.println("");
                }
            });
            StringField col10 = new StringField(grid, "调拨", "AHNo_", 6);
            col10.createText((ds, html) -> {
                String ahNo = ds.getString("AHNo_");
                if (!"".equals(ahNo)) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAH.modify");
                    url.putParam("tbNo", ahNo);
                    html.println("<a href=\"%s\">%s</a>", url.getUrl(), ahNo + "-" + ds.getString("AHIt_"));
                } else {
                    html.println("");
                }
            });
            // col12 is created before col11, so on desktop the disassembly column comes before the
            // loss column. The phone layout lists col11 first.
            StringField col12 = new StringField(grid, "拆装", "ALNo_", 6);
            col12.createText((ds, html) -> {
                String alNo = ds.getString("ALNo_");
                if (!"".equals(alNo)) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranAL.modify");
                    url.putParam("tbNo", alNo);
                    html.println("<a href=\"%s\">%s</a>", url.getUrl(), alNo + "-" + ds.getString("ALIt_"));
                } else {
                    html.println("");
                }
            });
            StringField col11 = new StringField(grid, "报损", "BRNo_", 6);
            col11.createText((ds, html) -> {
                String brNo = ds.getString("BRNo_");
                if (!"".equals(brNo)) {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmTranBR.modify");
                    url.putParam("tbNo", brNo);
                    html.println("<a href=\"%s\">%s</a>", url.getUrl(), brNo + "-" + ds.getString("BRIt_"));
                } else {
                    html.println("");
                }
            });
            // Status_ is shown using this ordered label list: unused, in stock, shipped out,
            // scrapped.
            RadioField col13 = new RadioField(grid, "状态", "Status_", 3);
            col13.add("未使用", "在库", "出库", "已报废");

            UISheetExportUrl section = new UISheetExportUrl(toolBar);
            // The export link carries the service id and export key of this search, so the export
            // can replay the same query and filters.
            section.addUrl().setName("导出Excel").setSite("FrmBlankQRcode.exportExcel")
                    .putParam("service", svr.id()).putParam("exportKey", svr.getExportKey());

            // Phone layout: the row number, lot and item on one line, the document columns in
            // pairs, and the status alone on the last line.
            if (isPhone()) {
                grid.addLine().addItem(new AbstractField[]{itField, col1, col2});
                grid.addLine().addItem(new AbstractField[]{col3, col4}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col5, col6}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col7, col8}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col9, col10}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col11, col12}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col13});
            }

            // Shows the message exportExcel leaves when the site is not configured, then clears
            // it.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    public IPage exportExcel() throws WorkingException {
        // Exporting needs a configured site. Without one, the method stores an instruction to set
        // it in system parameters and redirects to detail, which shows that message once.
        String site = BlankQRcodeSite.getSite(this);
        if (Utils.isEmpty(site)){
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmBlankQRcode.detail")) {
                buff.setValue("msg", "料品空白二维码跳转网址为空，请先去系统参数设置");
                return new RedirectPage(this, "FrmBlankQRcode.detail");
            }
        }
        // Marks the request as an export and hands it to the Excel export queue, naming the detail
        // page as the data source and this method as the export entry.
        return new ExportExcelQueue(this).headIn("isExport", true)
                .export("FrmBlankQRcode.detail", "FrmBlankQRcode.exportExcel");
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Every function id is dispatched through the base class's default handling, which reaches
        // execute, appendBody, detail and exportExcel.
        return super.callDefault(funcId);
    }

}
