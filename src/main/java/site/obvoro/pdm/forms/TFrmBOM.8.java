package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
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
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.DefaultProcCode;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Product BOM page. The methods here add parts, replace a part, or add processes to one BOM
 * identified by its number.
 */
@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-03-25")
public class TFrmBOM extends CustomForm implements ShoppingForm {

    /**
     * Appends the selected parts as finished-product rows of BOM tbNo. Codes already present are
     * reported and skipped, and the whole set is saved in one call.
     */
    private void bomAppendBody(ShoppingHandle sh, List<ShopRecord> items, String tbNo) {
        ServiceSign sign;
        // 1、加载BOM数据
        sign = PdmServices.TAppBOM.DownloadBOMH_B.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (sign.isFail()) {
            sh.addMessage(sign.message());
            return;
        }
        DataSet dataOut = sign.dataOut();

        // 2、设置主档
        DataSet dataIn = new DataSet();
        // appendDataSet brings over only the body rows; the head is copied separately on the next
        // lines.
        dataIn.appendDataSet(dataOut);
        DataRow headIn = dataIn.head();
        headIn.copyValues(dataOut.head());

        StringBuilder msg = new StringBuilder();
        for (var item : items) {
            // The selected code may carry a suffix after a backtick; only the part before it is
            // the part code.
            String[] part = item.getPartCode().split("`");
            String partCode = part[0];
            if (dataOut.locate("PartCode_", partCode)) {
                msg.append(String.format("产品编号 %s 已存在，不用重复添加！", partCode));
                continue;
            }
            // Moves to the last row so the append lands after it. It_ then takes the new row's
            // record number.
            dataIn.setRecNo(dataIn.size());
            // 3、追加商品到BOM
            dataIn.append();
            dataIn.setValue("CorpNo_", this.getCorpNo());
            dataIn.setValue("PartCode_", partCode);
            dataIn.setValue("It_", dataIn.recNo());
            dataIn.setValue("Final_", false);
        }

        // 4、更新到数据库
        sign = PdmServices.TAppBOM.ModifyBOMH_B.callLocal(this, dataIn);
        if (sign.isFail()) {
            sh.addMessage(sign.message());
            return;
        }
        sh.addMessage("添加成功!" + msg.toString());
        sh.setResult(true);
        // The count reported here, and the one written below, is the total row count of dataIn:
        // existing rows plus new ones.
        sh.setNum(dataIn.size());

        // 记录采购的次数
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        shop.write(TBType.OM, tbNo, dataIn.size());
    }

