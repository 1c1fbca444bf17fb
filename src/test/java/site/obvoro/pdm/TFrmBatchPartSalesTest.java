/*
 * Drives the batch sales-status page over HTTP against three parts that setUp inserts once for the
 * whole class, and checks both the rendered HTML and the PartInfo and partsalessort rows behind
 * it. No test resets those rows, so each test sets the sales status it needs before relying on it,
 * and the listing test looks only at codes. Several actions answer with a redirect, so their
 * message is read from the next page fetched rather than from the action's own response.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.post;
import static site.obvoro.TestServer.rows;
import static site.obvoro.ExcelExports.exported;
import static site.obvoro.ExcelExports.line;
import static site.obvoro.TestServer.upload;
import static site.obvoro.TestServer.xls;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.TestServer;


class TFrmBatchPartSalesTest {
    /**
     * objType is the same value setUp writes to ObjType_, which is how this URL's list comes to
     * hold the three parts.
     */
    private static final String PAGE = "/forms/TFrmBatchPartSales?objType=10039701&submit=updateBuff";

    /** Three parts of a category of their own. */
    @BeforeAll
    static void setUp() throws Exception {
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Brand_,Class1_,ObjType_,ReadmeUrl_,AppDate_,UpdateDate_) values "
                + "('911001','SS-1','台灯','LED','BL','灯具','10039701','shop.example/1',now(),now()),"
                + "('911001','SS-2','吊灯','E27','BL','灯具','10039701','',now() - interval 400 day,now()),"
                + "('911001','SS-3','壁灯','E14','BL','灯具','10039701','',now(),now())");
    }

    /**
     * Reads SalesStatus_ from the first matching row through Number, so any numeric column type
     * works; a code with no row throws IndexOutOfBoundsException.
     */
    private static int salesStatus(String code) throws Exception {
        return ((Number) rows("select SalesStatus_ from PartInfo where Code_=?", code).get(0).get("SalesStatus_")).intValue();
    }

    @Test
    void executeListsThePartsOfTheCategory() throws Exception {
        String html = get(PAGE);
        assertTrue(html.contains("value=\"SS-1\"") && html.contains("value=\"SS-3\""), html);
        assertTrue(html.contains("<a href=\"http://shop.example/1\"><img src='images/taobao.svg'></a>"), html);
        assertTrue(html.contains("class=\"overOneYear\"") && html.contains("<option value=\"\" selected>所有仓别</option>"), html);
        // The search response is the page itself, so no second get is needed; only SS-2 has this
        // Desc_.
        html = post("/forms/TFrmBatchPartSales", "submit", "search", "searchText", "吊灯").body();
        assertTrue(html.contains("value=\"SS-2\"") && !html.contains("value=\"SS-1\""), html);
    }

    @Test
    void updatePartSalesSetsTheTypeOfTheTickedParts() throws Exception {
        // submit and pageno are sent as the literal text "null", as the form sends them.
        post("/forms/TFrmBatchPartSales.updatePartSales", "checkBoxName", "SS-1", "checkBoxName", "SS-2", "salesStatus", "3",
                "submit", "null", "pageno", "null");
        String html = get(PAGE);
        // Status 3 is rendered as 特价 in a span ahead of the part's name.
        assertTrue(html.contains("批次设置商品销售类型成功！") && html.contains("<span role=\"salesStatus\">特价</span>台灯"), html);
        assertEquals(3, salesStatus("SS-2"));
        // A ticked part without a salesStatus and a salesStatus without ticked parts are refused,
        // each with its own message on the next page.
        post("/forms/TFrmBatchPartSales.updatePartSales", "checkBoxName", "SS-1");
        assertTrue(get(PAGE).contains("销售类型不允许为空！"));
        post("/forms/TFrmBatchPartSales.updatePartSales", "salesStatus", "1");
        assertTrue(get(PAGE).contains("请选择要修改销售类别的商品！"));
    }

    @Test
    void updateLowerShelfTakesTheTickedPartsOff() throws Exception {
        var response = post("/forms/TFrmBatchPartSales.updateLowerShelf", "checkBoxName", "SS-3", "lowerShelf", "true",
                "submit", "search");
        // With submit=search the action redirects back to page 1 of the list.
        assertTrue(response.headers().firstValue("Location").get().endsWith("/forms/TFrmBatchPartSales?pageno=1"));
        assertTrue(get(PAGE).contains("<span role=\"salesStatus\">下架</span>壁灯"));
        // The flag is compared as Boolean true, so LowerShelf_ must come back as a Boolean.
        assertEquals(true, rows("select LowerShelf_ from PartInfo where Code_='SS-3'").get(0).get("LowerShelf_"));
        post("/forms/TFrmBatchPartSales.updateLowerShelf", "lowerShelf", "true");
        assertTrue(get(PAGE).contains("请选择要维护下架的商品！"));
    }

    @Test
    void setSortListsTheTypeInItsOrderAndDetailChangesIt() throws Exception {
        // Both parts are put in status 4 here, so the order check does not depend on other tests;
        // before any order is saved, SS-1 is listed first.
        post("/forms/TFrmBatchPartSales.updatePartSales", "checkBoxName", "SS-1", "checkBoxName", "SS-3", "salesStatus", "4");
        String html = post("/forms/TFrmBatchPartSales.setSort", "submit", "search", "SalesStatus_", "4").body();
        assertTrue(html.indexOf("SS-1") < html.indexOf("SS-3") && html.contains("TFrmBatchPartSales.detail?partCode=SS-3"), html);
        assertTrue(get("/forms/TFrmBatchPartSales.detail?partCode=SS-3").contains("value=\"壁灯\" readonly"));
        // Saving an It_ of -5 for SS-3 moves it ahead of SS-1 in the next listing.
        html = post("/forms/TFrmBatchPartSales.detail", "PartCode_", "SS-3", "It_", "-5", "opera", "submit").body();
        assertTrue(html.contains("保存成功！"), html);
        html = post("/forms/TFrmBatchPartSales.setSort", "submit", "search", "SalesStatus_", "4").body();
        assertTrue(html.indexOf("SS-3") < html.indexOf("SS-1"), html);
        assertTrue(get("/forms/TFrmBatchPartSales.detail?partCode=").contains("商品编号不允许为空！"));
    }

    @Test
    void exportAndImportTheOrderOfATypeByExcel() throws Exception {
        post("/forms/TFrmBatchPartSales.updatePartSales", "checkBoxName", "SS-2", "salesStatus", "2");
        String html = post("/forms/TFrmBatchPartSales.setSort", "submit", "search", "SalesStatus_", "2").body();
        // The text between the call and its link label, once &#39; is turned back into quotes, is
        // split on single quotes: for batchUpPartSales('a','K') the pieces are
        // "batchUpPartSales(", "a", ",", "K", so index 3 is the second quoted argument, the export
        // key.
        String link = html.substring(html.indexOf("batchUpPartSales("), html.indexOf(")\">批次维护商品次序")).replace("&#39;", "'");
        String key = link.split("'")[3];
        String json = get("/forms/TFrmBatchPartSales.exportPartSales?service=TAppPartClass.searchPartSales&exportKey=" + key);
        byte[] file = exported(json);
        // line joins a row's cells with |, so row 0 is the header of five columns.
        assertEquals("商品编号|品名|规格|销售类别|次序", line(file, 0));
        // Only the leading columns are fixed; the order column is left open.
        assertTrue(line(file, 1).startsWith("SS-2|吊灯|E27|2|"), line(file, 1));
        // The export action with no service and no exportKey answers with status 500.
        assertEquals(500, TestServer.send(java.net.http.HttpRequest.newBuilder(
                java.net.URI.create(TestServer.base() + "/forms/TFrmBatchPartSales.exportPartSales"))).statusCode());

        // The sheet needs only the code and order columns; a good import redirects to setSort,
        // where the message appears.
        var response = upload("/forms/TFrmBatchPartSales.importPartSalesExcel", "file",
                xls(new String[][] { { "商品编号", "次序" }, { "SS-2", "42" } }), "importBatchPartFile", "true");
        assertTrue(response.headers().firstValue("Location").get().endsWith("/forms/TFrmBatchPartSales.setSort"));
        assertTrue(get("/forms/TFrmBatchPartSales.setSort").contains("商品次序批次维护完成！"));
        assertEquals(42, ((Number) rows("select It_ from partsalessort where PartCode_='SS-2'").get(0).get("It_")).intValue());
        upload("/forms/TFrmBatchPartSales.importPartSalesExcel", "file",
                xls(new String[][] { { "商品编号", "次序" }, { "SS-2", "末位" } }), "importBatchPartFile", "true");
        // The header counts as row 1, so the bad value is reported at row 2, column 2.
        assertTrue(get("/forms/TFrmBatchPartSales.setSort").contains("第2行第2列：次序 不是数字：末位"));
    }

    @Test
    void setCustomGridListsTheColumnsOfThePage() throws Exception {
        get(PAGE);
        // PAGE is fetched just before, and the grid then lists its columns, with 品名规格 ticked and
        // 默认仓别 not.
        String html = get("/forms/TFrmBatchPartSales.setCustomGrid");
        assertTrue(html.contains("销售类型维护") && html.contains("value=\"品名规格\" checked") && html.contains("value=\"默认仓别\">"), html);
    }
}
