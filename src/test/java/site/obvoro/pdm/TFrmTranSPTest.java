/*
 * Tests the sales promotion pack form. Packs are drafted with a head, given lines from picked
 * parts, edited, moved in status, searched, exported and imported through Excel, shown on detail
 * pages, printed as barcode PDFs, and their grid columns are set. The setup seeds three TSP parts
 * (TSP-3 with Used_ 2, which the asserts treat as stopped), their stock, customer TSP-C, and the
 * corp option that enables promotions. newPack opens the new pack, and later calls without a tbNo
 * or an It_ act on the pack or line opened last, so tests create their pack first.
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

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import site.obvoro.ExcelExports;
import site.obvoro.TestServer;

class TFrmTranSPTest {

    @BeforeAll
    static void parts() throws Exception {
        // The prices 8/2, 9/3 and 10/4 are OutUP_, OutUP2_ and ListUP_ of TSP-1 and TSP-2;
        // retail-price packs later show ListUP_ (10 and 4).
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Brand_,OutUP_,OutUP2_,ListUP_,Used_) values "
                + "('911001','TSP-1','促销水杯','大','个','TSP牌',8,9,10,0),('911001','TSP-2','促销杯盖','小','个','TSP牌',2,3,4,0),"
                + "('911001','TSP-3','停用杯','','个','TSP牌',1,1,1,2)");
        execute("insert into PartStock (CorpNo_,Code_,Stock_) values ('911001','TSP-1',5),('911001','TSP-2',6),('911001','TSP-3',0)");
        // Customer TSP-C is passed as cusCode on the detail pages.
        execute("insert into cusinfo (CorpNo_,Code_,ShortName_,OutUPLevel_) values ('911001','TSP-C','促销客户',2)");
        // The option code is kept exactly as the server looks it up.
        execute("insert into corp_options (CorpNo_,Code_,Value_) values ('911001','EanbleSalesPromotion','1')");
    }

    /** A new draft of retail prices, open on the modify page, with its subject saved; gives its number. */
    private static String newPack(String subject) throws Exception {
        // appendHead creates the draft and redirects with its number after "tbNo=", which must be
        // the last parameter.
        HttpResponse<String> response = post("/forms/TFrmTranSP.appendHead");
        assertEquals(302, response.statusCode());
        String location = response.headers().firstValue("Location").orElse("");
        String tbNo = location.substring(location.indexOf("tbNo=") + 5);
        // Opening the modify page makes this pack current and shows its number as read-only.
        assertTrue(get("/forms/TFrmTranSP.modify?tbNo=" + tbNo).contains("value=\"" + tbNo + "\" readonly"));
        // Saves the head with SPType_ 2 and PriceType_ 2, which the list shows as the combined
        // discount type and retail price. ManageNo_ is "M-" plus the subject, so searches can find
        // the pack.
        post("/forms/TFrmTranSP.modify", "opera", "save", "Subject_", subject, "EndDate_", "2099-12-31", "SPType_", "2",
                "PriceType_", "2", "ManageNo_", "M-" + subject, "Remark_", "");
        return tbNo;
    }

    /**
     * Takes code and quantity pairs and posts opera=append, then chkPartCode and num_code for each
     * part. For example, addParts("TSP-1", "3", "TSP-2", "1") makes 10 fields: i=0 fills slots 2
     * to 5 and i=2 fills slots 6 to 9.
     */
    private static String addParts(String... pairs) throws Exception {
        String[] fields = new String[pairs.length * 2 + 2];
        fields[0] = "opera";
        fields[1] = "append";
        for (int i = 0; i < pairs.length; i += 2) {
            fields[i * 2 + 2] = "chkPartCode";
            fields[i * 2 + 3] = pairs[i];
            fields[i * 2 + 4] = "num_" + pairs[i];
            fields[i * 2 + 5] = pairs[i + 1];
        }
        return post("/forms/TFrmTranSP.selectProduct", fields).body();
    }

    private static List<Map<String, Object>> lines(String tbNo) throws Exception {
        return rows("select * from SalesPromotionB where TBNo_=? order by It_", tbNo);
    }

    @Test
    void appendHeadOpensADraftThatTheListShows() throws Exception {
        String tbNo = newPack("列表包");
        // A new head keeps its subject and starts at status 0, the draft.
        Map<String, Object> head = rows("select * from SalesPromotionH where TBNo_=?", tbNo).get(0);
        assertEquals("列表包", head.get("Subject_"));
        assertEquals(0, head.get("Status_"));
        // TBNo_ "SP*" acts as a prefix pattern, and the manage number narrows the list to this
        // pack.
        String html = post("/forms/TFrmTranSP", "submit", "search", "TBNo_", "SP*", "ManageNo_", "M-列表包").body();
        assertTrue(html.contains(">" + tbNo + " (草稿)</a>") && html.contains("<td>组合优惠</td><td>零售价</td><td>列表包</td>"), html);
        // A manage number that no pack has leaves no draft links on the list.
        assertFalse(post("/forms/TFrmTranSP", "submit", "search", "ManageNo_", "none").body().contains("(草稿)</a>"));
    }

    @Test
    void selectProductAddsTheTickedPartsAtThePacksPrice() throws Exception {
        // This pack is opened without saving its head, so adding parts to it fails on the empty
        // subject.
        HttpResponse<String> response = post("/forms/TFrmTranSP.appendHead");
        String location = response.headers().firstValue("Location").get();
        get("/forms/TFrmTranSP.modify?tbNo=" + location.substring(location.indexOf("tbNo=") + 5));
        assertTrue(addParts("TSP-1", "1").contains("促销说明不允许为空，请输入！"), "a pack needs its subject first");

        String tbNo = newPack("选品包");
        String html = get("/forms/TFrmTranSP.selectProduct");
        // TSP-3, stopped through Used_, is left out of the picker.
        assertTrue(html.contains("value=\"TSP-1\"") && !html.contains("value=\"TSP-3\""), "stopped parts are not offered");
        assertTrue(addParts("TSP-1", "3", "TSP-2", "1").contains("已添加商品至单据 " + tbNo));
        // Adding TSP-1 again merges into its line, so 3 + 2 gives 5 while the pack keeps 2 lines.
        assertTrue(addParts("TSP-1", "2").contains("已添加商品至单据"));
        List<Map<String, Object>> lines = lines(tbNo);
        assertEquals(2, lines.size());
        assertEquals(5.0, ((Number) lines.get(0).get("Num_")).doubleValue(), "the same part adds up");
        assertEquals(10.0, ((Number) lines.get(0).get("GoodUP_")).doubleValue(), "retail price");
        // The SP shopping cart row points at the current pack.
        assertEquals(rows("select * from shopping_cart where TB_='SP'").get(0).get("TBNo_"), tbNo);
        // Appending without any ticked part is refused.
        assertTrue(post("/forms/TFrmTranSP.selectProduct", "opera", "append").body().contains("请先选择商品"));
    }

    @Test
    void modifySavesTheHeadAndMovesTheStatus() throws Exception {
        String tbNo = newPack("状态包");
        addParts("TSP-2", "1");
        String html = get("/forms/TFrmTranSP.modify");
        assertTrue(html.contains("value=\"状态包\""), html);
        // The total quantity is 1, and the page offers the button that puts the pack in force.
        assertTrue(html.contains("totalNum\">1<") && html.contains("TFrmTranSP.modify?status=1"));
        html = get("/forms/TFrmTranSP.modify?status=1");
        // Once in force, the page offers the button back to status 0.
        assertTrue(html.contains("单据状态已更新！") && html.contains("TFrmTranSP.modify?status=0"), html);
        assertEquals(1, rows("select * from SalesPromotionH where TBNo_=?", tbNo).get(0).get("Status_"));
        assertTrue(get("/forms/TFrmTranSP.modify?status=1").contains("不可以重复生效单据！"));
        // A save to a pack in force is ignored, so the old subject stays.
        post("/forms/TFrmTranSP.modify", "opera", "save", "Subject_", "改不了");
        assertEquals("状态包", rows("select * from SalesPromotionH where TBNo_=?", tbNo).get(0).get("Subject_"),
                "a pack in force keeps its head");
        // A number that no pack has is reported by name.
        assertTrue(get("/forms/TFrmTranSP.modify?tbNo=SPX").contains("单据编号 SPX 不存在！"));
    }

    @Test
    void linesAreChangedAndDeleted() throws Exception {
        String tbNo = newPack("明细包");
        addParts("TSP-1", "1", "TSP-2", "1");
        assertTrue(get("/forms/TFrmTranSP.modifyBody?it=2").contains("value=\"4\" readonly"));
        HttpResponse<String> response = post("/forms/TFrmTranSP.modifyBody", "opera", "save", "Num_", "6", "Discount_",
                "0.5", "OriUP_", "2", "Remark_", "主推");
        assertEquals(302, response.statusCode());
        Map<String, Object> line = lines(tbNo).get(1);
        assertEquals(6.0, ((Number) line.get("Num_")).doubleValue());
        assertEquals("主推", line.get("Remark_"));
        assertTrue(get("/forms/TFrmTranSP.modifyBody?it=9").contains("找不到序号为 9 的记录"));

        String json = post("/forms/TFrmTranSP.saveData", "data", "{\"body\":[{\"It_\":1,\"Num_\":7,\"Discount_\":0.9,\"OriUP_\":9}]}").body();
        assertTrue(json.contains("\"result\":true") && json.contains("保存成功！"), json);
        assertEquals(9.0, ((Number) lines(tbNo).get(0).get("OriUP_")).doubleValue());
        // A line number that no line has is reported by number, here 8.
        assertTrue(post("/forms/TFrmTranSP.saveData", "data", "{\"body\":[{\"It_\":8}]}").body().contains("找不到序号为 8 的记录"));

        assertTrue(get("/forms/TFrmTranSP.deleteBody?it=1").contains("删除成功！"));
        assertEquals(List.of("TSP-2"), lines(tbNo).stream().map(row -> row.get("PartCode_")).toList());
        // Sent raw so the 302 can be checked; deleting It_ 1 again removes TSP-2, which shows that
        // the earlier deletion renumbered it to 1.
        assertEquals(302, TestServer.send(HttpRequest.newBuilder(URI.create(TestServer.base() + "/forms/TFrmTranSP.contentDeleteBody?it=1")))
                .statusCode());
        assertEquals(0, lines(tbNo).size());
        // The message of the redirecting delete shows on the next modify page.
        assertTrue(get("/forms/TFrmTranSP.modify").contains("删除成功！"));
    }

    @Test
    void partsOfPacksAreSearchedAndExported() throws Exception {
        String tbNo = newPack("导出包");
        addParts("TSP-1", "2");
        get("/forms/TFrmTranSP.modify?status=1");
        String html = post("/forms/TFrmTranSP.searchPart", "submit", "search", "SearchText_", "促销水杯", "TBNo_", tbNo).body();
        assertTrue(html.contains(">" + tbNo + "-1</a>") && html.contains("促销水杯 大"), html);
        // Takes the export URL up to the next double quote and unescapes &amp;.
        String url = html.substring(html.indexOf("TFrmTranSP.exportPart?")).split("\"")[0].replace("&amp;", "&");
        byte[] file = ExcelExports.exported(get("/forms/" + url));
        // Row 1 of the sheet, with cells joined by |: number, line, part, description, spec, unit,
        // quantity 2, then the price figures and the gift flag.
        assertEquals(tbNo + "|1|TSP-1|促销水杯|大|个|2|10|1|10|false|", ExcelExports.line(file, 1));

        html = post("/forms/TFrmTranSP", "submit", "search", "TBNo_", tbNo, "Status_", "1").body();
        url = html.substring(html.indexOf("TFrmTranSP.exportList?")).split("\"")[0].replace("&amp;", "&");
        String list = ExcelExports.line(ExcelExports.exported(get("/forms/" + url)), 1);
        // The list row starts with number, manage number, subject and the two quantity figures.
        assertTrue(list.startsWith(tbNo + "|M-导出包|导出包|2|2|"), list);
        url = html.substring(html.indexOf("TFrmTranSP.exportDetail?")).split("\"")[0].replace("&amp;", "&");
        assertEquals(tbNo + "|M-导出包|导出包|1|TSP-1|促销水杯|大|个|2|10|1|10|false|",
                ExcelExports.line(ExcelExports.exported(get("/forms/" + url)), 1));
        // An exportKey that matches no stored search is answered with a message that the export
        // conditions have expired.
        assertTrue(get("/forms/TFrmTranSP.exportList?service=x&exportKey=none").contains("导出条件已失效"));
    }

    @Test
    void partAndPackDetailsShowThePacksInForce() throws Exception {
        String tbNo = newPack("详情包");
        addParts("TSP-1", "1", "TSP-2", "1");
        get("/forms/TFrmTranSP.modify?status=1");
        // The detail of a part in a pack in force shows the pack's subject.
        String html = get("/forms/TFrmTranSP.productDetail?partCode=TSP-1&cusCode=TSP-C&tb=SP");
        assertTrue(html.contains("商品编号：<i>TSP-1</i>") && html.contains("促销说明：详情包"), html);
        // The other part of the same pack is listed with its retail price of 4.
        assertTrue(html.contains("品名规格： 促销杯盖，小 单位： 个，单价：4"));
        html = getPhone("/forms/TFrmTranSP.productDetail_phone?partCode=TSP-1&cusCode=TSP-C&tb=SP");
        assertTrue(html.contains("商品编号: <i style='color:#666;'>TSP-1</i>") && html.contains("促销包：组合优惠"), html);
        // An unknown part code is reported on the phone page.
        assertTrue(getPhone("/forms/TFrmTranSP.productDetail_phone?partCode=NONE&tb=SP").contains("找不到商品编号：NONE"));

        html = get("/forms/TFrmTranSP.spDetail?tbNo=" + tbNo + "&tb=SP");
        // The pack detail shows the subject read-only and a chkPartCode box whose value is 2.
        assertTrue(html.contains("value=\"详情包\" readonly") && html.contains("name=\"chkPartCode\" value=\"2\""), html);
        assertTrue(get("/forms/TFrmTranSP.spDetail?tbNo=SPX&tb=SP").contains("该单 SPX 不存在！"));
    }

    @Test
    void aModelsSubitemsGetTheirQuantityOnPc() throws Exception {
        // TSP-M has Classify_ 1, and TSP-M1 has Classify_ 2 and Marque_ TSP-M, which makes it a
        // subitem of that model.
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Unit_,Classify_,Marque_) values ('911001','TSP-M','型号杯','个',1,''),"
                + "('911001','TSP-M1','型号杯','个',2,'TSP-M')");
        String html = get("/forms/TFrmTranSP.productDetail?partCode=TSP-M&tb=PC");
        // Inside the HTML attribute, the row data's quotes appear as &quot;; a Num_ input must
        // follow the subitem's data-row.
        int row = html.indexOf("&quot;Code_&quot;:&quot;TSP-M1&quot;");
        assertTrue(row > 0 && html.indexOf("name=\"Num_\"", row) > 0 && html.contains("postPartSubList(&quot;PC&quot;)"), html);
        // 加入购物车 takes each row's part code from its record (data-row) with its quantity input
        String js = get("/forms/js/base/product/TWebGatherProducts-2.js");
        // The script must read the part from the row's data-row attribute and the quantity from
        // the Num_ input inside that row.
        assertTrue(js.contains(", tr[data-row] input[name=\"Num_\"]'") && js.contains("input.closest('tr').getAttribute('data-row')"), js);
    }

    @Test
    void barcodesPrintAsPdf() throws Exception {
        String tbNo = newPack("条码包");
        // Sent raw so the content type can be checked as well as the %PDF header.
        var pdf = TestServer.send(HttpRequest.newBuilder(URI.create(TestServer.base() + "/forms/TFrmTranSP.printBarcode?tbNo=" + tbNo)));
        assertTrue(pdf.headers().firstValue("Content-Type").orElse("").startsWith("application/pdf"));
        assertTrue(pdf.body().startsWith("%PDF"));
        pdf = post("/forms/TFrmTranSP.batchPrintBarcode", "checkBoxName", tbNo);
        assertTrue(pdf.body().startsWith("%PDF"));
        // Batch printing with nothing ticked redirects, and the list page then asks for a pack to
        // be ticked.
        assertEquals(302, post("/forms/TFrmTranSP.batchPrintBarcode").statusCode());
        assertTrue(get("/forms/TFrmTranSP").contains("请先勾选需要打印的促销包！"));
    }

    @Test
    void batchLabelsPrintThePacksSubjectReadably() throws Exception {
        String tbNo = newPack("夏日水杯包");
        byte[] pdf = TestServer.bytes("/forms/TFrmTranSP.batchPrintBarcode?checkBoxName=" + tbNo).body();
        // The subject is checked as extractable text on the first page of the label PDF.
        String text = PdfTextExtractor.getTextFromPage(new PdfReader(pdf), 1);
        assertTrue(text.contains("夏日水杯包"), text);
    }

    @Test
    void importMakesOnePackAManageNumber() throws Exception {
        // Header row, then one row per line; the two IMP-1 rows make one pack, and IMP-2 names the
        // stopped TSP-3.
        byte[] file = xls(new String[][] { { "管理编号", "促销说明", "促销类别", "售价类别", "商品编号", "数量", "折数", "赠品" },
                { "IMP-1", "导入包", "0", "2", "TSP-1", "2", "0.8", "" }, { "IMP-1", "导入包", "0", "2", "TSP-2", "1", "", "Y" },
                { "IMP-2", "坏包", "0", "2", "TSP-3", "1", "", "" } });
        String html = upload("/forms/TFrmTranSP.importExcel", "file1", file, "importFile", "true").body();
        // A successful pack is reported with its new SP number, while each failing manage number
        // is reported with its reason.
        assertTrue(html.contains("导入成功！单号为:SP"), html);
        assertTrue(html.contains("管理编号 IMP-2 导入失败，失败原因：未查询到商品TSP-3，请检查其是否停用！"), html);
        String tbNo = (String) rows("select TBNo_ from SalesPromotionH where ManageNo_='IMP-1'").get(0).get("TBNo_");
        List<Map<String, Object>> lines = lines(tbNo);
        // OriUP_ of 8 is TSP-1's retail price of 10 times the 0.8 discount.
        assertEquals(8.0, ((Number) lines.get(0).get("OriUP_")).doubleValue(), "retail price times the discount");
        // A "Y" in the gift column marks the line as IsSpare_.
        assertEquals(true, lines.get(1).get("IsSpare_"));
        // A request with no file1 part is refused before any import.
        assertTrue(upload("/forms/TFrmTranSP.importExcel", "none", new byte[0], "importFile", "true").body()
                .contains("请先选择需要导入的文件！"));
    }

    @Test
    void customGridKeepsTheColumnsOfTheLines() throws Exception {
        newPack("表格包");
        String html = get("/forms/TFrmTranSP.setCustomGrid");
        // The column chooser lists the line fields, with the price field checked.
        assertTrue(html.contains("value=\"商品料号\">") && html.contains("value=\"单价\" checked>"), html);
        // Saving only the price field drops the quantity column from the modify page.
        post("/forms/TFrmTranSP.setCustomGrid", "opera", "save", "field", "单价");
        assertFalse(get("/forms/TFrmTranSP.modify").contains("<th>数量</th>"));
        // Puts the quantity column back alongside price, so later pages show it again.
        post("/forms/TFrmTranSP.setCustomGrid", "opera", "save", "field", "数量", "field", "单价");
    }
}