    // 半成品添加（一级）
    private void bomHL1AppendBody(ShoppingHandle sh, List<ShopRecord> items, String tbNo) {
        // Adds the selected parts under the default process of BOM tbNo. Parts with a requested
        // position are inserted there, and the rest are appended at the end.
        ServiceSign sign;
        // 1、加载制程档
        sign = PdmServices.TAppBOM.DownloadBOMH_L1.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (sign.isFail()) {
            sh.addMessage(sign.message());
            return;
        }
        DataRow headOut = sign.dataOut().head();
        DataSet dataOut1 = sign.dataOut();

        // 1.1加载材料表
        sign = PdmServices.TAppBOM.GetBOMBDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (sign.isFail()) {
            sh.addMessage(sign.message());
            return;
        }
        DataSet dataOut2 = sign.dataOut();

        // 2、设置主档
        DataSet dataIn2 = new DataSet(); // 插入新增的制程
        DataRow headIn = dataIn2.head();
        headIn.copyValues(headOut);

        String msg = "";
        // A duplicate is judged by the pair of part code and this default process, not by part
        // code alone.
        String defProcCode = DefaultProcCode.getSetup(this);

        DataSet data1 = new DataSet();// 用于存放需要插进原有制程
        DataSet notItData = new DataSet();// 用于存放不带序号的商品

        for (var item : items) {
            double num = item.getNum();
            String[] part = item.getPartCode().split("`");
            String partCode = part[0];
            int newIt = 0;
            // The text after the backtick is the requested position. parseInt throws on a
            // non-numeric suffix, and 0 means no position was given.
            if (part.length > 1) {
                newIt = Integer.parseInt(part[1]);
            }

            // 判断该商品在BOM表是否已存在
            if (dataOut2.locate("PartCode_", partCode)) {
                msg += String.format("商品 %s 已存在于产品BOM表成品中，无法增加！<br/>", partCode);
            }
            // 判断该商品在该生产制程是否已存在
            if (dataOut1.locate("PartCode_;ProcCode_", partCode, defProcCode)) {
                msg += String.format("商品编号 %s 已存在相应制程 %s，不用重复添加！", partCode, defProcCode);
            }
            if (!"".equals(msg)) {
                continue;
            }

            // 加载该商品资料
            sign = StockServices.TAppPartStock.SelectProduct.callLocal(this, DataRow.of("PartCode_", partCode));
            if (sign.isFail()) {
                sh.addMessage(sign.message());
                return;
            }
            DataSet data = sign.dataOut();

            DataRow row = new DataRow();
            row.setValue("CorpNo_", getCorpNo());
            row.setValue("TBNo_", tbNo);
            row.setValue("ProcCode_", defProcCode); // 默认生产制程
            row.setValue("PartCode_", partCode);
            row.setValue("AssNum_", num);
            row.setValue("BaseNum_", 1);
            row.setValue("LoseRate_", 0);
            row.setValue("FixedLoss_", 0);
            row.setValue("AxleNum_", 0);
            row.setValue("Unit_", data.getString("Unit_"));
            row.setValue("Final_", false);
            row.setValue("AppUser_", getUserCode());
            row.setValue("AppDate_", new Datetime());
            row.setValue("UpdateUser_", getUserCode());
            row.setValue("UpdateDate_", new Datetime());
            row.setValue("newIt_", newIt);

            if (newIt == 0) {
                notItData.append().copyRecord(row);
            } else {
                data1.append().copyRecord(row);
            }
        }

        // 把需要插队的根据it排序，从小到大
        data1.setSort("newIt_");

        // Each queued row is placed at its requested position by shifting every existing row whose
        // It_ is at or above it. For example, with It_ 1,2,3 and newIt 2 the old rows become 1,3,4
        // and the new row takes 2. Rows inserted earlier in this loop are shifted too, so the
        // ascending sort keeps later positions relative to the list already built.
        while (data1.fetch()) {
            int newIt = data1.getInt("newIt_");
            // When dataOut1 reports eof, nothing is shifted and the row's It_ is its record number
            // within data1.
            if (dataOut1.eof()) {
                data1.setValue("It_", data1.recNo());
                dataOut1.append().copyRecord(data1.current());
                continue;
            }
            // Rewinds before fetching so every row in dataOut1 is compared, including ones
            // appended by earlier passes.
            dataOut1.first();
            while (dataOut1.fetch()) {
                // 将大于等于要插入的部分的原有的商品的序号加1
                if (newIt <= dataOut1.getInt("It_")) {
                    dataOut1.setValue("It_", (dataOut1.getInt("It_") + 1));
                }
            }
            data1.setValue("It_", newIt);
            dataOut1.append().copyRecord(data1.current());
        }

        // 把不带序号的直接插到原来的后面
        while (notItData.fetch()) {
            // The row is numbered one past the current count before it is appended. With 5 rows it
            // gets It_ 6, which stays contiguous only if existing numbering runs 1..n.
            notItData.setValue("It_", dataOut1.size() + 1);
            dataOut1.append().copyRecord(notItData.current());
        }

        // 3、更新到数据库
        sign = PdmServices.TAppBOM.ModifyBOMH_L1.callLocal(this, dataOut1);
        if (sign.isFail()) {
            sh.addMessage(sign.message());
            return;
        }

        // Rows that passed the checks are already saved at this point even when msg is non-empty.
        // In that case only msg is reported and the result is not set to true.
        if (!"".equals(msg)) {
            sh.addMessage(msg);
        } else {
            sh.addMessage("添加成功！");
            sh.setResult(true);
            sh.setNum(dataOut1.size());
        }
    }

