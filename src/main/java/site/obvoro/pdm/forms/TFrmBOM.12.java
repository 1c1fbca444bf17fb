package site.obvoro.pdm.forms;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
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
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.entity.MaterialCalculate;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-03-25")
public class TFrmBOM extends CustomForm implements ShoppingForm {

    /**
     * Lists BOM sheets matching the search so that one material or one process can be appended to
     * many sheets at once. Messages from the batch actions arrive through the shared user buffer.
     */
    public IPage batchAppendBOMPartList() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        header.setPageTitle("批次增加材料");

        UIFooter footer = jspPage.getFooter();
        // 全选按钮
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("增加材料", "javascript:BOMPartList(true);");
        footer.addButton("增加制程", "javascript:BOMProcList();");

        // 缓存查询条件与提示信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.batchAppendBOMPartList")) {
            jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modifyBOMHL1_body.js");
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });
            // 批次增加材料弹窗
            jspPage.appendContent(html -> {
                html.println("<div id='BOMPartList' style='display: none;'>");
                html.println("<div>");
                html.println("<input type='hidden' id='newPartCode' name='newPartCode'/>");
                html.println("料　　号：<input id='newPartCodeName' name='newPartCodeName'");
                html.println("readonly='readonly' placeholder='点击选择料号'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showProductDialog('newPartCode,newPartCodeName')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("<input type='hidden' id='newProcCode' name='newProcCode'/>");
                html.println("制　　程：<input id='procName' name='procName'");
                html.println("readonly='readonly' placeholder='点击选择制程'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showBOMProcessDialogDialog('newProcCode,procName')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("用　　量：<input id='newAssNum' name='newAssNum' placeholder='请输入用量'/>　");
                html.println("</div>");
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("底　　数：<input id='newBaseNum' name='newBaseNum' placeholder='请输入底数'/>　");
                html.println("</div>");
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("损 耗 率 ： <input id='newLoseRate' name='newLoseRate' placeholder='请输入损耗率'/>　");
                html.println("</div>");
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("固定损耗：<input id='newFixedLoss' name='newFixedLoss' placeholder='请输入固定损耗'/>　");
                html.println("</div>");
                // The axle-count input is rendered only for this one corp number. For every other
                // account the axleNum value stays empty.
                if ("224023".equals(getCorpNo())) {
                    html.println("<div style=\"margin-bottom:0.5rem;\">");
                    html.println("轴　　数：<input id='newAxleNum' name='newAxleNum' placeholder='请输入轴数'/>　");
                    html.println("</div>");
                }

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("备　　注：<input id='newRemark' name='newRemark' placeholder='请输入备注'/>　");
                html.println("</div>");
                html.println("<button onclick='BOMSubmit(true)'>确认</button>");
                html.println("</div>");
            });
            // 批次增加制程弹窗
            jspPage.appendContent(html -> {
                html.println("<div id='BOMProcList' style='display: none;'>");

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("<input type='hidden' id='newProcCode1' name='newProcCode1'/>");
                html.println("制　　程：<input id='procName1' name='procName1'");
                html.println("readonly='readonly' placeholder='点击选择制程'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showBOMProcessDialogDialog('newProcCode1,procName1')\">");
                html.println("<img src=\"%s\">", ImageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");

                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("加工单价：<input id='newProcUP' name='newProcUP' placeholder='不填默认取制程基本资料表单价'/>　");
                html.println("</div>");
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("制费单价：<input id='newMakeUP' name='newMakeUP' placeholder='不填默认取制程基本资料表单价'/>　");
                html.println("</div>");
                html.println("<div style=\"margin-bottom:0.5rem;\">");
                html.println("备　　注：<input id='newRemark1' name='newRemark1' placeholder='不填默认取制程基本资料表备注'/>　");
                html.println("</div>");
                html.println("<button onclick='BOMProcSubmit()'>确认</button>");
                html.println("</div>");
            });

            // 搜索表单内容
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBOM.batchAppendBOMPartList");
            // 商品类别
            StringField fdPartClass = new StringField(search, "商品类别", "PartClass_");
            fdPartClass.setPlaceholder("请点击选择大类");
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            // 成品查询
            StringField products = new StringField(search, "成品查询", "Products_");

            // 日期查询
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From_");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // Defaults the range to the current month. The values are set before readAll.
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());
            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To_");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().getDate());
            // 查询按钮
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            DataSet dataOut = new DataSet();
            // The service is called only on an explicit search or a page change. A plain first
            // visit shows an empty grid and never reaches the empty-condition check.
            if (!Utils.isEmpty(getRequest().getParameter("submit"))
                    || !Utils.isEmpty(getRequest().getParameter("pageno"))) {
                // 查询条件不能全部为空
                if ("".equals(fdPartClass.getString()) && "".equals(products.getString())) {
                    jspPage.setMessage("查询条件不能全部为空！");
                    // Returning here skips building the grid and the buffered-message display.
                    return jspPage;
                }
                ServiceSign svr = PdmServices.TAppBOM.searchAppendBOMB.callLocal(this, search.current());
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                dataOut = svr.dataOut();
            }
            // form2隐藏
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.addHidden("partCode", "");
            form2.addHidden("procCode", "");
            form2.addHidden("assNum", "");
            form2.addHidden("baseNum", "");
            form2.addHidden("loseRate", "");
            form2.addHidden("fixedLoss", "");
            form2.addHidden("axleNum", "");
            form2.addHidden("remark", "");
            form2.addHidden("procUP", "");
            form2.addHidden("makeUP", "");

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            //选择列
            AbstractField fdSelect = new CustomField(grid, "选择", 2).setAlign("center").setShortName("");
            fdSelect.createText((record, html) -> {
                String tbNo = record.getString("TBNo_");
                // Each checkbox posts the sheet number TBNo_. The batch actions turn each one into
                // a row of the request dataset.
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>", tbNo);
            });

            ItField it = new ItField(grid);
            TBNoField col1 = new TBNoField(grid, "单据编号", "TBNo_", "Status_");
            col1.setShortName("");
            col1.createUrl((record, url) -> {
                url.setSite("TFrmBOM.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            DateField col2 = new DateField(grid, "单据日期", "TBDate_");
            StringField col4 = new StringField(grid, "适用产品", "Products_", 12);

            // The two-line grouping applies only on phones. Other clients get the grid's default
            // layout.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, it, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
            }
            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("批次增加BOM材料清单，查询需要增加材料的成品");
            section1.addLine("选择需要增加材料的BOM表，批次增加");
            // Shows the message left by a batch action and then clears it. Without the clear it
            // would reappear on every later visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 批次增加选择的材料
    public IPage batchAppend() {
        // Same buffer key as the list page. This is what lets the message written here appear
        // after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.batchAppendBOMPartList")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            // A submission with no ticked sheet gives a null or empty array. Either way nothing is
            // sent to the service.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先选择需要增加材料的BOM表！");
                return new RedirectPage(this, "TFrmBOM.batchAppendBOMPartList").put("submit", "true");
            }

            String partCode = getRequest().getParameter("partCode");
            // Only the part code is required. The other values go to the service as posted,
            // including null or empty.
            if (Utils.isEmpty(partCode)) {
                buff.setValue("msg", "料号不能为空！");
                return new RedirectPage(this, "TFrmBOM.batchAppendBOMPartList").put("submit", "true");
            }
            String procCode = getRequest().getParameter("procCode");
            String assNum = getRequest().getParameter("assNum");
            String baseNum = getRequest().getParameter("baseNum");
            String loseRate = getRequest().getParameter("loseRate");
            String fixedLoss = getRequest().getParameter("fixedLoss");
            String axleNum = getRequest().getParameter("axleNum");
            String remark = getRequest().getParameter("remark");

            // The head holds values common to all rows. There is one body row per selected sheet
            // number, so duplicates in the request become duplicate rows.
            DataSet dataSet = new DataSet();
            dataSet.head().setValue("PartCode_", partCode);
            dataSet.head().setValue("ProcCode_", procCode);
            dataSet.head().setValue("AssNum_", assNum);
            dataSet.head().setValue("BaseNum_", baseNum);
            dataSet.head().setValue("LoseRate_", loseRate);
            dataSet.head().setValue("FixedLoss_", fixedLoss);
            dataSet.head().setValue("AxleNum_", axleNum);
            dataSet.head().setValue("Remark_", remark);
            for (String item : items) {
                dataSet.append();
                dataSet.setValue("TBNo_", item);
            }
            ServiceSign svr = PdmServices.TAppBOM.batchAppendBOMPart.callLocal(this, dataSet);
            if (svr.isFail()) {
                // On failure the message is read from the returned dataset, not from the service
                // sign.
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "增加材料成功");
            }
            // submit=true makes the list page search again with the buffered conditions, so the
            // user sees the same result set.
            return new RedirectPage(this, "TFrmBOM.batchAppendBOMPartList").put("submit", "true");
        }
    }

    // 批次增加选择的制程
    public IPage batchAppendProc() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.batchAppendBOMPartList")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先选择需要增加材料的BOM表！");
                return new RedirectPage(this, "TFrmBOM.batchAppendBOMPartList").put("submit", "true");
            }
            String procCode = getRequest().getParameter("procCode");
            // The process code is the only required input for this action.
            if (Utils.isEmpty(procCode)) {
                buff.setValue("msg", "制程不能为空！");
                return new RedirectPage(this, "TFrmBOM.batchAppendBOMPartList").put("submit", "true");
            }
            String procUP = getRequest().getParameter("procUP");
            String makeUP = getRequest().getParameter("makeUP");
            String remark = getRequest().getParameter("remark");

            DataSet dataSet = new DataSet();
            dataSet.head().setValue("ProcCode_", procCode);
            dataSet.head().setValue("ProcUP_", procUP);
            dataSet.head().setValue("MakeUP_", makeUP);
            dataSet.head().setValue("Remark_", remark);

            for (String item : items) {
                dataSet.append();
                dataSet.setValue("TBNo_", item);
            }
            ServiceSign svr = PdmServices.TAppBOM.batchAppendBOMProc.callLocal(this, dataSet);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "增加制程成功");
            }
            return new RedirectPage(this, "TFrmBOM.batchAppendBOMPartList").put("submit", "true");
        }
    }

    // 材料用量计算设置（定制）
    public IPage materialCal() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        header.setPageTitle("材料用量计算维护（定制）");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "TFrmBOM.appendFormula");
        // Uses its own buffer key, separate from the batch-append pages, so their messages never
        // show here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.materialCal")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBOM.materialCal");
            // 制造工艺代码
            new StringField(search, "制造工艺代码", "code_");
            // 制造工艺名称
            new StringField(search, "制造工艺名称", "name_");
            // 类型
            OptionField optionField = new OptionField(search, "制造工艺类型", "type_");
            // The empty key is added before the enum values so that "all" is the first option and
            // sends no type filter.
            optionField.put("", "全部");
            optionField.copyValues(MaterialCalculate.ProductTypeEnum.values());
            // 查询按钮
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            ServiceSign svr = PdmServices.TAppBOM.searchMaterialCal.callLocal(this, search.current());
            // On failure the page returns with only the message, and the grid is not built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, "制造工艺代码", "code_", 4);
            StringField col2 = new StringField(grid, "制造工艺名称", "name_", 4);
            RadioField col3 = new RadioField(grid, "制造工艺类型", "type_", 4);
            col3.add(MaterialCalculate.ProductTypeEnum.values());
            StringField col4 = new StringField(grid, "材料用量计算公式", "formula_", 6);
            UserField col5 = new UserField(grid, "建档人员", "create_user_", "create_name_");
            StringField col6 = new StringField(grid, "建档日期", "create_date_", 6);

            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // Each row links to its edit page by UID_.
            opera.createUrl((record, url) -> {
                url.setSite("TFrmBOM.modifyFormula");
                url.putParam("UID_", record.getString("UID_"));
            });
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }
            // Shows a buffered message once and then clears it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

}
