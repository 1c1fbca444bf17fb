package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Product BOM page: searches and syncs upstream suppliers' BOMs, sends selected BOMs to printing,
 * changes their status in batches and creates new BOM headers.
 */
@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-03-25")
public class TFrmBOM extends CustomForm implements ShoppingForm {

    /**
     * Lists upstream BOMs not yet synced to this company. Its buffer key is shared with syncBOM,
     * which reads supCorpNo from it and leaves a msg in it for this page to show.
     */
    public IPage syncSupBOM() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        header.addLeftMenu("TFrmBOM.selectSup", "选择上游供应商");
        header.setPageTitle("商品BOM同步");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查询上游还未同步到本公司的产品BOM表");

        UIFooter footer = jspPage.getFooter();
        // The check-all button targets the checkBoxName inputs rendered per row below.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("同步", "javascript:submitForm('form2');");

        // 搜索区域，form1
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.syncSupBOM")) {
            jspPage.addScriptCode(html -> html.print("trCheck();"));

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBOM.syncSupBOM");
            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
            String supCode = jspPage.getValue(buff, "supCode");
            String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
            String supCorpNo = jspPage.getValue(buff, "supCorpNo");
            var fdSupName = new StringField(search, "上游供应商", "SupName");
            fdSupName.setReadonly(true);
            // The looked-up name goes into both the shown row and the buffer, so the buffer holds
            // the name and not only the code.
            search.current().setValue(fdSupName.getField(), supName);
            search.getBuffer().setValue(fdSupName.getField(), supName);
            DateField fdDateFrom = new DateField(search, "起始日期", "TBDate_From");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            // Defaults to the first and last day of the current month. They are set before
            // readAll, so values read there can replace them.
            search.current().setValue(fdDateFrom.getField(), new Datetime().toMonthBof().getDate());
            DateField fdDateTo = new DateField(search, "截止日期", "TBDate_To");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            search.current().setValue(fdDateTo.getField(), new Datetime().toMonthEof().getDate());

            var fdPartCode = new StringField(search, "适用产品", "PartCode_");
            fdPartCode.setAutofocus(true);

            var fdBrand = new StringField(search, "商品品牌", "Brand_");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder("请点击获取品牌");

            var fdPartClass = new StringField(search, "商品类别", "partClass");
            fdPartClass.setDialog("showProductClassDialog");
            fdPartClass.setPlaceholder("请点击选择获取大类");
            fdPartClass.setReadonly(true);

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            // The class picker yields a path such as "A->B->C", giving Class1_=A, Class2_=B,
            // Class3_=C. An empty field still splits into one empty element, so Class1_ is then
            // set to "".
            String[] partClass = fdPartClass.getString().split("->");

            // 搜索
            DataRow headIn = new DataRow();
            // Set before copyValues, so a same-named search value would replace it.
            headIn.setValue("SupCorpNo_", supCorpNo);
            headIn.copyValues(search.current());
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            ServiceSign svr = PdmServices.TAppBOM.searchSupUnDownloadBOM.callLocal(this, headIn);
            // On failure only the message is shown, with no grid.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // 列表表单，form2
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setAction("TFrmBOM.syncBOM");
            form2.setId("form2");
            // 编辑表格
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            // 勾选框
            AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");

            select.createText((record, html) -> {
                // Each checkbox posts the row's TBNo_ under checkBoxName, which syncBOM reads.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>", record.getString("TBNo_"));
            });
            ItField it = new ItField(grid);
            var col1 = new StringField(grid, "单据编号", "TBNo_", 5).setShortName("");
            var col2 = new DateField(grid, "单据日期", "TBDate_");
            var col3 = new StringField(grid, "适用产品", "Products_", 12);
            var col4 = new StringField(grid, "适用客户", "CusName", 5);
            var col5 = new StringField(grid, "管理编号", "ManageNo_", 6);
            var col6 = new StringField(grid, "版本编号", "Ver_", 3);

