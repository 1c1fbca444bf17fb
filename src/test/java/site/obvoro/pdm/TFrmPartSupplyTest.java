/*
 * Drives the supplier purchase-quote form and its services over HTTP against the shared test
 * server and database, with a few parts and suppliers seeded once for the whole class. Most tests
 * start with newQuote, which follows the 302 of appendHead to the new quote and opens its modify
 * page. The tests then call selectProduct, saveData, modify and the other pages without a tbNo,
 * and their assertions show that the server works on the quote opened last. The helpers below
 * build the form posts and read the quote's lines back from PartSupplyB to check prices, numbering
 * and the change log.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.post;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.service;
import static site.obvoro.TestServer.upload;
import static site.obvoro.TestServer.xls;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.ExcelExports;

class TFrmPartSupplyTest {

    @BeforeAll
    static void data() throws Exception {
        // Supplier TPS-S1 is taxed at 0.13 with currency USD, and the two untaxed suppliers are
        // each used by only one test, so the counts and logs those tests check hold only their own
        // quotes.
        execute("insert into supinfo (CorpNo_,Code_,ShortName_,TaxType_,TaxRate_,Currency_,Depute_) values "
                + "('911001','TPS-S1','报价供应商',1,0.13,'USD',0),('911001','TPS-S2','汇总供应商',0,0,'',0),"
                + "('911001','TPS-S3','日志供应商',0,0,'',0)");
        // TPS-1 and TPS-2 belong to TPS-S1 and TPS-3 to TPS-S2; InUP_ is the price a new quote
        // line starts from, and BoxNum_ 12 gives the box price of TPS-1.
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,BoxUnit_,BoxNum_,InUP_,SupCode_,Used_) values "
                + "('911001','TPS-1','报价螺丝','M3','个','盒',12,1.5,'TPS-S1',0),"
                + "('911001','TPS-2','报价螺母','M4','个','盒',10,0.8,'TPS-S1',0),"
                + "('911001','TPS-3','报价垫片','','个','',1,0,'TPS-S2',0)");
    }

    /** A new draft quote of the supplier, open on the modify page; gives its number. */
    static String newQuote(String supCode) throws Exception {
        // appendHead creates the head and answers with a 302 to the modify page of the new quote.
        return open("TFrmPartSupply", post("/forms/TFrmPartSupply.appendHead?code=" + supCode));
    }

    /** The document a new head went to (302 to its modify page), opened on that page; gives its number. */
    static String open(String form, HttpResponse<String> response) throws Exception {
        // The body is the failure message, so a refused append shows the server's page instead of
        // a bare status.
        assertEquals(302, response.statusCode(), response.body());
        String location = response.headers().firstValue("Location").orElse("");
        // Everything after the first "tbNo=" is taken as the number, so tbNo must be the last
        // parameter of the Location.
        String tbNo = location.substring(location.indexOf("tbNo=") + 5);
        get("/forms/" + form + ".modify?tbNo=" + tbNo);
        return tbNo;
    }

    static String addParts(String... codes) throws Exception {
        return pick("TFrmPartSupply", codes);
    }

    /** Ticks the parts on the selection page of the form and adds them to its document. */
    static String pick(String form, String... codes) throws Exception {
        // Name/value pairs for post: opera=append, then one chkPartCode pair per code; for TPS-1
        // and TPS-2 the array is opera, append, chkPartCode, TPS-1, chkPartCode, TPS-2.
        String[] fields = new String[codes.length * 2 + 2];
        fields[0] = "opera";
        fields[1] = "append";
        for (int i = 0; i < codes.length; i++) {
            fields[i * 2 + 2] = "chkPartCode";
            fields[i * 2 + 3] = codes[i];
        }
        // The page text is returned so callers can check the added or refused message.
        return post("/forms/" + form + ".selectProduct", fields).body();
    }

    static List<Map<String, Object>> lines(String tbNo) throws Exception {
        return rows("select * from PartSupplyB where TBNo_=? order by It_", tbNo);
    }

    static double num(Object value) {
        // Numeric columns come back as some Number subtype; doubles let the assertions compare
        // them with a tolerance.
        return ((Number) value).doubleValue();
    }

    @Test
    void appendStep1PicksTheSupplierAndAppendHeadOpensADraft() throws Exception {
        // Step 1 redirects to the supplier selection page, whose links lead to appendHead with the
        // supplier code.
        assertEquals(302, post("/forms/TFrmPartSupply.appendStep1").statusCode());
        String html = get("/forms/SelectSupInfo");
        assertTrue(html.contains("<a href=\"TFrmPartSupply.appendHead?code=TPS-S1\">TPS-S1</a>"), html);
        String tbNo = newQuote("TPS-S1");
        Map<String, Object> head = rows("select * from PartSupplyH where TBNo_=?", tbNo).get(0);
        assertTrue(tbNo.startsWith("CD"));
        assertEquals(1, head.get("TaxType_"));
        assertEquals(0.13, num(head.get("TaxRate_")), 1e-9);
        // The head takes tax type and rate from the supplier but not its USD currency.
        assertEquals("CNY", head.get("CurrencyCode_"), "without the currency menu the company's currency");
        // An unknown supplier gets a page naming the code and no head is written.
        assertTrue(get("/forms/TFrmPartSupply.appendHead?code=NONE").contains("NONE"));
        assertTrue(rows("select * from PartSupplyH where SupCode_='NONE'").isEmpty());
    }

    @Test
    void executeListsTheQuotesOfTheSearch() throws Exception {
        String tbNo = newQuote("TPS-S1");
        // The saved date 2026-01-05 lies inside the first search's January range and outside the
        // second's February range.
        post("/forms/TFrmPartSupply.modify", "opera", "save", "TBDate_", "2026-01-05", "ManageNo_", "LIST-1");
        String html = post("/forms/TFrmPartSupply", "submit", "search", "TBNo_", tbNo, "TBDate_From", "2026-01-01",
                "TBDate_To", "2026-01-31", "Status_", "-2").body();
        assertTrue(html.contains(">" + tbNo + " (草稿)</a>") && html.contains("<td>LIST-1</td>"), html);
        html = post("/forms/TFrmPartSupply", "submit", "search", "TBNo_", tbNo, "TBDate_From", "2026-02-01",
                "TBDate_To", "2026-02-28").body();
        assertFalse(html.contains(tbNo + " (草稿)"));
    }

    @Test
    void selectProductAddsThePartsAtTheSuppliersPrice() throws Exception {
        String tbNo = newQuote("TPS-S1");
        String html = get("/forms/TFrmPartSupply.selectProduct");
        // Only the supplier's own parts are offered: TPS-3 belongs to TPS-S2.
        assertTrue(html.contains("value=\"TPS-1\"") && !html.contains("value=\"TPS-3\""), "the supplier's parts");
        assertTrue(addParts("TPS-1", "TPS-2").contains("已添加商品至单据 " + tbNo));
        List<Map<String, Object>> lines = lines(tbNo);
        assertEquals(2, lines.size());
        assertEquals(1.5, num(lines.get(0).get("OriUP_")), 1e-9, "the part's purchase price");
        // 1.5 times (1 + 0.13) = 1.695.
        assertEquals(1.695, num(lines.get(0).get("TaxUP_")), 1e-9, "with the supplier's tax");
        // 1.5 times 12 to a box = 18.
        assertEquals(18.0, num(lines.get(0).get("BoxExUP_")), 1e-9, "12 to a box");
        // Adding a part already on the quote is refused by its name and spec, and the line count
        // stays at 2.
        assertTrue(addParts("TPS-2").contains("品名规格【报价螺母,M4】的物料已在清单中"));
        assertEquals(2, lines(tbNo).size());
        assertEquals(tbNo, rows("select * from shopping_cart where TB_='CD'").get(0).get("TBNo_"));
    }

    @Test
    void modifySavesTheHeadAndMovesTheStatus() throws Exception {
        String tbNo = newQuote("TPS-S1");
        addParts("TPS-3");
        // TPS-3 starts at price 0 because its InUP_ is 0.
        assertTrue(post("/forms/TFrmPartSupply.modify", "opera", "save", "TBDate_", "2026-12-01", "Remark_", "头备注",
                "CurrencyRate_", "1").body().contains("保存成功！"));
        assertEquals("头备注", rows("select * from PartSupplyH where TBNo_=?", tbNo).get(0).get("Remark_"));
        assertTrue(get("/forms/TFrmPartSupply.modify?status=1").contains("序 1 单身价格为0，不允许生效！"));
        post("/forms/TFrmPartSupply.saveData", "data", "{\"body\":[{\"It_\":1,\"ExUP_\":3}]}");
        assertTrue(get("/forms/TFrmPartSupply.modify?status=1").contains("单据状态已更新！"));
        assertEquals(true, rows("select * from PartSupplyH where TBNo_=?", tbNo).get(0).get("Final_"));
        // A confirmed quote can't go straight to -1; it must first go back to status 0.
        assertTrue(get("/forms/TFrmPartSupply.modify?status=-1").contains("您不可以直接作废已生效的单据！"));
        assertTrue(get("/forms/TFrmPartSupply.modify?status=0").contains("单据状态已更新！"));
        assertTrue(get("/forms/TFrmPartSupply.modify?status=-1").contains("单据状态已更新！"));
        assertEquals(-1, rows("select * from PartSupplyH where TBNo_=?", tbNo).get(0).get("Status_"));
        // An unknown number gets a page naming it.
        assertTrue(get("/forms/TFrmPartSupply.modify?tbNo=CDX").contains("CDX"));
    }

    @Test
    void aConfirmedQuoteIsNotSavedAgainAndItsManageNoDoesNotStopTheRevoke() throws Exception {
        String tbNo = newQuote("TPS-S1");
        addParts("TPS-1");
        // ManageNo_ CD2026 starts with the same CD prefix as quote numbers; the revoke below must
        // still work.
        post("/forms/TFrmPartSupply.modify", "opera", "save", "TBDate_", "2026-03-02", "ManageNo_", "CD2026");
        assertTrue(get("/forms/TFrmPartSupply.modify?status=1").contains("单据状态已更新！"));
        // Saving a confirmed quote through the service is refused, and Final_ and the single line
        // stay unchanged.
        assertTrue(service("TAppPartSupply.modify", "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"SupCode_\":\"TPS-S1\"},\"body\":[]}")
                .contains("调用错误，不能保存已生效的数据！"));
        assertEquals(true, rows("select * from PartSupplyH where TBNo_=?", tbNo).get(0).get("Final_"));
        assertEquals(1, lines(tbNo).size());
        assertTrue(get("/forms/TFrmPartSupply.modify?status=0").contains("单据状态已更新！"));
        assertEquals(0, rows("select * from PartSupplyH where TBNo_=?", tbNo).get(0).get("Status_"));
    }

    @Test
    void saveDataRepricesTheLinesAndDeleteBodyDropsOne() throws Exception {
        String tbNo = newQuote("TPS-S1");
        addParts("TPS-1", "TPS-2");
        String json = post("/forms/TFrmPartSupply.saveData", "data",
                "{\"head\":{\"CurrencyRate_\":2},\"body\":[{\"It_\":1,\"ExUP_\":2.5,\"Remark_\":\"改价\"}]}").body();
        assertTrue(json.contains("\"result\":true") && json.contains("保存成功！"), json);
        List<Map<String, Object>> lines = lines(tbNo);
        assertEquals(5.0, num(lines.get(0).get("OriUP_")), 1e-9, "2.5 at the rate 2");
        assertEquals("改价", lines.get(0).get("Remark_"));
        // The price change writes exactly one log entry for this quote.
        assertTrue(rows("select * from TBChangeLog where TBNo_=? and Log_ like '%修改商品报价%'", tbNo).size() == 1);
        // A non-numeric price is refused with a message naming the value, and an It_ that no line
        // has is refused by its number.
        assertTrue(post("/forms/TFrmPartSupply.saveData", "data", "{\"body\":[{\"It_\":1,\"ExUP_\":\"x\"}]}").body()
                .contains("x传入错误,请检查并输入数字"));
        assertTrue(post("/forms/TFrmPartSupply.saveData", "data", "{\"body\":[{\"It_\":9,\"ExUP_\":1}]}").body()
                .contains("找不到序号为 9 的记录"));

        assertTrue(get("/forms/TFrmPartSupply.modify").contains("href=\"javascript:deleteAlter(&#39;TFrmPartSupply.deleteBody&#39;,1)\""));
        assertTrue(get("/forms/TFrmPartSupply.deleteBody?it=1").contains("删除成功！"));
        lines = lines(tbNo);
        assertEquals(List.of("TPS-2"), lines.stream().map(row -> row.get("PartCode_")).toList());
        assertEquals(1, lines.get(0).get("It_"), "the lines are numbered again");
    }

    @Test
    void exportWritesTheLinesOfTheQuote() throws Exception {
        String tbNo = newQuote("TPS-S1");
        addParts("TPS-1");
        String html = get("/forms/TFrmPartSupply.modify");
        // The export link is cut from the modify page up to the next double quote, and its &amp;
        // is turned back into &.
        String url = html.substring(html.indexOf("TFrmPartSupply.export?")).split("\"")[0].replace("&amp;", "&");
        byte[] file = ExcelExports.exported(get("/forms/" + url));
        // Row 1 of the sheet with cells joined by "|": number, code, name, spec, unit, then 1.5,
        // 1.5 and the taxed 1.695.
        assertEquals("1|TPS-1|报价螺丝|M3|个|1.5|1.5|1.695|0|0|", ExcelExports.line(file, 1));
        // An export key the server doesn't hold is refused.
        assertTrue(get("/forms/TFrmPartSupply.export?service=x&exportKey=none").contains("导出条件已失效"));
        assertTrue(tbNo.startsWith("CD"));
    }

    @Test
    void importExcelChangesAndAddsLines() throws Exception {
        String tbNo = newQuote("TPS-S1");
        addParts("TPS-1");
        assertTrue(get("/forms/TFrmPartSupply.importExcel").contains("name=\"file1\""));
        // The TPS-1 row changes the existing line to price 4 with remark 新价; the TPS-2 row adds a
        // new line.
        byte[] file = xls(new String[][] { { "商品编号", "品名", "规格", "单位", "原币报价", "备注" },
                { "TPS-1", "", "", "", "4", "新价" }, { "TPS-2", "报价螺母", "M4", "个", "2", "" } });
        // A good upload redirects, and its result message appears on the modify page.
        assertEquals(302, upload("/forms/TFrmPartSupply.importExcel", "file1", file, "importFile", "true").statusCode());
        assertTrue(get("/forms/TFrmPartSupply.modify").contains("批次导入商品修改成功！"));
        List<Map<String, Object>> lines = lines(tbNo);
        assertEquals(2, lines.size());
        assertEquals(4.0, num(lines.get(0).get("ExUP_")), 1e-9);
        assertEquals("新价", lines.get(0).get("Remark_"));
        assertEquals("TPS-2", lines.get(1).get("PartCode_"));

        // A part code that doesn't exist makes the import page name it.
        file = xls(new String[][] { { "商品编号", "原币报价" }, { "NONE", "1" } });
        assertTrue(upload("/forms/TFrmPartSupply.importExcel", "file1", file, "importFile", "true").body().contains("NONE"));
        // An upload without a file1 field asks for a file first.
        assertTrue(upload("/forms/TFrmPartSupply.importExcel", "none", new byte[0], "importFile", "true").body()
                .contains("请先选择需要导入的文件！"));
    }

    @Test
    void customGridKeepsTheColumnsOfTheLines() throws Exception {
        newQuote("TPS-S1");
        addParts("TPS-1");
        // 原币报价 is ticked by default; saving only it drops the 最小批量 column from the lines.
        assertTrue(get("/forms/TFrmPartSupply.setCustomGrid").contains("value=\"原币报价\" checked>"));
        post("/forms/TFrmPartSupply.setCustomGrid", "opera", "save", "field", "原币报价");
        assertFalse(get("/forms/TFrmPartSupply.modify").contains("<th>最小批量</th>"));
        // The columns are restored so other tests see the full grid.
        post("/forms/TFrmPartSupply.setCustomGrid", "opera", "save", "field", "原币报价", "field", "最小批量",
                "field", "最大批量", "field", "删除");
    }

    @Test
    void quotePartSumCountsTheQuotedPartsAndDetailListsThem() throws Exception {
        newQuote("TPS-S2");
        addParts("TPS-3");
        // The line gets price 7 so that the quote can be confirmed.
        post("/forms/TFrmPartSupply.saveData", "data", "{\"body\":[{\"It_\":1,\"ExUP_\":7}]}");
        get("/forms/TFrmPartSupply.modify?status=1");
        String html = post("/forms/TFrmPartSupply.quotePartSum", "submit", "search", "SupCode_", "TPS-S2").body();
        // TPS-S2 has only this quote, so the summary row shows 1 quoted part in total, 1 today and
        // 0 in the last cell.
        assertTrue(html.contains("<td>汇总供应商</td><td><a href=\"TFrmPartSupply.quotePartDetail?type=sum&amp;supCode=TPS-S2\">1</a></td>"
                + "<td><a href=\"TFrmPartSupply.quotePartDetail?type=today&amp;supCode=TPS-S2\">1</a></td><td>0</td>"), html);
        html = get("/forms/TFrmPartSupply.quotePartDetail?type=today&supCode=TPS-S2");
        assertTrue(html.contains("今日报价商品明细") && html.contains("当前供应商：汇总供应商") && html.contains("报价垫片"), html);
        // The part quoted today is absent from the list of parts not quoted today.
        html = get("/forms/TFrmPartSupply.quotePartDetail?type=unQuote&supCode=TPS-S2");
        assertTrue(html.contains("今日未报价商品明细") && !html.contains("报价垫片"));
        // An empty supplier code is refused.
        assertTrue(get("/forms/TFrmPartSupply.quotePartDetail?type=sum&supCode=").contains("供应商代码不能为空"));
    }

    @Test
    void supplyLogListsThePriceChanges() throws Exception {
        String tbNo = newQuote("TPS-S3");
        addParts("TPS-3");
        post("/forms/TFrmPartSupply.saveData", "data", "{\"body\":[{\"It_\":1,\"ExUP_\":6}]}");
        String html = post("/forms/TFrmPartSupply.supplyLog", "submit", "search", "TBNo_", tbNo).body();
        assertTrue(html.contains(">" + tbNo + "</a></td><td>0</td><td>6</td><td><span class=\"code\">TPS-3</span> 报价垫片</td>"
                + "<td>采购报价单修改商品报价`TPS-3</td>"), html);
        assertTrue(html.contains("采购报价单新增商品`TPS-3"));
        // A 2020 date range leaves this quote out of the log.
        assertFalse(post("/forms/TFrmPartSupply.supplyLog", "submit", "search", "TBNo_", tbNo, "DateFrom_", "2020-01-01",
                "DateTo_", "2020-01-31").body().contains(tbNo + "</a>"));
    }

    @Test
    void servicesCheckTheirInput() throws Exception {
        // Each service refuses bad input: an unknown supplier, a head already marked Final_,
        // status 5, and a product lookup without a supplier.
        assertTrue(service("TAppPartSupply.append", "{\"head\":{\"SupCode_\":\"NONE\"}}")
                .contains("供应商不存在，请检查您的输入或退出系统再试一次！"));
        assertTrue(service("TAppPartSupply.modify", "{\"head\":{\"SupCode_\":\"TPS-S1\",\"Final_\":true}}")
                .contains("调用错误，不能保存已生效的数据！"));
        assertTrue(service("TAppPartSupply.update_status", "{\"head\":{\"TBNo_\":\"CDX\",\"Status_\":5}}")
                .contains("错误的调用方式，NewStatus"));
        assertTrue(service("TAppTranDA.SelectProduct", "{\"head\":{\"PartCode_\":\"TPS-1\"}}").contains("供应商代码不允许为空！"));
    }
}
