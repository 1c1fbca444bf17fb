/*
 * Drives the part maintenance pages over HTTP, most tests adding their own parts through
 * appendBySelf under distinct names, then checking the PartInfo rows of company 911001, the next
 * page's message or an exported sheet. Several actions keep state between requests: ticked parts,
 * a copied part code, a chosen category and a pending message carry over to a later call without
 * being sent again. Merging and the stock recount finish after the request, so those checks poll.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.getPhone;
import static site.obvoro.TestServer.post;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.upload;
import static site.obvoro.TestServer.xls;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.mis.queue.TaskHandle;
import site.obvoro.ExcelExports;
import site.obvoro.TestServer;

/** 商品资料维护: the list, adding, changing, copying, stopping and deleting parts, and their batch jobs. */
class TFrmPartInfoTest {

    /**
     * Runs once before the tests; insert ignore keeps rows already present, so brands PIB and PIC
     * and the class 配件 exist for the adds and class edits.
     */
    @BeforeAll
    static void brands() throws Exception {
        execute("insert ignore into SCMSupBrand (CorpNo_,Brand_) values ('911001','PIB'),('911001','PIC')");
        execute("insert ignore into PartClass (Industry_,Code_,Name_) values ('','P1','配件')");
    }

    /**
     * Skips the 13-character marker and returns the text up to the next closing div; with no
     * marker the result is empty.
     */
    private static String message(String html) {
        int i = html.indexOf("id=\"message\">");
        return i < 0 ? "" : html.substring(i + 13, html.indexOf("</div>", i));
    }

    /**
     * The first PartInfo row of the code under 911001, as a column map; fails if the part is
     * missing.
     */
    private static Map<String, Object> part(String code) throws Exception {
        return rows("select * from PartInfo where CorpNo_='911001' and Code_=?", code).get(0);
    }

    /** The service and key that the export links of a list page name. */
    private static String exportQuery(String html) {
        // Cuts from ?service= to the next quote and turns &amp; back into &, so the query can be
        // appended to another export action.
        return html.substring(html.indexOf("?service="), html.indexOf("\"", html.indexOf("?service="))).replace("&amp;", "&");
    }

    /** Adds a part through the page; gives the code the program gave it. */
    private static String appendBySelf(String desc, String... more) throws Exception {
        // The defaults make a valid part (brand PIB, class 配件, list price 5, initial stock 3), so
        // tests only name what they change.
        String[] pairs = { "opera", "true", "brand", "PIB", "class1", "配件", "desc", desc, "unit", "PCS", "inUP", "2",
                "listUP", "5", "initStock", "3", "partSource", "1", "allowDiscount", "1", "boxNum", "1", "classify", "0" };
        // The linked map keeps the defaults' order and lets a pair in more replace a default in
        // place; a key given twice keeps only its last value, so repeated fields must be posted
        // directly.
        Map<String, String> fields = new java.util.LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            fields.put(pairs[i], pairs[i + 1]);
        for (int i = 0; i < more.length; i += 2)
            fields.put(more[i], more[i + 1]);
        String[] all = fields.entrySet().stream().flatMap(e -> java.util.stream.Stream.of(e.getKey(), e.getValue()))
                .toArray(String[]::new);
        String html = post("/forms/TFrmPartInfo.appendBySelf?classify=0", all).body();
        assertEquals("商品添加成功！", message(html), html);
        // The new code is read back by name, newest UID_ first, so names must differ between tests
        // to find the right part.
        return (String) rows("select Code_ from PartInfo where Desc_=? order by UID_ desc", desc).get(0).get("Code_");
    }

