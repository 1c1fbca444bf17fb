package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-03-25")
public class TFrmBOM extends CustomForm implements ShoppingForm {

    // 批次更新BOM表（根据料号替换BOM里的料号）
    public IPage batchUpdateBOMPart() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        header.setPageTitle("批次更新BOM材料");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("批次更新", "javascript:submitForm('form2');");

        // The buffer key is shared with updateBOMPart, which reads oldPartCode and newPartCode
        // from it and leaves a "msg" value for this page to show after the redirect. Renaming the
        // key on one side breaks that hand-off.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOM.batchUpdateBOMPart")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // 快速检索
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBOM.batchUpdateBOMPart");
            StringField fdOldPartCode = new StringField(search, "旧料号", "oldPartCode");
            fdOldPartCode.setRequired(true);
            fdOldPartCode.setDialog(DialogConfig.showProductDialog());
            fdOldPartCode.setPlaceholder("被替换料号");
            StringField fdNewPartCode = new StringField(search, "新料号", "newPartCode");
            fdNewPartCode.setRequired(true);
            fdNewPartCode.setDialog(DialogConfig.showProductDialog());
            fdNewPartCode.setPlaceholder("替换料号（新料号）");
            StringField fdSearchText = new StringField(search, "商品查询", "SearchText_");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            String oldPartCode = fdOldPartCode.getString();
            String newPartCode = fdNewPartCode.getString();
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // The query only runs when the request carries submit or pageno. A first visit shows
            // just the search form, and pageno keeps the results when paging.
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                // 判断是否传递oldPartCode
                if ("".equals(oldPartCode)) {
                    jspPage.setMessage("被替换的料号不能为空，请输入需要被替换的料号！");
                    return jspPage;
                }

                // 判断是否传递newPartCode
                if ("".equals(newPartCode)) {
                    jspPage.setMessage("替换料号不能为空，请输入替换料号！");
                    return jspPage;
                }

                // 判断oldPartCode是否与newPartCode相同
                if (oldPartCode.equals(newPartCode)) {
                    jspPage.setMessage("被替换的料号与替换料号不能相同！");
                    return jspPage;
                }

                ServiceSign svr = PdmServices.TAppBOM.searchBOMHL1.callLocal(this,
                        DataRow.of("OldPartCode", oldPartCode, "SearchText_", fdSearchText.getString()));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                form2.setAction("TFrmBOM.updateBOMPart");

                DataGrid grid = jspPage.createGrid(form2, dataOut);
                AbstractField fdSelect = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
                // Each checkbox carries the BOM number as its value under the name checkBoxName.
                // updateBOMPart reads the values by that name, and the footer's check-all targets
                // it.
                fdSelect.createText((record, html) -> {
                    String tbNo = record.getString("TBNo_");
                    html.print("<input type=\"checkbox\" name=\"checkBoxName\" id=\"%s\" value=\"%s\"/>", tbNo, tbNo);
                });

                ItField it = new ItField(grid);

                TBNoField col1 = new TBNoField(grid, "单据编号", "TBNo_", "Status_");
                col1.setShortName("");
                col1.createUrl((record, url) -> {
                    url.setSite("TFrmBOM.modify");
                    url.putParam("tbNo", record.getString("TBNo_"));
                });
                DateField col2 = new DateField(grid, "单据日期", "TBDate_");
                StringField col3 = new StringField(grid, "适用产品", "Products_", 12);
                CusField col4 = new CusField(grid, "适用对象", "CusCode_", "CusName");
                StringField col5 = new StringField(grid, "管理编号", "ManageNo_", 6);
                StringField col6 = new StringField(grid, "版本编号", "Ver_", 3);

