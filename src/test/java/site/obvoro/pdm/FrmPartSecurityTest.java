package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.post;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.service;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.ExcelExports;

/** 商品防伪码登记: the list, delete, history codes, movements and their exports. */
class FrmPartSecurityTest {

    @BeforeAll
    static void parts() throws Exception {
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values ('911001','SEC-P1','螺丝','M3','个'),"
                + "('911001','SEC-P2','螺母','M4','个')");
        execute("insert into supinfo (CorpNo_,Code_,ShortName_) values ('911001','SEC-S1','防伪供应商')");
        execute("insert into partsecurity (CorpNo_,SecurityCode_,PartCode_,CWCode_,Status_,ABNo_,ABIt_,AppDate_,UpdateDate_)"
                + " values ('911001','SEC-A1','SEC-P1','仓A',1,'AB-SEC1',1,now(),now()),"
                + "('911001','SEC-A2','SEC-P2','仓A',1,'AB-SEC1',2,now(),now()),"
                + "('911001','SEC-U1','','',0,'',0,now(),now())");
        execute("insert into transecurity (CorpNo_,TB_,TBNo_,It_,TBDate_,Final_,PartCode_,SecurityCode_,ObjCode_,CWCode_)"
                + " values ('911001','AB','AB-SEC1',1,now(),1,'SEC-P1','SEC-A1','SEC-S1','仓A'),"
                + "('911001','AB','AB-SEC1',2,now(),1,'SEC-P2','SEC-A2','SEC-S1','仓A')");
    }

    /**
     * Builds the posted pairs with six fixed values first, the search flag and a 2000-01-01 to
     * 2099-12-31 window. The caller's pairs follow, so a test only supplies its own filters.
     */
    private static String search(String... pairs) throws Exception {
        String[] all = new String[pairs.length + 6];
        System.arraycopy(new String[] { "submit", "search", "DateBegin_", "2000-01-01", "DateEnd_", "2099-12-31" }, 0, all, 0, 6);
        System.arraycopy(pairs, 0, all, 6, pairs.length);
        return post("/forms/FrmPartSecurity", all).body();
    }

    @Test
    void searchListsCodesWithPartsAndDocuments() throws Exception {
        // An empty Status_ applies no status filter, so the prefix SEC-A lists both used codes.
        // Each row shows the part as description plus spec and links the receipt as number-line.
        String html = search("SecurityCode_", "SEC-A", "Status_", "");
        assertTrue(html.contains("<td>SEC-A1</td>") && html.contains("<td>SEC-A2</td>"), html);
        assertTrue(html.contains("螺丝 M3") && html.contains("AB-SEC1-1</a>"), html);
        assertTrue(html.contains("value=\"SEC-A1\""), "a checkbox a code");

        // Status_ 0 keeps only the unused SEC-U1.
        html = search("SecurityCode_", "SEC-", "Status_", "0");
        assertTrue(html.contains("<td>SEC-U1</td>"));
        assertFalse(html.contains("<td>SEC-A1</td>"));
        // A first visit shows only the search form
        assertFalse(get("/forms/FrmPartSecurity").contains("<table"));
    }

    @Test
    void deleteRemovesOnlyUnusedCodes() throws Exception {
        // SEC-D1 is inserted unused so that one delete can succeed. SEC-A1 has Status_ 1, and
        // deleting it is refused with a message naming the code.
        execute("insert into partsecurity (CorpNo_,SecurityCode_,Status_) values ('911001','SEC-D1',0)");
        post("/forms/FrmPartSecurity.deleteCode", "checkBoxName", "SEC-A1");
        assertTrue(get("/forms/FrmPartSecurity").contains("防伪码 SEC-A1 不是未使用状态，不允许删除！"));
        // Posting delete with no ticked codes gives the prompt to choose a record.
        post("/forms/FrmPartSecurity.deleteCode");
        assertTrue(get("/forms/FrmPartSecurity").contains("请选择要删除的记录"));

        assertEquals(302, post("/forms/FrmPartSecurity.deleteCode", "checkBoxName", "SEC-D1").statusCode());
        assertTrue(get("/forms/FrmPartSecurity").contains("删除成功"));
        assertTrue(rows("select * from partsecurity where SecurityCode_='SEC-D1'").isEmpty());
    }

    @Test
    void appendHistoryAddsAShippedCodeOnce() throws Exception {
        // A code added through history is stored with Status_ 2. Adding the same code again is
        // refused with a message naming it.
        String html = post("/forms/FrmPartSecurity.appendHistory", "PartCode_", "SEC-P1", "SecurityCode_", "SEC-H1",
                "opera", "append").body();
        assertTrue(html.contains("添加成功！"), html);
        assertEquals(2, rows("select Status_ from partsecurity where SecurityCode_='SEC-H1'").get(0).get("Status_"));

        html = post("/forms/FrmPartSecurity.appendHistory", "PartCode_", "SEC-P1", "SecurityCode_", "SEC-H1",
                "opera", "append").body();
        assertTrue(html.contains("防伪码已存在：SEC-H1"), html);
        // An unknown part code is reported by name, and no success message is shown.
        html = post("/forms/FrmPartSecurity.appendHistory", "PartCode_", "SEC-NONE", "SecurityCode_", "SEC-H2",
                "opera", "append").body();
        assertTrue(html.contains("SEC-NONE") && !html.contains("添加成功"), html);
    }

    @Test
    void detailListsMovementsWithTheirCounterparty() throws Exception {
        String html = post("/forms/FrmPartSecurity.detail", "submit", "search", "DateBegin_", "2000-01-01",
                "DateEnd_", "2099-12-31", "Final_", "true", "SecurityCode_", "SEC-A").body();
        assertTrue(html.contains("<td>采购进货</td>") && html.contains("<td>防伪供应商</td>"), html);
        assertTrue(html.contains("AB-SEC1-2</a>"));

        String json = service("SvrPartSecurity.download", "{\"head\":{\"TBNo_\":\"AB-SEC1\",\"Sort_\":true}}");
        assertTrue(json.indexOf("SEC-A2") > 0 && json.indexOf("SEC-A2") < json.indexOf("SEC-A1"), json);
    }

    @Test
    void exportWritesTheListedCodes() throws Exception {
        String html = search("SecurityCode_", "SEC-A2", "Status_", "");
        // The export link is cut from the search page up to its closing quote, and &amp; is turned
        // back into &, before it is fetched.
        String link = html.substring(html.indexOf("FrmPartSecurity.exportExcel?"));
        link = link.substring(0, link.indexOf('"')).replace("&amp;", "&");
        byte[] file = ExcelExports.exported(get("/forms/" + link));
        assertTrue(ExcelExports.line(file, 1).startsWith("SEC-P2|螺母|M4|个|SEC-A2|仓A|AB-SEC1"), ExcelExports.line(file, 1));
    }

    @Test
    void removingAReceiptLineFreesItsCodeAndRenumbersTheRest() throws Exception {
        execute("insert into partsecurity (CorpNo_,SecurityCode_,PartCode_,CWCode_,Status_,ABNo_,ABIt_) values "
                + "('911001','SEC-C1','SEC-P1','仓A',1,'AB-SEC2',1),('911001','SEC-C2','SEC-P1','仓A',1,'AB-SEC2',2)");
        execute("insert into transecurity (CorpNo_,TB_,TBNo_,It_,SecurityCode_) values ('911001','AB','AB-SEC2',1,'SEC-C1'),"
                + "('911001','AB','AB-SEC2',2,'SEC-C2')");
        String json = service("SvrPartSecurity.changeSecurityIt", "{\"head\":{\"TBNo_\":\"AB-SEC2\",\"It_\":\"1\",\"TB_\":\"AB\"}}");
        assertTrue(json.contains("\"state\":1"), json);
        var freed = rows("select * from partsecurity where SecurityCode_='SEC-C1'").get(0);
        assertEquals("", freed.get("PartCode_"));
        assertEquals(0, freed.get("Status_"));
        assertEquals(1, rows("select ABIt_ from partsecurity where SecurityCode_='SEC-C2'").get(0).get("ABIt_"));
        assertEquals(1, rows("select It_ from transecurity where TBNo_='AB-SEC2'").get(0).get("It_"));
        // A request without It_ is answered with state 0.
        assertTrue(service("SvrPartSecurity.changeSecurityIt", "{\"head\":{\"TBNo_\":\"AB-SEC2\",\"TB_\":\"AB\"}}")
                .contains("\"state\":0"));
    }
}