    @Test
    void appendBySelfSavesAPartAndRefusesOneWithoutBrand() throws Exception {
        String code = appendBySelf("PI弹簧", "spec", "S1", "remark", "备注一");
        Map<String, Object> part = part(code);
        assertEquals("S1", part.get("Spec_"));
        assertEquals(1, ((Number) part.get("PartSource_")).intValue());
        assertEquals(5.0, ((Number) part.get("ListUP_")).doubleValue());
        // initStock is saved as the stock on hand in PartStock, not in PartInfo.
        assertEquals(3.0, ((Number) rows("select Stock_ from PartStock where Code_=?", code).get(0).get("Stock_"))
                .doubleValue());

        // An empty brand is refused and no part is saved.
        String html = post("/forms/TFrmPartInfo.appendBySelf?classify=0", "opera", "true", "brand", "", "class1", "配件",
                "desc", "PI无品牌").body();
        assertEquals("商品品牌不允许为空，请您先选择一个商品品牌！", message(html));
        assertTrue(rows("select * from PartInfo where Desc_='PI无品牌'").isEmpty());
    }

    @Test
    void listSearchesByTextAndBrand() throws Exception {
        String a = appendBySelf("PI列表甲");
        // b differs by brand PIC, so the brand filter keeps b and drops a.
        String b = appendBySelf("PI列表乙", "brand", "PIC");
        String html = get("/forms/TFrmPartInfo?submit=search&searchText=PI%E5%88%97%E8%A1%A8");
        assertTrue(html.contains("value=\"" + a + "\"") && html.contains("value=\"" + b + "\""), html);
        html = get("/forms/TFrmPartInfo?submit=search&searchText=PI%E5%88%97%E8%A1%A8&brand=PIC");
        assertTrue(!html.contains("value=\"" + a + "\"") && html.contains("value=\"" + b + "\""));
        // On the phone layout the rows render as chunks.
        html = getPhone("/forms/TFrmPartInfo?submit=search&searchText=PI%E5%88%97%E8%A1%A8&brand=PIC");
        assertTrue(html.contains("class=\"chunk\"") && html.contains("PI列表乙"), html);
    }

    @Test
    void modifySavesThePartAndRefusesAnEmptyName() throws Exception {
        String code = appendBySelf("PI改前");
        String page = get("/forms/TFrmPartInfo.modify?partCode=" + code);
        // The edit page shows the stored name and a link to the user who created the part.
        assertTrue(page.contains("value=\"PI改前\"") && page.contains("<p>建档人员：<a href='UserInfo?code=91100101'>admin</a></p>"), page);
        // lowerShelf 1 is saved as a true LowerShelf_, and initStock 7 replaces the stock on hand.
        String html = post("/forms/TFrmPartInfo.modify", "opera", "submit", "partCode", code, "brand", "PIC", "class1",
                "配件", "desc", "PI改后", "listUP", "9.5", "initStock", "7", "lowerShelf", "1", "classify", "0", "used", "0")
                .body();
        assertEquals("保存信息成功！", message(html), html);
        Map<String, Object> part = part(code);
        assertEquals("PI改后", part.get("Desc_"));
        assertEquals("PIC", part.get("Brand_"));
        assertEquals(true, part.get("LowerShelf_"));
        assertEquals(7.0, ((Number) rows("select Stock_ from PartStock where Code_=?", code).get(0).get("Stock_"))
                .doubleValue());

        // Only the code and an empty name are sent, and the name check refuses it.
        html = post("/forms/TFrmPartInfo.modify", "opera", "submit", "partCode", code, "desc", "").body();
        assertEquals("商品品名不允许为空！", message(html));
    }