                // Only the phone gets these stacked lines. Other clients keep the grid's default
                // column layout.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(fdSelect, it, col1);
                    grid.addLine().addItem(col2).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                    grid.addLine().addItem(col4, col6).setTable(true);
                    grid.addLine().addItem(col5).setTable(true);
                }
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("批次更新BOM使用材料");
            section1.addLine("被替换的料号与替换料号不能相同！");

            // The message is shown once and then cleared, so a result left by updateBOMPart does
            // not reappear on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage updateBOMPart() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOM.batchUpdateBOMPart")) {
            // The part codes come from the search buffer, not this request, so they are the ones
            // from the last search that produced the list.
            String oldPartCode = jspPage.getValue(buff, "oldPartCode");
            String newPartCode = jspPage.getValue(buff, "newPartCode");

            String[] tbNos = getRequest().getParameterValues("checkBoxName");
            if (tbNos == null || tbNos.length == 0) {
                buff.setValue("msg", "请先选择需要批次替换材料的BOM表！");
                // submit=true sends the list page into its query branch, so the same results show
                // again with the message.
                return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPart?submit=true");
            }

            // The new part is looked up before any BOM is touched, so a missing code changes
            // nothing.
            ServiceSign svr1 = StockServices.TAppPartStock.download.callLocal(this, DataRow.of("Code_", newPartCode));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPart?submit=true");
            }
            // 若新料号在商品档案中不存在, 则提示
            if (svr1.dataOut().eof()) {
                buff.setValue("msg", String.format("不存在新料号 %s 这样的商品", escapeHtml(newPartCode)));
                return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPart?submit=true");
            }
            // 获取该产品档案中的单位
            String newUnit = svr1.dataOut().getString("Unit_");

            StringBuilder msg = new StringBuilder();
            // Each selected BOM is updated by its own service call. One failure does not stop the
            // rest, and every outcome is added to one message.
            for (String tbNo : tbNos) {
                ServiceSign svr2 = PdmServices.TAppBOM.modifyBOMHL1.callLocal(this, DataRow.of("TBNo_", tbNo,
                        "OldPartCode", oldPartCode, "NewPartCode", newPartCode, "NewUnit", newUnit));
                if (svr2.isFail()) {
                    msg.append(svr2.message());
                } else {
                    // Codes are escaped because the message carries <br/> markup, so a code
                    // containing "<" or "&" would otherwise alter the page.
                    msg.append(String.format("BOM表 %s 使用材料 %s 已替换为 %s ！<br/>", escapeHtml(tbNo),
                            escapeHtml(oldPartCode), escapeHtml(newPartCode)));
                }
            }

            buff.setValue("msg", msg.toString());
        }
        return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPart?submit=true");
    }

    /**
     * Null yields "". Only the five listed characters are replaced, so "a<b & 'c'" becomes "a&lt;b
     * &amp; &#39;c&#39;".
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    // 批次更新材料清单
    public IPage batchUpdateBOMPartList() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        header.setPageTitle("批次更新材料清单");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        // Batch update first opens the BOMPartList popup. Delete and unit update post form2
        // directly to their own actions.
        footer.addButton("批次更新", "javascript:BOMPartList();");
        footer.addButton("批次删除", "javascript:submitForm('form2','','TFrmBOM.deleteBOMPartList');");
        footer.addButton("更新单位", "javascript:submitForm('form2','','TFrmBOM.batchUpdateUnit');");

        // This page uses its own buffer key, separate from batchUpdateBOMPart, so searches and
        // messages on the two pages do not mix.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOM.batchUpdateBOMPartList")) {
            jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modifyBOMHL1_body.js");

            jspPage.addScriptCode(html -> html.print("trCheck();"));

            // 生成弹出模块
            jspPage.appendContent(html -> {
                html.println("<div id='BOMPartList' style='display: none;'>");
                html.println("<div>");
                html.println("<input type='hidden' id='newProcCode' name='newProcCode'/>");
                html.println("制　　程：<input id='newProcName' name='newProcName'");
                html.println("readonly='readonly' placeholder='点击选择变更后的制程'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showBOMProcessDialogDialog('newProcCode,newProcName')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("用　　量：<input id='newAssNum' name='newAssNum' placeholder='请输入变更后的用量'/>　");
                html.println("</div>");
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("底　　数：<input id='newBaseNum' name='newBaseNum' placeholder='请输入变更后的底数'/>　");
                html.println("</div>");
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("损 耗 率 ： <input id='newLoseRate' name='newLoseRate' placeholder='请输入变更后的损耗率'/>　");
                html.println("</div>");
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("固定损耗：<input id='newFixedLoss' name='newFixedLoss' placeholder='请输入变更后的固定损耗'/>　");
                html.println("</div>");
                // The axle field appears only for this corp number. The same check guards the grid
                // column and the phone line, and all three must stay in step.
                if ("224023".equals(getCorpNo())) {
                    html.println("<div style=\"margin-bottom:0.5rem;\">");
                    html.println("轴　　数：<input id='newAxleNum' name='newAxleNum' placeholder='请输入变更后的轴数'/>　");
                    html.println("</div>");
                }
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("备　　注：<input id='newRemark' name='newRemark' placeholder='请输入变更后的备注'/>　");
                html.println("</div>");
                html.println("<button onclick='BOMSubmit()'>确认</button>");
                html.println("</div>");
            });

            // 快速检索
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBOM.batchUpdateBOMPartList");
            new StringField(search, "材料查询", "SearchText_");
            new StringField(search, "成品查询", "Products_");
            CodeNameField procName = new CodeNameField(search, "制程查询", "newProcCode").setNameField("procName");
            procName.setPlaceholder("请点击获取制程").setReadonly(true);
            procName.setDialog("showBOMProcessDialogDialog");
            // The empty value lists all rows. The strings "false" and "true" filter on whether the
            // units differ.
            new OptionField(search, "单位显示", "UnitStatus").put("", "全部").put("false", "不一致").put("true", "一致");
            new DoubleField(search, "载入笔数", "MaxRecord_").setRequired(true);
            // The load limit starts at 500 and is required, which caps how many rows the service
            // returns.
            search.current().setValue("MaxRecord_", 500);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // With no query, the grid is built on an empty set and shows no rows instead of
            // failing.
            DataSet dataOut = new DataSet();
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // This is the same condition as the single-part page: query when either submit or
            // pageno is present.
            if (!(Utils.isEmpty(submit) && Utils.isEmpty(pageno))) {
                ServiceSign svr = PdmServices.TAppBOM.searchBOMHL1Lsit.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                dataOut = svr.dataOut();
            }

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("TFrmBOM.updateBOMPartList");
            // The empty hidden fields travel with form2, one per editable value in the popup. The
            // help text tells users to leave blank any value they do not want changed.
            form2.addHidden("procCode", "");
            form2.addHidden("assNum", "");
            form2.addHidden("baseNum", "");
            form2.addHidden("loseRate", "");
            form2.addHidden("fixedLoss", "");
            form2.addHidden("axleNum", "");
            form2.addHidden("remark", "");

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            AbstractField fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            fdSelect.createText((record, html) -> {
                String tbNo = record.getString("TBNo_");
                String it1 = record.getString("It_");
                // The value joins BOM number and line number with a backtick, e.g. "B1`3". Readers
                // split on the backtick, so a BOM number must not contain one.
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s\"/>", tbNo, it1);
            });

            ItField it = new ItField(grid);
            TBNoField col1 = new TBNoField(grid, "单据编号", "TBNo_", "Status_");
            col1.setShortName("");
            col1.createUrl((record, url) -> {
                url.setSite("TFrmBOM.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            StringField col11 = new StringField(grid, "单序", "It_", 2);
            DateField col2 = new DateField(grid, "单据日期", "TBDate_");
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            StringField col4 = new StringField(grid, "适用产品", "Products_", 12);
            StringField col5 = new StringField(grid, "制程名称", "procName", 5);
            DoubleField col6 = new DoubleField(grid, "用量", "AssNum_", 2);
            DoubleField col7 = new DoubleField(grid, "底数", "BaseNum_", 2);
            DoubleField col8 = new DoubleField(grid, "损耗率", "LoseRate_", 3);
            DoubleField col9 = new DoubleField(grid, "固定损耗", "FixedLoss_", 3);
            DoubleField col10 = null;
            // col10 stays null unless the corp number matches, and it is only used under that same
            // condition.
            if ("224023".equals(getCorpNo())) {
                col10 = new DoubleField(grid, "轴数", "AxleNum_", 3);
            }
            // The unit cell shows the new unit above the old one, so a mismatch is visible at a
            // glance.
            AbstractField col12 = new StringField(grid, "单位", "Unit_", 4).createText((ds, html) -> {
                String oldUnit = String.format("<div>旧：%s</div>", ds.getString("OldUnit_"));
                String newUnit = String.format(
                        "<div  style='border-bottom: 1px solid #E1E2EB; margin-bottom: 5.25px; padding-bottom: 5.25px;'>新：%s</div>",
                        ds.getString("NewUnit_"));
                html.print(String.format("%s%s", newUnit, oldUnit));
            });
            OperaField opera = new OperaField(grid);
            opera.setWidth(3);
            opera.setField("opera2");
            opera.setValue("备注");
            opera.setName("备注");
            opera.setShortName("");
            // The link toggles the row whose id is built from the record number, which is the
            // remark line of that record.
            opera.createUrl((record, url) -> url
                    .setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

            // 备注
            new StringField(grid.getLine(1), "", "blank");
            new StringField(grid.getLine(1), "备注", "Remark_", 2);
            // The remark cell spans as many columns as the master line has fields, so it fills the
            // row under its record.
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            if (getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, it, col3);
                grid.addLine().addItem(col1, col11).setTable(true);
                grid.addLine().addItem(col4, col12).setTable(true);
                grid.addLine().addItem(col2, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                if ("224023".equals(getCorpNo())) {
                    grid.addLine().addItem(col10).setTable(true);
                }

            } else {
                // On non-phone clients, the remark line is hidden for records with an empty
                // Remark_.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("批次更新BOM材料清单");
            section1.addLine("输入需要修改的材料料号，查询出所有材料清单使用了该材料的BOM表");
            section1.addLine("选择需要修改的BOM表，点击批次更新，填入需要修改的字段，不需要修改不填");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

}
