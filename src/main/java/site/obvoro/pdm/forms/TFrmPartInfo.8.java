package site.obvoro.pdm.forms;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.CsmCommonTools;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.LinkShopInfoEntity;
import site.obvoro.common.core.entity.PartSyncInfoEntity;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.csm.queue.QueueSyncPart;
import site.obvoro.common.pdm.bo.Class1Record;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.scm.ScmServices;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;

@Webform(module = "Pdm", name = "商品资料维护", group = MenuGroupEnum.日常操作)
@Permission("base.product.manage")
@Component
@Scope("prototype")
@LastModified(main = "王小明", name = "陈大伟", date = "2024-03-28")
public class TFrmPartInfo extends CustomForm implements BuildRecord, IimportExcel {

    private void partSyncExcelAppend(DataSet data, UIForm form, String objType)
            throws IllegalArgumentException, SecurityException {
        // The buffer is cleared first so results of an earlier import are not mixed with this run.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmPartInfo.class.getSimpleName() + ".importPartSyncExcel")) {
            buff.clear();

            Map<String, List<String>> msgMap = new HashMap<>();
            msgMap.put("success", new ArrayList<>());
            msgMap.put("fail", new ArrayList<>());
            msgMap.put("ignore", new ArrayList<>());

            DataSet success = new DataSet();
            DataSet fail = new DataSet();
            DataSet ignore = new DataSet();

            data.first();
            while (data.fetch()) {
                // The shop is matched by its name from the sheet; an unknown name fails the row
                // and moves on.
                LinkShopInfoEntity shopInfo = EntityOne.open(this, LinkShopInfoEntity.class, where -> {
                    where.eq("shop_name_", data.getString("shop_name_"));
                }).get();
                if (shopInfo == null) {
                    fail.append().copyRecord(data.current());
                    msgMap.get("fail").add("找不到对应店铺" + data.getString("shop_name_"));
                    continue;
                }

                String code_ = data.getString("code_");
                // Only parts with Status_ 1 count as found.
                EntityOne<PartinfoEntity> part = EntityOne.open(this, PartinfoEntity.class, where -> {
                    where.eq("Code_", code_).eq("Status_", 1);
                });
                if (part.isEmpty()) {
                    fail.append().copyRecord(data.current());
                    msgMap.get("fail").add("找不到商品编码" + code_);
                    continue;
                }

                // Keyed by shop code and part code, so importing the same pair again updates the
                // existing link instead of adding a second one.
                EntityOne.open(this, PartSyncInfoEntity.class, shopInfo.getShop_code_(), code_)
                        .update(item -> item.setCode_(code_)).orElseInsert(item -> {
                            item.setShop_code_(shopInfo.getShop_code_());
                            item.setCode_(code_);
                        });

                String msg = String.format("[%s,%s,%s]导入成功！", data.getString("shop_name_"), shopInfo.getShop_code_(), code_);
                msgMap.get("success").add(msg);
                success.append().copyRecord(data.current());
            }

            new UIText(form).setText("<p>导入成功:</p>");
            new UIText(form).setText("<textarea rows='5' style='width: 60%' readonly='readonly' class='improtArea'>" + getListString(msgMap.get("success")) + "</textarea>");
            new UIText(form).setText("<p>导入失败:</p>");
            new UIText(form).setText("<textarea rows='5' style='width: 60%;color: red' readonly='readonly' class='improtArea'>" + getListString(msgMap.get("fail")) + "</textarea>");
            new UIText(form).setText("<p>重复导入忽略:</p>");
            new UIText(form).setText("<textarea rows='5' style='width: 60%;color: red' readonly='readonly' class='improtArea'>" + getListString(msgMap.get("ignore")) + "</textarea>");

            // The row sets are stored as JSON in the buffer alongside the messages shown on the
            // form.
            buff.setValue("success", success.json());
            buff.setValue("fail", fail.json());
            buff.setValue("ignore", ignore.json());
        }
    }

    public IPage importAttributeExcel() {
        UICustomPage jspChildPage = new UICustomPage(this);
        UIHeader header = jspChildPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", "商品资料维护");
        header.setPageTitle("导入商品属性");
        String msg = "";
        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmPartInfo.importAttributeExcel");
            imp.init();
            // Rows are processed only when the posted importFile flag is the string "true".
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dset = imp.dataSet();
                if (dset.eof()) {
                    jspChildPage.setMessage("请先选择需要导入的文件！");
                } else {
                    while (dset.fetch()) {
                        DataSet data = imp.readFileData(dset.current());
                        DataSet dataIn = new DataSet();
                        data.first();
                        while (data.fetch()) {
                            dataIn.append();
                            dataIn.setValue("PartCode_", data.getString("Code_"));
                            dataIn.setValue("Volume_", data.getString("Volume_"));
                            dataIn.setValue("Weight_", data.getString("Weight_"));
                        }
                        ServiceSign svr = StockServices.TAppPartStock.updateAttribute.callLocal(this, dataIn);
                        if (svr.isFail()) {
                            // Each file overwrites msg, so only the result of the last file is
                            // reported.
                            msg = svr.message();
                        } else {
                            msg = "商品属性更新成功！";

                        }
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // Row and column from the exception are zero-based; row 0, column 2 is shown as
            // "第1行第3列".
            msg = String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage());
        } catch (Exception e) {
            msg = e.getMessage();
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmPartInfo.class.getSimpleName())) {
            // Each ' in the message is stored as \'.
            buff.setValue("msg", msg.replaceAll("'", "\\\\'"));
        }
        return new RedirectPage(this, "TFrmPartInfo");
    }

    /**
     * Joins with newlines and no trailing separator; an empty list gives an empty string.
     */
    private String getListString(List<String> list) {
        StringBuilder item = new StringBuilder();
        for (String str : list) {
            if (item.length() > 0) {
                item.append("\n").append(str);
            } else {
                item.append(str);
            }
        }
        return item.toString();
    }

    private List<Brand_Recoder> getBrand_List(String brand) throws DataValidateException, WorkingException {
        List<Brand_Recoder> items = new ArrayList<>();
        ServiceSign svr = ScmServices.TAppSCMBrand.GetBrandList.callLocal(this);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet dataOut = svr.dataOut();
        // Stops with this message when the service returns no brands at all.
        DataValidateException.stopRun("您还未建立任何商品品牌，请先建立品牌基本资料或者从外部XLS文档导入！", dataOut.eof());
        dataOut.first();
        while (dataOut.fetch()) {
            String value = dataOut.getString("Brand_");
            Brand_Recoder item = new Brand_Recoder(value, value);

            // Only the entry equal to the given brand is marked selected; a null brand marks none.
            if (value.equals(brand)) {
                item.setSelected(item.getCode().equals(brand));
            }
            items.add(item);
        }
        return items;
    }

    private List<Class1Record> getClass1_List(String class1) throws WorkingException {
        List<Class1Record> items = new ArrayList<>();
        // Class names come from the central service, not the local corp.
        ServiceSign svr = AdminServices.SvrPartClass.GetNameList.callRemote(new CenterToken(this));
        if (svr.isFail()) {
            throw new WorkingException(svr.dataOut().message());
        }

        DataSet dataOut = svr.dataOut();
        while (dataOut.fetch()) {
            String value = dataOut.getString("Name_");
            Class1Record item = new Class1Record(value, value);
            // Only the entry equal to class1 is marked selected.
            if (value.equals(class1)) {
                item.setSelected(item.getCode().equals(class1));
            }
            items.add(item);
        }
        return items;
    }

    private List<String> getBoxUnit_List() {
        List<String> items = new ArrayList<>();
        items.add("箱");
        items.add("盒");
        items.add("袋");
        items.add("包");
        items.add("瓶");
        return items;
    }

    private String getPage() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmPartInfo.class.getSimpleName())) {
            return "?pageno=" + buff.getInt("partInfoPage");
        }
    }

    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TFrmPartInfo", "商品资料维护");
        page.setOwnerPage("TFrmPartInfo");
        page.setAction(TFrmPartInfo.class.getSimpleName() + ".setCustomGrid");
        page.call();
        return page;
    }

    public IPage exportBatchPart() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TFrmPartInfo", TFrmPartInfo.class.getSimpleName() + ".exportBatchPart");
    }

    public IPage importBatchPartExcel() {
        UICustomPage jspPage = new UICustomPage(this);
        String msg = "";
        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmPartInfo.importBatchPartExcel");
            imp.init();
            if ("true".equals(imp.dataSet().head().getString("importBatchPartFile"))) {
                DataSet dataSet = imp.dataSet();
                if (dataSet.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        data.first();
                        while (data.fetch()) {
                            // A barcode longer than 18 characters throws and stops the import;
                            // rows already sent to the service stay updated.
                            if (data.getString("OldBarcode_").length() > 18) {
                                throw new DataValidateException(String.format("旧条码 %s 长度不能大于18", data.getString("OldBarcode_")));
                            }
                            DataSet dataIn = new DataSet();
                            dataIn.append();
                            dataIn.setValue("CorpNo_", this.getCorpNo());
                            dataIn.copyRecord(data.current());
                            // These flags arrive as text; only "Y" becomes true, anything else,
                            // including empty, becomes false.
                            dataIn.setValue("ForbidPur_", "Y".equals(dataIn.getString("ForbidPur_")));
                            dataIn.setValue("ForecastCountMRP_", "Y".equals(dataIn.getString("ForecastCountMRP_")));
                            dataIn.setValue("Exchange_", "Y".equals(dataIn.getString("Exchange_")));
                            dataIn.setValue("BoxPurchase_", "Y".equals(dataIn.getString("BoxPurchase_")));
                            dataIn.setValue("UseLotNumber_", "Y".equals(dataIn.getString("UseLotNumber_")));
                            dataIn.setValue("AllowDiscount_", "Y".equals(dataIn.getString("AllowDiscount_")));
                            // Each sheet row is a separate service call; msg keeps only the
                            // outcome of the last row.
                            ServiceSign svr = StockServices.TAppPartStock.Update_Price.callLocal(this, dataIn);
                            if (svr.isFail()) {
                                msg = svr.message();
                            } else {
                                msg = "商品资料批次维护完成！";

                            }
                        }
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // Zero-based position from the exception, shown 1-based.
            msg = String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage());
        } catch (Exception e) {
            msg = e.getMessage();
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmPartInfo.class.getSimpleName())) {
            buff.setValue("msg", msg.replaceAll("'", "\\\\'"));
        }
        return new RedirectPage(this, "TFrmPartInfo");
    }

    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            buff.setValue("command", "printFile");
            buff.setValue("tb", "");
            String printType, choiceType;
            String type = getRequest().getParameter("type");
            // idCode1 and idCode2 both print inner box barcodes and differ only in choice.
            if ("idCode1".equals(type)) {
                buff.setValue("printClassName", "TRptInBoxBarcode");
                printType = "print1";
                choiceType = "0";
            } else if ("idCode2".equals(type)) {
                printType = "print1";
                choiceType = "1";
                buff.setValue("printClassName", "TRptInBoxBarcode");
            } else if ("idCode3".equals(type)) {
                printType = "print2";
                choiceType = "0";
                buff.setValue("printClassName", "TRptOutBoxBarcode");
            } else {
                printType = "print2";
                choiceType = "1";
                buff.setValue("printClassName", "TRptPrintBarcodeSize");
            }

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("exportKey"));
            // printClassName has to be stored in every branch above, because its value is used
            // here as the key for type.
            params.put(buff.getString("printClassName"), type);
            params.put("type", printType);
            params.put("choice", choiceType);
            params.put("code", getRequest().getParameter("code"));
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());

            buff.setValue("lastUrl", "TFrmPartInfo");
            buff.setValue("codes", getRequest().getParameter("code"));
            buff.setValue("codeAndNum", "");
            buff.setValue("type", type);
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    public IPage printBarCodePDF() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmPartInfo.class.getSimpleName())) {
            StringBuilder code = new StringBuilder();
            // The code parameter is a JSON array of strings; ["A","B"] is passed on as "A,B," with
            // a trailing comma.
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("code"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }
            String type = this.getRequest().getParameter("type");
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (svr.exec("Code_", code.toString(), "Type_", type)) {
                DataSet dataOut = svr.dataOut();
                ExportPdf export = new ExportPdf(this, getResponse());
                // The PDF template follows the same type values as sendPrint, with the same
                // fallback for unknown types.
                if ("idCode1".equals(type)) {
                    export.setTemplateId("PrintIDCodeTemplate");
                } else if ("idCode2".equals(type)) {
                    export.setTemplateId("PrintBarcodeTemplate");
                } else if ("idCode3".equals(type)) {
                    export.setTemplateId("PrintBoxCodeTemplate");
                } else {
                    export.setTemplateId("PrintOldBarcodeTemplate");
                }
                export.getTemplate().setDataSet(dataOut);
                export.export();
                // The PDF has been written straight to the response, so there is no page to
                // return.
                return null;
            } else {
                // On failure the service message is left in the buffer for the main page to show
                // after the redirect.
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
        }
    }

    public IPage syncPartToCsm() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmPartInfo.class.getSimpleName())) {
            String[] items = getRequest().getParameterValues("checkBoxName");

            MysqlQuery dataSet = new MysqlQuery(this);
            dataSet.add("select * from %s", "PartInfo");
            SqlWhere where = dataSet.addWhere().eq("CorpNo_", getCorpNo());
            // When no checkbox is ticked, every part of the current corp is selected.
            if (items != null && items.length > 0) {
                where.in("Code_", Arrays.asList(items));
            }
            where.build();
            // For this corp number only rows whose Code_ equals SpecMD5_ are synced.
            if ("131001".equals(getCorpNo())) {
                dataSet.add("and Code_=SpecMD5_");
            }
            // Rows with Used_ 2 or a negative UPControl_ are never synced.
            dataSet.add("and Used_ <> 2 and UPControl_>-1");
            dataSet.openReadonly();

            BatchCache<PartinfoEntity> cache = EntityQuery.findBatch(this, PartinfoEntity.class);

            DataSet xinghao = new DataSet();
            DataSet zixiang = new DataSet();
            while (dataSet.fetch()) {
                int classify = dataSet.getInt("Classify_");
                String code = dataSet.getString("PartCode_");
                // Classify_ 1 rows go into xinghao once per PartCode_; a later duplicate code is
                // not added again.
                if (classify == 1 && !xinghao.locate("PartCode_", code)) {
                    xinghao.append().copyRecord(dataSet.current());
                }
                // A Classify_ 2 row is queued in zixiang before its model is looked up, so it is
                // still synced even when the model cannot be found.
                if (classify == 2) {
                    zixiang.append().copyRecord(dataSet.current());
                    // After append and copyRecord the current row of zixiang is the row just
                    // copied, so this reads the Marque_ of the current source record.
                    String marque = zixiang.getString("Marque_");
                    if (!xinghao.locate("PartCode_", marque)) {
                        // A model that is not among the selected rows is loaded through the batch
                        // cache so it can be synced ahead of its items.
                        PartinfoEntity marquePart = cache.get(marque).get();
                        // A missing model only skips adding it to xinghao; the item row stays in
                        // zixiang.
                        if (marquePart == null) {
                            continue;
                        }
                        xinghao.append().current().loadFromEntity(marquePart);
                    }
                } else {
                    zixiang.append().copyRecord(dataSet.current());
                }
            }
            String asyncCorpNo = getRequest().getParameter("asyncCorpNo");
            // Models are pushed in full before any zixiang row, so each pass sends its own
            // batches.
            DataSet syncDS = new DataSet();
            xinghao.first();
            while (xinghao.fetch()) {
                syncDS.append().copyRecord(xinghao.current());
                if (syncDS.current().hasValue("CWCode_")) {
                    // CWCode_ is replaced by the exchanged code, or by an empty string when there
                    // is none.
                    String cwCode = CsmCommonTools.exchangeCWCode(this, syncDS.getString("CWCode_")).orElse("");
                    syncDS.setValue("CWCode_", cwCode);
                }
                // push in batches of 20 records, plus the remainder at the end
                if (syncDS.size() >= 20 || xinghao.recNo() == xinghao.size()) {
                    // net_corp_no_ is written into the head before every push, so each batch
                    // carries the sending corp.
                    syncDS.head().setValue("net_corp_no_", getCorpNo());
                    new QueueSyncPart().pushByType(this, asyncCorpNo, syncDS, null);
                    syncDS.clear();
                }
            }

            // The zixiang batches start from an empty buffer, independent of how the model pass
            // ended.
            syncDS.clear();
            zixiang.first();
            while (zixiang.fetch()) {
                syncDS.append().copyRecord(zixiang.current());
                if (syncDS.current().hasValue("CWCode_")) {
                    String cwCode = CsmCommonTools.exchangeCWCode(this, syncDS.getString("CWCode_")).orElse("");
                    syncDS.setValue("CWCode_", cwCode);
                }
                // Same batching as the model pass: with 45 rows the pushes carry 20, 20 and 5.
                // recNo is 1-based, so it equals size only on the last row.
                if (syncDS.size() >= 20 || zixiang.recNo() == zixiang.size()) {
                    syncDS.head().setValue("net_corp_no_", getCorpNo());
                    new QueueSyncPart().pushByType(this, asyncCorpNo, syncDS, null);
                    syncDS.clear();
                }
            }

            buff.setValue("msg", "操作成功！");
            return new RedirectPage(this, "TFrmPartInfo.csmSyncPart?Classify_=1");
        }
    }

}