    // 替换bom原有部件
    private void replacePartCode(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items, String tbNo,
            MemoryBuffer buff) {
        // Replaces one part of BOM tbNo with the single selected item, keeping that row's position
        // and quantities.
        ServiceSign sign;
        // Code of the existing BOM part to be replaced, read from the page buffer.
        String replacePart = jspPage.getValue(buff, "replacePart");

        // Replacement swaps exactly one existing part for one new part, so any other selection
        // count is rejected before loading.
        if (items.size() != 1) {
            sh.addMessage("请您一次只选择一个商品进行替换！");
            return;
        }
        // 1、加载制程档
        sign = PdmServices.TAppBOM.DownloadBOMH_L1.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (sign.isFail()) {
            sh.addMessage(sign.message());
            return;
        }
        DataRow headOut = sign.dataOut().head();
        DataSet dataOut1 = sign.dataOut();

        // 1.1加载材料表，避免商品重复使用
        sign = PdmServices.TAppBOM.GetBOMBDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (sign.isFail()) {
            sh.addMessage(sign.message());
            return;
        }
        DataSet dataOut2 = sign.dataOut();

        // 2、设置主档
        DataSet dataIn = new DataSet();
        dataIn.appendDataSet(dataOut1);
        DataRow headIn = dataIn.head();
        headIn.copyValues(headOut);

        String msg = "";
        String newPartCode = "";
        for (var item : items) {
            String[] part = item.getPartCode().split("`");
            newPartCode = part[0];

            // 判断该商品在BOM表是否已存在
            if (dataOut2.locate("PartCode_", newPartCode)) {
                msg += String.format("商品 %s 已存在于产品BOM表成品中，无法替换！<br/>", newPartCode);
            }
            if (!"".equals(msg)) {
                continue;
            }
            // locate positions the cursor on the row being replaced, so the setValue calls below
            // edit that row.
            if (dataIn.locate("PartCode_", replacePart)) {
                // 加载该商品资料
                sign = StockServices.TAppPartStock.SelectProduct.callLocal(this,
                        DataRow.of("PartCode_", newPartCode));
                if (sign.isFail()) {
                    sh.addMessage(sign.message());
                    return;
                }
                DataSet data = sign.dataOut();

                dataIn.setValue("PartCode_", newPartCode);
                dataIn.setValue("Unit_", data.getString("Unit_"));
                dataIn.setValue("UpdateDate_", new Datetime());
                dataIn.setValue("UpdateUser_", getUserCode());
                dataIn.setValue("ReplacePart", "true");
            }
        }

        if (!"".equals(msg)) {
            sh.addMessage(msg);
        } else {
            // 3、更新到数据库
            dataIn.head().setValue("ReplacePart", true);
            sign = PdmServices.TAppBOM.ModifyBOMH_L1.callLocal(this, dataIn);
            if (sign.isFail()) {
                sh.addMessage(sign.message());
            } else {
                sh.setResult(true);
                sh.addMessage(String.format("商品 %s 已成功替换为商品 %s ！", replacePart, newPartCode));
            }
        }
    }