            // A separate line layout is built only for phones. Other clients use the columns as
            // declared.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col3);
            }

            // A message left by syncBOM is shown once and then cleared, so a reload does not
            // repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Hands the checked BOM numbers to FrmSendPrint through its user buffer. Errors go to the
     * TFrmBOM buffer so the list page shows them.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
                MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM")) {
            String[] checkBox = this.getRequest().getParameterValues("checkBoxName");
            if (checkBox == null || checkBox.length == 0) {
                buff1.setValue("msg", "请先勾选需要打印的明细");
                return new RedirectPage(this, "TFrmBOM");
            }

            String opera = this.getRequest().getParameter("opera");
            String printClassName = null;
            // Only opera "class1" picks TRptTranBOM. Any other value, including a missing one,
            // picks TRptTranBOM2.
            if ("class1".equals(opera)) {
                printClassName = "TRptTranBOM";
            } else {
                printClassName = "TRptTranBOM2";
            }
            buff.setValue("command", "printFile");
            buff.setValue("printClassName", printClassName);
            buff.setValue("lastUrl", "TFrmBOM");
            StringBuilder tbNos = new StringBuilder();
            for (String tbNo : checkBox) {
                tbNos.append(tbNo).append(",");
            }
            // Drops the trailing comma: checked A and B give "A,B". The empty check above ensures
            // there is at least one number here.
            buff.setValue("tbNo", tbNos.toString().substring(0, tbNos.toString().length() - 1));
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Queues the sync as a background task and returns at once. The user learns the outcome from a
     * system message, not from this page.
     */
    public IPage syncBOM() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.syncSupBOM")) {
            String[] brands = getRequest().getParameterValues("checkBoxName");
            if (brands == null || brands.length == 0) {
                buff.setValue("msg", "请先选择需要同步的单号！");
                return new RedirectPage(this, "TFrmBOM.syncSupBOM");
            }

            // The supplier comes from the search page's buffer, so this relies on syncSupBOM
            // having stored it under the same key.
            String supCorpNo = jspPage.getValue(buff, "supCorpNo");
            AsyncService app = new AsyncService(this);
            app.setSign(PdmServices.TAppTaskBOM.syncSupBOM);
            app.dataIn().head().setValue("SupCorpNo_", supCorpNo);
            DataSet dataIn = app.dataIn();
            // Adds one row per checked document number, with the supplier in the head.
            for (String brand : brands) {
                dataIn.append();
                dataIn.setValue("TBNo_", brand);
                dataIn.post();
            }
            app.setSubject("同步上游产品BOM");
            app.exec();

            buff.setValue("msg", "您的同步申请已发送成功，服务器正在处理中，处理完成后，系统会发消息给您，谢谢！");
            return new RedirectPage(this, "TFrmBOM.syncSupBOM");
        }
    }

    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", "生产管理");
        page.addMenuPath("TFrmBOM", "产品BOM表");
        page.setOwnerPage("TFrmBOM");
        page.setAction("TFrmBOM.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Sets every checked BOM to Status_ 0. Each BOM is a separate service call, and the loop stops
     * at the first failure. BOMs updated before it keep their new status, and those after it are
     * not tried.
     */
    public IPage batchStatus0() {
        String[] chk = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM");) {
            if (chk == null) {
                buff.setValue("msg", "您未选中需撤销的BOM，请选中后再撤销！");
                return new RedirectPage(this, "TFrmBOM");
            } else {
                String msg = "";
                for (String tbNo : chk) {
                    LocalService svr = new LocalService(this, PdmServices.TAppBOM.update_status.id());
                    svr.dataIn().head().setValue("TBNo_", tbNo);
                    svr.dataIn().head().setValue("Status_", 0);
                    if (!svr.exec()) {
                        msg = tbNo + "撤销失败，原因：" + svr.message();
                        break;
                    }
                }
                // An empty msg means every call succeeded.
                buff.setValue("msg", !"".equals(msg) ? msg : "批次撤销完成！");
                return new RedirectPage(this, "TFrmBOM");
            }
        }
    }

    /**
     * Same flow as batchStatus0, with Status_ 1.
     */
    public IPage batchStatus1() {
        String[] chk = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM");) {
            if (chk == null) {
                buff.setValue("msg", "您未选中需生效的BOM，请选中后再生效！");
                return new RedirectPage(this, "TFrmBOM");
            } else {
                String msg = "";
                for (String tbNo : chk) {
                    LocalService svr = new LocalService(this, PdmServices.TAppBOM.update_status.id());
                    svr.dataIn().head().setValue("TBNo_", tbNo);
                    svr.dataIn().head().setValue("Status_", 1);
                    if (!svr.exec()) {
                        msg = tbNo + "生效失败，原因：" + svr.message();
                        break;
                    }
                }
                buff.setValue("msg", !"".equals(msg) ? msg : "批次生效完成！");
                return new RedirectPage(this, "TFrmBOM");
            }
        }
    }

    /**
     * Same flow as batchStatus0, with Status_ -1.
     */
    public IPage batchStatus3() {
        String[] chk = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM");) {
            if (chk == null) {
                buff.setValue("msg", "您未选中需作废的BOM，请选中后再作废！");
                return new RedirectPage(this, "TFrmBOM");
            } else {
                String msg = "";
                for (String tbNo : chk) {
                    LocalService svr = new LocalService(this, PdmServices.TAppBOM.update_status.id());
                    svr.dataIn().head().setValue("TBNo_", tbNo);
                    svr.dataIn().head().setValue("Status_", -1);
                    if (!svr.exec()) {
                        msg = tbNo + "作废失败，原因：" + svr.message();
                        break;
                    }
                }
                buff.setValue("msg", !"".equals(msg) ? msg : "批次作废完成！");
                return new RedirectPage(this, "TFrmBOM");
            }
        }
    }

    /**
     * Creates an empty OM header dated today with version 0 and status 0, then opens it for
     * editing by the number the service returns.
     */
    public IPage appendHead() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM");) {
            // 生成单据
            DataRow headIn = new DataRow();
            headIn.setValue("CorpNo_", getCorpNo());
            headIn.setValue("TB_", TBType.OM.name());
            headIn.setValue("TBDate_", new Datetime().getDate());
            headIn.setValue("Status_", 0);
            headIn.setValue("Final_", false);
            headIn.setValue("Ver_", 0);
            headIn.setValue("ManageNo_", "");
            headIn.setValue("UpdatePartLevel_", true);
            headIn.setValue("CusCode_", "");
            headIn.setValue("Remark_", "");
            ServiceSign svr = PdmServices.TAppBOM.AppendBOMH_B.callLocal(this, headIn);
            // On failure no number exists, so the user goes back to the list with the message.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmBOM");
            }
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, "TFrmBOM.modify?tbNo=" + tbNo);
        }
    }

}
