package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SelectPage;
import site.obvoro.common.ui.SelectPageFactory;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TMake", name = "产品BOM表", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "王小明", date = "2024-03-25")
@SuppressWarnings("unused")
public class TFrmBOM extends CustomForm implements ShoppingForm {

    /**
     * 批次修改材料清单
     *
     * @return 跳转回批次修改页面
     */
    public IPage updateBOMPartList() {
        // The buffer is keyed by the page this method redirects to, so the message set below
        // appears on the batch-edit page and not on this request.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.batchUpdateBOMPartList")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先选择需要批次修改的BOM表！");
                return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPartList")
                        .put("submit", "true");
            }

            String procCode = getRequest().getParameter("procCode");
            String assNum = getRequest().getParameter("assNum");
            String baseNum = getRequest().getParameter("baseNum");
            String loseRate = getRequest().getParameter("loseRate");
            String fixedLoss = getRequest().getParameter("fixedLoss");
            String axleNum = getRequest().getParameter("axleNum");
            String remark = getRequest().getParameter("remark");
            DataSet dataSet = new DataSet();
            // These head values apply to every selected line alike. Raw request strings are passed
            // on, so a parameter the form did not send goes in as null.
            dataSet.head().setValue("ProcCode_", procCode);
            dataSet.head().setValue("AssNum_", assNum);
            dataSet.head().setValue("BaseNum_", baseNum);
            dataSet.head().setValue("LoseRate_", loseRate);
            dataSet.head().setValue("FixedLoss_", fixedLoss);
            dataSet.head().setValue("AxleNum_", axleNum);
            dataSet.head().setValue("Remark_", remark);
            for (String item : items) {
                // Each checkbox value must be "TBNo`It". Both parts are indexed, so a value with
                // no backtick throws instead of being skipped.
                String[] arr = item.split("`");
                dataSet.append();
                dataSet.setValue("TBNo_", arr[0]);
                dataSet.setValue("It_", arr[1]);
            }
            // The service receives the new values in the head and one row per selected BOM line.
            var svr = PdmServices.TAppBOM.modifyBOMHL1List.callLocal(this, dataSet);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "批次修改材料清单成功!");
            }
        }
        // The redirect is built after the try block has closed the buffer, so the message above is
        // written before the next page reads it.
        return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPartList").put("submit", "true");
    }

    /**
     * 删除BOM清单
     *
     * @return 跳转回批次修改页面
     */
    public IPage deleteBOMPartList() {
        // This uses the same buffer key as updateBOMPartList, so both actions report back on the
        // batch-edit page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.batchUpdateBOMPartList")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先选择需要批次删除的BOM表！");
                return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPartList")
                        .put("submit", "true");
            }
            var dataSet = new DataSet();
            for (String item : items) {
                // Same "TBNo`It" format as in updateBOMPartList. Values without a backtick fail
                // here too.
                String[] arr = item.split("`");
                dataSet.append().setValue("TBNo_", arr[0]).setValue("It_", arr[1]);
            }
            var svr1 = PdmServices.TAppBOM.DeleteBOMPartList.callLocal(this, dataSet);
            if (svr1.isFail())
                buff.setValue("msg", svr1.message());
            else
                buff.setValue("msg", "删除成功！");
        }
        return new RedirectPage(this, "TFrmBOM.batchUpdateBOMPartList").put("submit", "true");
    }

    public IPage exportDetail() throws WorkingException {
        String tbNo = getRequest().getParameter("tbNo");
        // An empty BOM number stops the export before anything is queued.
        if (Utils.isEmpty(tbNo)) {
            throw new RuntimeException("tbNo is null");
        }
        return new ExportExcelQueue(this, PdmServices.TAppBOM.DownloadBOMH_B)
                .headIn("TBNo_", tbNo)
                .export("TFrmBOM.modify", "TFrmBOM.exportDetail");
    }

    /**
     * 批量生成BOM表
     *
     * @return 商品选择页面
     */
    public IPage multipleBOM() throws WorkingException, TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmBOM.multipleBOM");
        UICustomPage jspPage = (UICustomPage) gather.execute();
        jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modify-3.js");
        jspPage.addScriptCode(html -> {
            html.println("initNextStep();");
        });

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.multipleBOM")) {
            String bomNo = jspPage.getValue(buff, "bomNo");
            if (Utils.isEmpty(bomNo)) {
                throw new WorkingException("BOM 单号不允许为空");
            }

            // 清除已选商品
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // This only runs once a BOM number is present, because the check above throws first.
            // It empties the OM selection so the new product picks start from nothing.
            shop.delete(TBType.OM);
        }
        return jspPage;
    }

    public IPage nextStep() {
        // The buffer key "TFrmBOM.multipleBOM" is shared by nextStep, getDownloadBOMHL1,
        // batchDownloadBOMHL1, selectStuff and replaceStuff. Values such as bomNo, it, tbNoList
        // and replacetbNo pass between these steps through it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.multipleBOM")) {
            JsonPage jsonPage = new JsonPage(this);
            String bomNo = buff.getString("bomNo");
            Map<String, Object> rm = new HashMap<>();
            rm.put("ok", false);

            String[] products = getRequest().getParameterValues("products");
            if (products == null || products.length == 0) {
                rm.put("msg", "商品不允许为空！");
                return jsonPage.setData(rm);
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", bomNo);
            for (String product : products) {
                // Products are de-duplicated, so selecting the same code twice produces one row.
                // For example, [A, B, A] sends A and B.
                if (!dataIn.locate("PartCode_", product)) {
                    dataIn.append().setValue("PartCode_", product);
                }
            }
            ServiceSign svr = PdmServices.TAppBOM.multipleBOM.callLocal(this, dataIn);
            if (svr.isFail()) {
                rm.put("msg", svr.message());
            } else {
                // The url and ok=true are set only on success. The client gets the message either
                // way.
                rm.put("url", "TFrmBOM.getDownloadBOMHL1");
                rm.put("ok", true);
                rm.put("msg", "批量生成BOM成功！");
            }
            // The service output is stored even when the call failed. batchDownloadBOMHL1 later
            // loads it as its input list.
            buff.setValue("tbNoList", svr.dataOut().json());
            return jsonPage.setData(rm);
        }
    }

    /**
     * 材料清单
     *
     * @return 材料清单页面
     */
    public IPage getDownloadBOMHL1() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        header.setPageTitle("材料清单");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.multipleBOM")) {
            String tbNo = jspPage.getValue(buff, "bomNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("单号不允许为空！");
                return jspPage;
            }

            // 调用服务接口获取材料清单详情
            ServiceSign svr = PdmServices.TAppBOM.DownloadBOMH_L1.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            StringField it = new StringField(grid, "序", "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            DescSpecField Col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            Col1.setShortName("");
            StringField Col6 = new StringField(grid, "单位", "Unit_", 2);
            new StringField(grid, "制程代码", "ProcCode_", 4);
            StringField Col2 = new StringField(grid, "制程名称", "ProcName_", 4);
            DoubleField Col3 = new DoubleField(grid, "用量", "AssNum_", 4);
            Col3.getEditor().setOnUpdate("onGridEdit()");
            DoubleField Col4 = new DoubleField(grid, "底数", "BaseNum_", 4);
            Col4.getEditor().setOnUpdate("onGridEdit()");
            DoubleField Col5 = new DoubleField(grid, "损耗率", "LoseRate_", 4);
            Col5.getEditor().setOnUpdate("onGridEdit()");
            DoubleField Col7 = new DoubleField(grid, "固定损耗", "FixedLoss_", 4);
            Col7.getEditor().setOnUpdate("onGridEdit()");
            DoubleField Col8 = null;
            // The axle-count column exists only for this one corp number. Col8 stays null for
            // every other corp.
            if ("224023".equals(getCorpNo())) {
                Col8 = new DoubleField(grid, "轴数", "AxleNum_");
                Col8.getEditor().setOnUpdate("onGridEdit()");
            }
            // 操作按钮
            OperaField opera = new OperaField(grid);
            opera.setValue("差异");
            opera.setShortName("");
            opera.createUrl((record, url) -> {
                url.setSite("TFrmBOM.batchDownloadBOMHL1");
                // The line number goes to the difference page. That page reads it as "it" and
                // compares that line across the generated BOMs.
                url.putParam("it", record.getString("It_"));
            });
            // Only phones get an explicit line layout. The process-code column is not placed in
            // any of these lines.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, Col1, opera);
                grid.addLine().addItem(Col6, Col2).setTable(true);
                grid.addLine().addItem(Col3, Col4).setTable(true);
                grid.addLine().addItem(Col5, Col7).setTable(true);
                // This must repeat the corp test above, because Col8 is null for other corps.
                if ("224023".equals(getCorpNo())) {
                    grid.addLine().addItem(Col8).setTable(true);
                }
            }
            //底部功能条
            UIToolbar toolbar = jspPage.getToolBar(this);
            // 页面使用说明
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("材料清单");

            // The message is shown once and then blanked, so it does not reappear on the next
            // visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                //clear msg
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage batchDownloadBOMHL1() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOM", "产品BOM表");
        header.addLeftMenu("TFrmBOM.getDownloadBOMHL1", "材料清单");
        header.setPageTitle("差异材料清单");
        //底部功能条
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 页面使用说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("差异材料清单");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", "javascript:updateData('TFrmBOM.batchSaveData')");

        jspPage.addScriptFile("js/modifyDocument-7.js");
        jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modify-3.js");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.multipleBOM")) {
            String oldIt = jspPage.getValue(buff, "it");
            if ("".equals(oldIt)) {
                jspPage.setMessage("商品编号不允许为空！");
                return jspPage;
            }
            DataSet tbNoList = new DataSet();
            // This is the list saved by nextStep from the multipleBOM service. Setting It_ in its
            // head tells the service which line to compare.
            tbNoList.setJson(buff.getString("tbNoList"));
            tbNoList.head().setValue("It_", oldIt);

            ServiceSign svr = PdmServices.TAppBOM.batchDownloadBOMH_L1.callLocal(this, tbNoList);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            DescSpecField col7 = new DescSpecField(grid, "成品品名规格", "PartCode1_");
            col7.setShortName("");
            col7.setDescField("Desc1_");
            col7.setSpecField("Spec1_");
            TBLinkField col9 = new TBLinkField(grid, "单号", "TBNo_");
            col9.setWidth(0);

            StringField it = new StringField(grid, "次序", "It_", 3);
            it.setAlign("center");
            it.setShortName("");
            DescSpecField Col1 = new DescSpecField(grid, "品名规格", "PartCode_");
            Col1.setShortName("");
            StringField Col6 = new StringField(grid, "单位", "Unit_", 2);
            StringField Col2 = new StringField(grid, "制程名称", "ProcName_", 4);
            DoubleField Col3 = new DoubleField(grid, "用量", "AssNum_", 3);
            Col3.setReadonly(false);
            DoubleField Col4 = new DoubleField(grid, "底数", "BaseNum_", 3);
            Col4.setReadonly(false);
            DoubleField Col5 = new DoubleField(grid, "损耗率", "LoseRate_", 3);
            Col5.setReadonly(false);
            DoubleField Col9 = new DoubleField(grid, "固定损耗", "FixedLoss_", 3);
            Col9.setReadonly(false);
            DoubleField Col10 = null;
            // Same corp-only axle column as on the material list page. The phone layout below must
            // check the corp the same way.
            if ("224023".equals(getCorpNo())) {
                Col10 = new DoubleField(grid, "轴数", "AxleNum_", 3);
                Col10.setReadonly(false);
            }

            StringField col8 = new StringField(grid, "备注", "Remark_", 8);
            col8.setReadonly(false);
            // 操作按钮
            OperaField opera = new OperaField(grid);
            opera.setValue("替换");
            opera.setShortName("");
            opera.createUrl((record, url) -> {
                url.setSite("TFrmBOM.selectStuff");
                // The BOM number and part code of the row to replace are passed on to the material
                // selection page.
                url.putParam("replacetbNo", record.getString("TBNo_"));
                url.putParam("replacePart", record.getString("PartCode_"));
            });
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, Col1, opera);
                grid.addLine().addItem(Col6, Col2).setTable(true);
                grid.addLine().addItem(Col3, Col4).setTable(true);
                grid.addLine().addItem(Col5, Col9).setTable(true);
                if ("224023".equals(getCorpNo())) {
                    grid.addLine().addItem(Col10).setTable(true);
                }
            }

            UISheetHelp section2 = new UISheetHelp(toolbar);
            section2.addLine("差异材料清单");

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                //clear msg
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage selectStuff() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmBOM.selectStuff");
        UICustomPage jspPage = (UICustomPage) gather.execute();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.multipleBOM")) {
            // The return values are discarded. These calls are kept for their effect on buff, from
            // which replaceStuff reads replacetbNo.
            jspPage.getValue(buff, "replacePart");
            jspPage.getValue(buff, "replacetbNo");
        }

        jspPage.addScriptFile("js/base/product/bom/TFrmBOM_modify-3.js");
        jspPage.addScriptCode(html -> {
            html.println("initReplaceStuff();");
        });
        return jspPage;
    }

    public IPage replaceStuff() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.multipleBOM")) {
            // Only one product code is taken here, even though the parameter name matches the
            // multi-select one in nextStep.
            String partCode = getRequest().getParameter("products");
            Map<String, Object> rm = new HashMap<>();
            rm.put("ok", false);

            JspPageDialog jspDialog = new JspPageDialog(this);
            ShoppingHandle sh = new ShoppingHandle();
            List<ShopRecord> items = new ArrayList<>();
            items.add(new ShopRecord(partCode, 0.0, false));
            // The BOM number comes from the buffer filled by selectStuff, not from this request.
            replacePartCode(jspDialog, sh, items, buff.getString("replacetbNo"), buff);

            // The url and ok are set only when the replacement succeeded. The message is returned
            // in both cases.
            if (sh.isResult()) {
                rm.put("url", "TFrmBOM.batchDownloadBOMHL1");
                rm.put("ok", sh.isResult());
            }
            rm.put("msg", sh.getMsg());
            return new JsonPage(this).setData(rm);
        }
    }

    public IPage saveData() {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOM.modify")) {
            // The BOM number comes from the buffer keyed "TFrmBOM.modify", not from the request.
            String tbNo = buff.getString("tbNo");
            // The stored BOM is reloaded so that its body lines come from the server. Only the
            // head is taken from the posted data.
            var svr1 = PdmServices.TAppBOM.DownloadBOMH_B.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                return new JsonPage(this).setData(rm);
            }
            DataSet dataOut = svr1.dataOut();
            dataOut.head().copyValues(dataSet.head());
            // This stores a boolean saying whether the client sent a value for the field, not the
            // value itself.
            dataOut.head().setValue("UpdatePartLevel_", dataSet.head().hasValue("UpdatePartLevel_"));
            var svr2 = PdmServices.TAppBOM.ModifyBOMH_B.callLocal(this, dataOut);
            if (svr2.isFail())
                rm.setMessage(svr2.message());
            else {
                rm.setResult(true);
                rm.setMessage("保存成功！");
            }
            return new JsonPage(this).setData(rm);
        }
    }

    public IPage batchSaveData() {
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        DataSet headIn = new DataSet();
        // Only the listed fields are copied, so any other columns the client posts are not
        // forwarded to the service.
        while (dataSet.fetch()) {
            headIn.append().copyRecord(dataSet.current(),
                    "TBNo_", "It_", "AssNum_", "BaseNum_", "LoseRate_", "FixedLoss_", "AxleNum_", "Remark_");
        }

        var svr = PdmServices.TAppBOM.batchModifyBOMH_L1.callLocal(this, headIn);
        if (svr.isFail())
            rm.setMessage(svr.message());
        else {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        }
        return new JsonPage(this).setData(rm);
    }

    public IPage exportPdf() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, PdmServices.TAppRptBomDetail.GetBOMReportDetail.id());
        if (svr.exec("TBNo_", tbNo)) {
            TranBOMReport export = new TranBOMReport(this, getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
        // This returns null because either exporter writes directly to the response.
        return null;
    }

    public IPage batchExportBom() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TFrmBOM", "TFrmBOM.batchExportBom");
    }


}
