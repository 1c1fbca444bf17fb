/*
 * Tests the outsourced quote form, whose documents are numbered CB and whose lines are stored in
 * PartSupplyB. The tests cover creating a quote for a supplier, picking and pricing parts, making
 * the quote effective, searching and exporting prices, and importing from Excel. newQuote makes
 * the new quote current in the session, so the calls after it act on that quote. Opening and
 * picking reuse the helpers of TFrmPartSupplyTest.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.post;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.upload;
import static site.obvoro.TestServer.xls;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.ExcelExports;

class FrmTranCBTest {

    @BeforeAll
    static void data() throws Exception {
        // TCB-S1 has Depute_ 1 and TCB-S2 has 0; only a quote for TCB-S1 can be made effective.
        execute("insert into supinfo (CorpNo_,Code_,ShortName_,TaxType_,TaxRate_,Depute_) values "
                + "('911001','TCB-S1','委外工厂',0,0,1),('911001','TCB-S2','普通供应商',0,0,0)");
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,BoxUnit_,BoxNum_,InUP_,SupCode_,Used_) values "
                + "('911001','TCB-1','委外外壳','A','个','箱',20,3,'TCB-S1',0),('911001','TCB-2','委外支架','B','个','',1,2,'TCB-S1',0),"
                + "('911001','TCB-3','普通件','','个','',1,1,'TCB-S2',0)");
    }

    private static String newQuote(String supCode) throws Exception {
        // Posts appendHead for the supplier and lets TFrmPartSupplyTest.open read the response;
        // the tests use its result as the quote number.
        return TFrmPartSupplyTest.open("FrmTranCB", post("/forms/FrmTranCB.appendHead?code=" + supCode));
    }

    private static String addParts(String... codes) throws Exception {
        return TFrmPartSupplyTest.pick("FrmTranCB", codes);
    }

    private static List<Map<String, Object>> lines(String tbNo) throws Exception {
        return rows("select * from PartSupplyB where TBNo_=? order by It_", tbNo);
    }

    @Test
    void appendStep1AndAppendHeadOpenAnOutsourcedQuoteThatTheListShows() throws Exception {
        // appendStep1 redirects to supplier selection, whose links lead to appendHead.
        assertEquals(302, post("/forms/FrmTranCB.appendStep1").statusCode());
        assertTrue(get("/forms/SelectSupInfo").contains("FrmTranCB.appendHead?code=TCB-S1"));
        String tbNo = newQuote("TCB-S1");
        assertTrue(tbNo.startsWith("CB"), tbNo);
        String html = post("/forms/FrmTranCB", "submit", "search", "TBNo_", tbNo).body();
        assertTrue(html.contains(tbNo + " (草稿)"), html);
        assertFalse(post("/forms/TFrmPartSupply", "submit", "search", "TBNo_", tbNo).body().contains(tbNo + " (草稿)"),
                "the purchase quotes list only CD");
    }

    @Test
    void partsArePickedPricedAndDeleted() throws Exception {
        String tbNo = newQuote("TCB-S1");
        assertTrue(get("/forms/FrmTranCB.selectProduct").contains("value=\"TCB-1\""));
        assertTrue(addParts("TCB-1", "TCB-2").contains("已添加商品至单据 " + tbNo));
        // Picking TCB-1 again is refused, with a message naming its name and spec.
        assertTrue(addParts("TCB-1").contains("品名规格【委外外壳,A】的物料已在清单中"));
        String json = post("/forms/FrmTranCB.saveData", "data", "{\"body\":[{\"It_\":2,\"ExUP_\":4.5}]}").body();
        assertTrue(json.contains("保存成功！"), json);
        // get(1) is It_ 2 because lines sorts by It_, and the grid's ExUP_ of 4.5 is read back
        // from OriUP_.
        assertEquals(4.5, ((Number) lines(tbNo).get(1).get("OriUP_")).doubleValue(), 1e-9);
        // A grid row for a missing It_ 7 is answered with an error that names it.
        assertTrue(post("/forms/FrmTranCB.saveData", "data", "{\"body\":[{\"It_\":7,\"ExUP_\":1}]}").body()
                .contains("找不到序号为 7 的记录"));
        assertTrue(get("/forms/FrmTranCB.modify").contains("href=\"javascript:deleteAlter(&#39;FrmTranCB.deleteBody&#39;,1)\""));
        assertTrue(get("/forms/FrmTranCB.deleteBody?it=1").contains("删除成功！"));
        // Deleting It_ 1 leaves only TCB-2.
        assertEquals(List.of("TCB-2"), lines(tbNo).stream().map(row -> row.get("PartCode_")).toList());
    }

    @Test
    void onlyAnOutsourcingSupplierMakesTheQuoteEffective() throws Exception {
        String tbNo = newQuote("TCB-S2");
        addParts("TCB-3");
        // status=1 asks to make the quote effective. For TCB-S2 this is refused; the next newQuote
        // switches the session to a TCB-S1 quote, and there it succeeds.
        String page = get("/forms/FrmTranCB.modify?status=1");
        assertTrue(page.contains("供应商不是委外供应商！"), page);
        newQuote("TCB-S1");
        addParts("TCB-1");
        assertTrue(get("/forms/FrmTranCB.modify?status=1").contains("单据状态已更新！"));
        String html = post("/forms/FrmTranCB.searchOutPriceDetail", "submit", "search", "PartCode_", "委外外壳").body();
        // The refused TCB-S2 quote does not appear, and the search finds lines by the part name
        // given in PartCode_.
        assertTrue(html.contains("<span class=\"code\">TCB-1</span> 委外外壳 A") && !html.contains(tbNo + "-1"), html);
        // Takes the export link from the page up to its closing quote and unescapes &amp; before
        // fetching it. ExcelExports.line then reads row 1, the row after the header.
        String url = html.substring(html.indexOf("FrmTranCB.exportOutPriceDetail?")).split("\"")[0].replace("&amp;", "&");
        assertTrue(ExcelExports.line(ExcelExports.exported(get("/forms/" + url)), 1).contains("|TCB-1|委外外壳|A|个|TCB-S1|委外工厂|"));
    }

    @Test
    void exportImportAndCustomGrid() throws Exception {
        String tbNo = newQuote("TCB-S1");
        addParts("TCB-2");
        String html = get("/forms/FrmTranCB.modify");
        String url = html.substring(html.indexOf("FrmTranCB.export?")).split("\"")[0].replace("&amp;", "&");
        assertEquals("1|TCB-2|委外支架|B|个|2|2|2|0|0|", ExcelExports.line(ExcelExports.exported(get("/forms/" + url)), 1));

        byte[] file = xls(new String[][] { { "商品编号", "原币报价", "备注" }, { "TCB-1", "6", "导入" } });
        assertEquals(302, upload("/forms/FrmTranCB.importExcel", "file1", file, "importFile", "true").statusCode());
        assertEquals("TCB-1", lines(tbNo).get(1).get("PartCode_"));
        assertEquals(6.0, ((Number) lines(tbNo).get(1).get("ExUP_")).doubleValue(), 1e-9);
        HttpResponse<byte[]> template = site.obvoro.TestServer.bytes("/forms/FrmTranCB.importExcel?exportTemplate=true");
        assertTrue(template.headers().firstValue("Content-Disposition").orElse("").contains(
                java.net.URLEncoder.encode("委外报价单", java.nio.charset.StandardCharsets.UTF_8)));

        // The custom-grid page offers the 原币报价 column.
        assertTrue(get("/forms/FrmTranCB.setCustomGrid").contains("value=\"原币报价\""));
    }
}