    @Test
    void aPartCodeWithAQuoteShowsItsOwnSalesCount() throws Exception {
        // PIQ'1 holds a quote, doubled for SQL; only PIQ has a sales figure of 7 in Mongo, and the
        // page of PIQ'1 must not show it.
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_) values ('911001','PIQ','甲','个'),"
                + "('911001','PIQ''1','乙','个')");
        execute("insert into PartStock (CorpNo_,Code_,Stock_) values ('911001','PIQ',1),('911001','PIQ''1',1)");
        TestServer.base();
        MongoQuery mongo = new MongoQuery(new TaskHandle());
        mongo.add("select * from partinfo where corpNo_='911001' and partCode_='PIQ'").open();
        mongo.append();
        mongo.setValue("corpNo_", "911001").setValue("partCode_", "PIQ").setValue("sales_", 7);
        mongo.post();
        assertFalse(get("/forms/TFrmPartInfo.modify?partCode=PIQ%271").contains("name=\"sales\" value=\"7\""));
    }

    @Test
    void copyPartFillsTheNextPart() throws Exception {
        String code = appendBySelf("PI复制源", "spec", "CP");
        // The copied code is held for the next paste.
        assertEquals(302, get302("/forms/TFrmPartInfo.copyPart?partCode=" + code));
        String html = get("/forms/TFrmPartInfo.appendBySelf?classify=0&paste=true");
        // The paste fills the form from the copied part; a second paste finds the held code
        // cleared.
        assertEquals("复制粘贴成功！", message(html));
        assertTrue(html.contains("value=\"PI复制源\"") && html.contains("value=\"CP\""));
        assertEquals("复制的商品编号为空，请重新复制", message(get("/forms/TFrmPartInfo.appendBySelf?classify=0&paste=true")));
    }

    /**
     * Sends the request through TestServer.send and returns only its status code, for actions that
     * answer with a redirect.
     */
    private static int get302(String path) throws Exception {
        return TestServer.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(TestServer.base() + path)))
                .statusCode();
    }

    @Test
    void stopEnableAndDeleteParts() throws Exception {
        String a = appendBySelf("PI停用甲");
        String b = appendBySelf("PI停用乙");
        // Both ticked parts get Used_ 2 and the list shows the batch message; with nothing ticked
        // it shows a choose-first message instead.
        post("/forms/TFrmPartInfo.batchUpdatePartUsed?used=2", "checkBoxName", a, "checkBoxName", b);
        assertEquals(2, ((Number) part(a).get("Used_")).intValue());
        assertEquals(2, ((Number) part(b).get("Used_")).intValue());
        assertEquals("批次停用成功！", message(get("/forms/TFrmPartInfo")));
        post("/forms/TFrmPartInfo.batchUpdatePartUsed?used=2");
        assertEquals("请选择停用的商品！", message(get("/forms/TFrmPartInfo")));

        get302("/forms/TFrmPartInfo.enableOrStop?used=1&partCode=" + a);
        assertEquals(1, ((Number) part(a).get("Used_")).intValue());

        // A part with stock is kept; without stock and never used it goes
        get302("/forms/TFrmPartInfo.deleteProduct?partCode=" + b);
        assertFalse(rows("select * from PartInfo where Code_=?", b).isEmpty());
        // b still has its initial stock of 3 and Used_ 2 from the batch stop, so both are cleared
        // before the second delete.
        execute("update PartStock set Stock_=0 where Code_=?", b);
        execute("update PartInfo set Used_=0 where Code_=?", b);
        get302("/forms/TFrmPartInfo.deleteProduct?partCode=" + b);
        assertTrue(rows("select * from PartInfo where Code_=?", b).isEmpty());
        // The delete message appears on the next page, here the add page.
        assertEquals(String.format("商品料号%s已删除！", b), message(get("/forms/TFrmPartInfo.appendBySelf?classify=0")));
    }

    @Test
    void showMonopolySetListsTheSalesAreas() throws Exception {
        String code = appendBySelf("PI专卖");
        // Two areas with Control_ 1 and 0 for the same part give both sale labels.
        execute("insert into PartArea (CorpNo_,PartCode_,AreaCode_,CusCode_,Control_) values ('911001',?,'华东','C01',1),"
                + "('911001',?,'华南','C02',0)", code, code);
        String html = get("/forms/TFrmPartInfo.showMonopolySet?partCode=" + code);
        assertTrue(html.contains("华东") && html.contains("允许销售") && html.contains("不允许销售"), html);
        // An unknown part code gives a not-found message.
        assertTrue(message(get("/forms/TFrmPartInfo.showMonopolySet?partCode=PI-NONE")).contains("找不到商品编号"));
    }

    @Test
    void modifyPartClassifyChangesTheTickedParts() throws Exception {
        String a = appendBySelf("PI分类甲");
        String b = appendBySelf("PI分类乙");
        // This post only ticks the parts; the save after it carries no codes and applies to the
        // ticked ones.
        post("/forms/TFrmPartInfo.modifyPartClassify", "checkBoxName", a, "checkBoxName", b);
        // class1Chk and class2Chk pick the fields to change, so both parts get brand PIC and
        // class2 弹性件.
        post("/forms/TFrmPartInfo.modifyPartClassify", "opera", "save", "brand", "PIC", "class1Chk", "1", "class1", "配件",
                "class2Chk", "1", "class2", "弹性件");
        for (String code : new String[] { a, b }) {
            assertEquals("PIC", part(code).get("Brand_"));
            assertEquals("弹性件", part(code).get("Class2_"));
        }
        // The list then reports the count of changed parts, 2.
        assertEquals("已变更了共计2个商品料号的品牌或类别归属！", message(get("/forms/TFrmPartInfo")));
    }

    @Test
    void exportWritesTheListedParts() throws Exception {
        String code = appendBySelf("PI导出");
        String html = get("/forms/TFrmPartInfo?submit=search&searchText=PI%E5%AF%BC%E5%87%BA");
        // The export link is cut from the search page and its escaped ampersands undone.
        String link = html.substring(html.indexOf("TFrmPartInfo.export?"), html.indexOf("\"", html.indexOf("TFrmPartInfo.export?")))
                .replace("&amp;", "&");
        byte[] file = ExcelExports.exported(get("/forms/" + link));
        assertTrue(ExcelExports.line(file, 1).startsWith(code + "|PIB|配件"), ExcelExports.line(file, 1));
    }

    @Test
    void exportOfACategoryHoldsItsPartsAlone() throws Exception {
        // 10039901 is a category with one child 100399010001; the part goes into the parent.
        execute("insert into ObjType (CorpNo_,Code_,PCode_,Name_) values ('911001','10039901','1003','PI导出类'),"
                + "('911001','100399010001','10039901','PI导出子类')");
        String code = appendBySelf("PI类中件");
        execute("update PartInfo set ObjType_='10039901' where Code_=?", code);
        // updateBuff opens the category, whose page links to the child.
        String html = get("/forms/TFrmPartInfo?submit=updateBuff&objType=10039901");
        assertTrue(html.contains("objType=100399010001"), html);
        byte[] file = ExcelExports.exported(get("/forms/TFrmPartInfo.export" + exportQuery(html)));
        assertTrue(ExcelExports.line(file, 1).startsWith(code + "|"));
        // A header and one part make 2 rows, so the export holds no other part.
        assertEquals(2, jxl.Workbook.getWorkbook(new java.io.ByteArrayInputStream(file)).getSheet(0).getRows());
    }

    @Test
    void batchSheetImportedBackUnchangedChangesNothing() throws Exception {
        String code = appendBySelf("PI批次回导");
        // ForbidPur_ is set directly so the round trip has a non-default flag to keep.
        execute("update PartInfo set ForbidPur_=1 where Code_=?", code);
        String html = get("/forms/TFrmPartInfo?submit=search&searchText="
                + java.net.URLEncoder.encode("PI批次回导", java.nio.charset.StandardCharsets.UTF_8));
        byte[] file = ExcelExports.exported(get("/forms/TFrmPartInfo.exportBatchPart" + exportQuery(html)));
        // Uploading the exported sheet unchanged must leave AllowDiscount_ 1 and ForbidPur_ true.
        upload("/forms/TFrmPartInfo.importBatchPartExcel", "file", file, "importBatchPartFile", "true");
        assertEquals("商品资料批次维护完成！", message(get("/forms/TFrmPartInfo")));
        assertEquals(1, ((Number) part(code).get("AllowDiscount_")).intValue());
        assertEquals(true, part(code).get("ForbidPur_"));
    }

    @Test
    void importExcelAddsTheLinesAndReportsTheRefusedOnes() throws Exception {
        // The second line has no brand, so one line is added and one refused with the brand
        // message.
        byte[] file = xls(new String[][] { { "商品编号", "品名", "规格", "品牌", "商品大类", "进货价" },
                { "", "PI导入甲", "A", "PIB", "配件", "1.5" }, { "", "PI导入乙", "B", "", "配件", "2" } });
        get("/forms/TFrmPartInfo.importExcel?objType=10039902");
        // The upload carries no category, yet the added part gets 10039902 from the request just
        // before it.
        String html = upload("/forms/TFrmPartInfo.importExcel", "file", file).body();
        assertTrue(html.contains("导入完成：成功 1 笔，失败 1 笔") && html.contains("商品品牌不允许为空"), html);
        assertEquals(1.5, ((Number) rows("select InUP_ from PartInfo where Desc_='PI导入甲'").get(0).get("InUP_")).doubleValue());
        assertEquals("10039902", rows("select ObjType_ from PartInfo where Desc_='PI导入甲'").get(0).get("ObjType_"));
        assertTrue(get("/forms/TFrmPartInfo.importExcel").contains("type=\"file\""));
    }

    @Test
    void importAttributeAndBatchMaintenance() throws Exception {
        String code = appendBySelf("PI属性");
        // Volume 0.5 and weight 1.25 are given; only the weight is checked.
        upload("/forms/TFrmPartInfo.importAttributeExcel", "file",
                xls(new String[][] { { "商品编号", "单位体积", "单位重量" }, { code, "0.5", "1.25" } }), "importFile", "true");
        assertEquals(1.25, ((Number) part(code).get("Weight_")).doubleValue());
        // 禁止采购 Y sets ForbidPur_ true along with the new list price.
        upload("/forms/TFrmPartInfo.importBatchPartExcel", "file",
                xls(new String[][] { { "商品编号", "零售价", "禁止采购(Y/N)" }, { code, "8.8", "Y" } }), "importBatchPartFile", "true");
        assertEquals(8.8, ((Number) part(code).get("ListUP_")).doubleValue());
        assertEquals(true, part(code).get("ForbidPur_"));
        // A 19-digit old barcode is one over the limit of 18 and is refused with a message on the
        // list page.
        upload("/forms/TFrmPartInfo.importBatchPartExcel", "file",
                xls(new String[][] { { "商品编号", "旧条码" }, { code, "1234567890123456789" } }), "importBatchPartFile", "true");
        assertEquals("旧条码 1234567890123456789 长度不能大于18", message(get("/forms/TFrmPartInfo")));
    }

    @Test
    void printBarCodePdfOfTheTickedParts() throws Exception {
        String code = appendBySelf("PI条码", "barCode", "6901234567892");
        // The code parameter is a URL-encoded JSON array holding one code; the answer is the PDF
        // itself.
        var response = TestServer.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(TestServer.base()
                + "/forms/TFrmPartInfo.printBarCodePDF?type=idCode2&code=%5B%22" + code + "%22%5D")));
        assertTrue(response.body().startsWith("%PDF"), response.body());
        // An unknown code redirects instead, and the list shows its not-found message.
        assertEquals(302, get302("/forms/TFrmPartInfo.printBarCodePDF?type=idCode2&code=%5B%22PI-NONE%22%5D"));
        assertEquals("找不到商品编号：PI-NONE", message(get("/forms/TFrmPartInfo")));
    }

    @Test
    void exportsOfAttributesBatchAndShopTemplate() throws Exception {
        String code = appendBySelf("PI多导出", "weight", "2.5");
        String html = get("/forms/TFrmPartInfo?submit=search&searchText=PI%E5%A4%9A%E5%AF%BC%E5%87%BA");
        String query = exportQuery(html);
        byte[] file = ExcelExports.exported(get("/forms/TFrmPartInfo.exportAttribute" + query));
        // The attribute sheet's first part line starts with code and name and ends with weight
        // 2.5.
        assertEquals(code + "|PI多导出||0|2.5", ExcelExports.line(file, 1));
        file = ExcelExports.exported(get("/forms/TFrmPartInfo.exportBatchPart" + query));
        assertTrue(ExcelExports.line(file, 0).startsWith("商品编号|品名|规格|单位|进货价"));
        file = ExcelExports.exported(get("/forms/TFrmPartInfo.exportQimen" + query));
        assertTrue(ExcelExports.line(file, 1).startsWith(code + "|PI多导出"));
    }

    @Test
    void shopCodesImportListAndClear() throws Exception {
        String code = appendBySelf("PI店铺");
        execute("update PartInfo set Status_=1 where Code_=?", code);
        execute("insert ignore into t_link_shop_info (corp_no_,shop_code_,shop_name_) values ('911001','PIS1','PI天猫店')");
        // Of three lines only the first has a known shop and part; the others name the missing
        // shop or code.
        String html = upload("/forms/TFrmPartInfo.importPartSyncExcel", "file", xls(new String[][] { { "店铺名称", "商品编码" },
                { "PI天猫店", code }, { "无此店", code }, { "PI天猫店", "PI-NONE" } }), "importFile", "true").body();
        assertTrue(html.contains("[PI天猫店,PIS1," + code + "]导入成功！") && html.contains("找不到对应店铺无此店")
                && html.contains("找不到商品编码PI-NONE"), html);
        // The shop overview links to the shop's part list with the count 1.
        assertTrue(get("/forms/TFrmPartInfo.shopSyncManage").contains("syncPartList?shopCode=PIS1\">1</a>"));
        assertTrue(get("/forms/TFrmPartInfo.syncPartList?shopCode=PIS1").contains(">" + code + "</a>"));
        // Clearing empties the shop's rows; an unknown shop code gives a not-found message.
        get302("/forms/TFrmPartInfo.shopSyncClear?shopCode=PIS1");
        assertEquals("清空成功", message(get("/forms/TFrmPartInfo.shopSyncManage")));
        assertTrue(rows("select * from part_sync_info where shop_code_='PIS1'").isEmpty());
        get302("/forms/TFrmPartInfo.shopSyncClear?shopCode=PIS9");
        assertEquals("找不到店铺 PIS9", message(get("/forms/TFrmPartInfo.shopSyncManage")));
    }

    @Test
    void cloudWarehouseCheckAndPush() throws Exception {
        String code = appendBySelf("PI云仓");
        execute("insert ignore into t_csm_access (corp_no_,csm_corp_no_,status_) values ('911001','PICSM',1)");
        // Synced=2 lists parts not yet pushed to the cloud warehouse, Synced=1 those already
        // pushed.
        String list = "/forms/TFrmPartInfo.csmSyncPart?Classify_=1&submit=search&csmCorpNo=PICSM&searchText=PI%E4%BA%91%E4%BB%93&Synced=";
        assertTrue(get(list + "2").contains("value=\"" + code + "\"") && get(list + "2").contains("<td>否</td>"));
        // Pushing copies the part's name into t_csm_sync_part under the warehouse company.
        post("/forms/TFrmPartInfo.syncPartToCsm", "checkBoxName", code, "asyncCorpNo", "PICSM");
        assertEquals("PI云仓", rows("select desc_ from t_csm_sync_part where corp_no_='PICSM' and code_=?", code).get(0).get("desc_"));
        assertTrue(get(list + "1").contains("value=\"" + code + "\"") && get(list + "1").contains("<td>是</td>"));
        assertFalse(get(list + "2").contains("value=\"" + code + "\""));
        // Without a warehouse company the list asks for one.
        assertEquals("请先选择云仓企业！", message(get("/forms/TFrmPartInfo.csmSyncPart?Classify_=1&submit=search&csmCorpNo=")));
    }

    @Test
    void shopChannelsOfAPart() throws Exception {
        String code = appendBySelf("PI渠道");
        String html = post("/forms/TFrmPartInfo.appendChannel?partCode=" + code, "opera", "append", "shopCode", "1", "shopUrl",
                "http://shop/1").body();
        assertEquals("添加成功，您可以继续添加或返回！", message(html));
        assertTrue(get("/forms/TFrmPartInfo.channel?partCode=" + code).contains("http://shop/1"));
        // modifyChannel addresses the channel by its shop type and replaces its URL.
        html = post("/forms/TFrmPartInfo.modifyChannel?partCode=" + code + "&shopType=1", "opera", "append", "shopUrl",
                "http://shop/2", "status", "0").body();
        assertEquals("保存成功！", message(html));
        assertTrue(get("/forms/TFrmPartInfo.channel?partCode=" + code).contains("http://shop/2"));
    }

    @Test
    void saveFieldDictionaryCleansLabelsAndNeedsAField() throws Exception {
        // Empty entries and repeats are dropped, keeping first appearances in order, so 红,,蓝,红
        // becomes 红,蓝.
        String json = post("/forms/TFrmPartInfo.saveFieldDictionary", "field", "labels_", "textVal", "红,,蓝,红").body();
        assertTrue(json.contains("\"result\":true") && json.contains("\"text_\":\"红,蓝\"") && json.contains("红色标"), json);
        // An empty field name is refused.
        assertTrue(post("/forms/TFrmPartInfo.saveFieldDictionary", "field", "", "textVal", "x").body().contains("字段名称不允许为空"));
    }

    @Test
    void sendPrintAndCustomGrid() throws Exception {
        // sendPrint redirects to FrmSendPrint, which then shows the codes, report and export key
        // from the request.
        var response = TestServer.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(TestServer.base()
                + "/forms/TFrmPartInfo.sendPrint?type=idCode3&code=P1&service=s&exportKey=k")));
        assertTrue(response.headers().firstValue("Location").orElse("").endsWith("/forms/FrmSendPrint"));
        String html = get("/forms/FrmSendPrint");
        assertTrue(html.contains("codes：P1") && html.contains("TRptOutBoxBarcode") && html.contains("exportKey"), html);
        assertTrue(get("/forms/TFrmPartInfo.setCustomGrid").contains("TFrmPartInfo"));
    }

    @Test
    void mergeRepeatPartCodeStopsOnePartAndKeepsTheOther() throws Exception {
        String keep = appendBySelf("PI合并留");
        String stop = appendBySelf("PI合并去");
        // Ticking two parts shows a confirm page naming the part to stop.
        assertTrue(post("/forms/TFrmPartInfo.mergeRepeatPartCode", "checkBoxName", keep, "checkBoxName", stop).body()
                .contains("商品料号：" + stop));
        // an approved purchase (in) and sale (out) of the part that stops move to the one kept
        execute("insert into TranA2H (CorpNo_,TB_,TBNo_,TBDate_,Final_) values ('911001','AB','AB-PIM',now(),1)");
        execute("insert into TranA2B (CorpNo_,TBNo_,It_,PartCode_,Num_) values ('911001','AB-PIM',1,?,5)", stop);
        execute("insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,Final_) values ('911001','BC','BC-PIM',now(),1)");
        execute("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Num_) values ('911001','BC-PIM',1,?,2)", stop);
        // radio left keeps leftCode and stops rightCode.
        post("/forms/TFrmPartInfo.mergeRepeatPartCode", "opera", "save", "leftCode", keep, "rightCode", stop, "radio", "left");
        // The merge finishes after the request, so Used_ of the stopped part is polled up to 50
        // times, 100 ms apart.
        for (int i = 0; i < 50 && ((Number) part(stop).get("Used_")).intValue() != 2; i++)
            Thread.sleep(100);
        assertEquals(2, ((Number) part(stop).get("Used_")).intValue());
        // Both parts were added with initial stock 3, so the kept part's InitStock_ becomes 3 + 3
        // = 6.
        assertEquals(6.0, ((Number) rows("select InitStock_ from PartStock where Code_=?", keep).get(0).get("InitStock_"))
                .doubleValue());
        // the stock recount the merge queues: kept 6 + 5 - 2, stopped 0
        assertTrue(TestServer.waitFor(() -> ((Number) rows("select Stock_ from PartStock where Code_=?", keep).get(0)
                .get("Stock_")).doubleValue() == 9.0 && ((Number) rows("select Stock_ from PartStock where Code_=?", stop)
                .get(0).get("Stock_")).doubleValue() == 0.0));
        // A second merge of the same part is refused.
        String html = post("/forms/TFrmPartInfo.mergeRepeatPartCode", "opera", "save", "leftCode", keep, "rightCode", stop,
                "radio", "left").body();
        assertEquals(String.format("商品料号 %s 已经被合并过，不允许再次合并！", stop), message(html));
    }

    @Test
    void moveCategoryAddsAndDeletesCategoriesAndMovesTheTickedParts() throws Exception {
        String code = appendBySelf("PI分类授权");
        // Ticking a part with parent 1003 opens the move page.
        assertTrue(post("/forms/TFrmPartInfo.moveCategory", "checkBoxName", code, "PCode", "1003").body().contains("转移"));
        // The new category's code is read back by name and named in the next page's message.
        post("/forms/TFrmPartInfo.appendCusObject", "name", "PI饮料");
        String html = get("/forms/TFrmPartInfo.moveCategory");
        String category = (String) rows("select Code_ from ObjType where Name_='PI饮料'").get(0).get("Code_");
        assertEquals(String.format("分类 %s 已增加", category), message(html));
        // The move carries only the category; the part ticked earlier is moved into it.
        post("/forms/TFrmPartInfo.moveCategory", "opera", "move", "objType", category);
        assertEquals(category, part(code).get("ObjType_"));
        assertEquals(String.format("已将 1 个商品转移至分类 %s", category),
                message(get("/forms/TFrmPartInfo?submit=updateBuff&objType=" + category)));

        // The part is ticked again while still in the category, so deleting the category is
        // refused.
        post("/forms/TFrmPartInfo.moveCategory", "checkBoxName", code, "PCode", "1003");
        get302("/forms/TFrmPartInfo.deleteCusObject?code=" + category);
        assertTrue(message(get("/forms/TFrmPartInfo.moveCategory")).contains("存在商品资料，不允许删除"));
    }

    @Test
    void appendBySelfAddsAModelAndASubitemOfIt() throws Exception {
        // classify=1 saves a model and redirects to its option setup.
        var response = post("/forms/TFrmPartInfo.appendBySelf?classify=1", "opera", "true", "brand", "PIB", "class1", "配件",
                "desc", "PI型号衫", "classify", "1", "listUP", "30");
        String model = (String) rows("select Code_ from PartInfo where Desc_='PI型号衫' and Classify_=1").get(0).get("Code_");
        assertTrue(response.headers().firstValue("Location").orElse("").endsWith("FrmMarque.setMarque?marque=" + model));
        // Gives the model a 颜色 option with values 红 and 蓝 through the service directly.
        TestServer.service("SvrMarque.appendMarque", "{\"head\":{\"PartCode_\":\"" + model + "\",\"Name_\":\"颜色\",\"Option_\":\"红,蓝\"}}");
        // The subitem form is prefilled from the model named by marque.
        assertTrue(get("/forms/TFrmPartInfo.appendBySelf?classify=2&marque=" + model).contains("value=\"PI型号衫\""));
        // property is sent twice, as option name then value, so post is called directly rather
        // than through appendBySelf.
        post("/forms/TFrmPartInfo.appendBySelf?classify=2", "opera", "true", "brand", "PIB", "class1", "配件", "desc", "PI型号衫",
                "classify", "2", "listUP", "25", "property", "颜色", "property", "红");
        Map<String, Object> item = rows("select * from PartInfo where Desc_='PI型号衫' and Classify_=2").get(0);
        assertEquals(model, item.get("Marque_"));
        // The chosen option becomes the subitem's spec as name：value.
        assertEquals("颜色：红", item.get("Spec_"));
        // The model was saved with list price 30; saving the subitem with 25 changes the model's
        // ListUP_ to 25.
        assertEquals(25.0, ((Number) part(model).get("ListUP_")).doubleValue());
        // the subitem's page shows brand and class1 read-only by its jQuery script: jQuery loads first, main.js has no $ of its own
        String page = get("/forms/TFrmPartInfo.modify?partCode=" + item.get("Code_"));
        int jquery = page.indexOf("<script src=\"/webjars/jquery/3.7.1/jquery.min.js\">");
        assertTrue(page.contains("$('#brand').hide().next().hide();") && jquery >= 0 && jquery < page.indexOf("/js/main.js"), page);
        assertTrue(get("/webjars/jquery/3.7.1/jquery.min.js").startsWith("/*! jQuery v3.7.1"));
        assertFalse(get("/js/main.js").contains("function $("));
    }
}