    // 选择生产制程
    public IPage selectProcCode() {
        // Lists enabled processes with checkboxes. The form posts the ticked ones to
        // bomHL2AppendBody.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        header.addLeftMenu("TFrmBOM.modify", "修改产品BOM表");
        header.addLeftMenu("TFrmBOM.downloadBOMHL2", "修改生产制程清单");
        header.setPageTitle("选择生产制程");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkProcCode");
        footer.addButton("加入", "javascript:submitForm('form2');");

        // The buffer is keyed to "TFrmBOM.modify" and shared with bomHL2AppendBody. It carries
        // tbNo into that method and the result message back across the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
                html.print("trPosition();");
            });

            // 查询条件
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBOM.selectProcCode");
            StringField fdSearchText = new StringField(search, "查询条件", "SearchText_");
            fdSearchText.setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();
            DataRow headIn = new DataRow();
            headIn.copyValues(search.current());
            headIn.setValue("Disable_", false); // 只查询启用的制程

            // 服务参数
            ServiceSign svr = PdmServices.TAppBOM.SearchBOMProcess.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("TFrmBOM.bomHL2AppendBody");
            // 设置列表
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            AbstractField fdSelect = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
            fdSelect.createText((rs, html) -> {
                String code = rs.getString("Code_");
                double procUP = rs.getDouble("ProcUP_");
                double makeUP = rs.getDouble("MakeUP_");
                String remark = rs.getString("Remark_");

                // The checkbox value packs code, process price, make price and remark joined by
                // "=". bomHL2AppendBody splits it back on "=" as arr[0]..arr[3], so the order here
                // must match that parsing.
                html.print("<input type=\"checkbox\" name=\"chkProcCode\" id=\"%s\" value=\"%s=%s=%s=%s\"/>",
                        escapeAttr(code), escapeAttr(code), procUP, makeUP, escapeAttr(remark));
            });
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "制程代码", "Code_", 6);
            col1.setShortName("代码");
            StringField col2 = new StringField(grid, "制程名称", "Name_", 6);
            col2.setShortName("名称");
            AbstractField col3 = new DoubleField(grid, "加工单价", "ProcUP_", 4);
            AbstractField col4 = new DoubleField(grid, "制费单价", "MakeUP_", 4);
            AbstractField col5 = new StringField(grid, "备注", "Remark_", 12);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, it, col1, col2);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("添加生产制程到生产制程清单");
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                // Clearing the message after showing it means it appears only once.
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Makes a value fit inside a double-quoted HTML attribute. The ampersand is replaced first so
     * the entities added afterwards are not escaped a second time, and null is returned as null.
     */
    private static String escapeAttr(String text) {
        if (text == null)
            return null;
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Appends the ticked processes to the process list of the BOM whose number is in the buffer.
     * Both outcomes redirect, so the message travels through the buffer.
     */
    public IPage bomHL2AppendBody() {
        JspPageDialog jspPage = new JspPageDialog(this);
        // 1、取得待增加的生产制程
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            ServiceSign sign;
            // This is null when no checkbox was ticked.
            String[] procCodes = this.getRequest().getParameterValues("chkProcCode");
            if (procCodes == null) {
                buff.setValue("msg", "请先选择需要加入生产制程清单的生产制程！");
                return new RedirectPage(this, "TFrmBOM.selectProcCode");
            }

            String tbNo = jspPage.getValue(buff, "tbNo");
            // 2、加载资料
            // 加载产品BOM表档资料
            sign = PdmServices.TAppBOM.DownloadBOMH_B.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (sign.isFail()) {
                buff.setValue("msg", sign.message());
                return new RedirectPage(this, "TFrmBOM.selectProcCode");
            }
            DataSet dataOut1 = sign.dataOut();
            // 加载生产制程清单
            sign = PdmServices.TAppBOM.DownLoadBOMH_L2.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (sign.isFail()) {
                buff.setValue("msg", sign.message());
                return new RedirectPage(this, "TFrmBOM.selectProcCode");
            }
            DataSet dataOut2 = sign.dataOut();

            DataSet dataIn = new DataSet();

            // Body rows come from the process list, while the head is taken from the BOM download.
            dataIn.appendDataSet(dataOut2);
            DataRow headIn = dataIn.head();
            headIn.copyValues(dataOut1.head());

            // 3、重复检索
            StringBuilder msg = new StringBuilder();
            for (String procCode : procCodes) {
                // arr[0] is the process code, arr[1] and arr[2] are the two unit prices, and
                // arr[3] is the remark, which may be absent.
                String[] arr = procCode.split("=");

                if (dataOut2.locate("ProcCode_", arr[0])) {
                    msg.append(String.format("生产制程代码 %s 已存在，不用重复增加！", arr[0]));
                    continue;
                }
                dataIn.setRecNo(dataIn.size());

                // 4、追加生产制程
                int it = dataIn.eof() ? 1 : dataIn.getInt("It_") + 1;
                dataIn.append();
                dataIn.setValue("ProcCode_", arr[0]);
                dataIn.setValue("It_", it);
                dataIn.setValue("ProcUP_", arr[1]);
                dataIn.setValue("MakeUP_", arr[2]);
                dataIn.setValue("Remark_", arr.length > 3 ? arr[3] : "");
            }
            sign = PdmServices.TAppBOM.ModifyBOMH_L2.callLocal(this, dataIn);
            if (sign.isFail()) {
                buff.setValue("msg", sign.message());
                return new RedirectPage(this, "TFrmBOM.selectProcCode");
            }
            buff.setValue("msg", "添加成功！" + msg.toString());
            return new RedirectPage(this, "TFrmBOM.downloadBOMHL2");
        }

    }
}
