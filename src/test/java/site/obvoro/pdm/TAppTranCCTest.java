/*
 * Drives the TAppTranCC service through TestServer.service with JSON heads and bodies, and checks
 * both the JSON replies and the OrdSupplyH and OrdSupplyB rows they leave. Each test starts from
 * newQuote, which appends a quote for customer QC1 and pulls out its CC number, and then fills in
 * lines through modify. The cases cover pricing at the quote's rate and the draft, confirmed,
 * cancelled and void status steps. They also cover line deletion with renumbering, copying lines
 * between quotes, and the search, export and detail queries. The customer row inserted once before
 * all tests is shared by every test.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.service;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TAppTranCCTest {

    @BeforeAll
    static void customers() throws Exception {
        execute("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,Tel1_,Address_) values "
                + "('911001','QC1','报价客户','报价客户有限公司','5551234','海港路1号')");
    }

    /** A new quote of customer QC1 at the rate; gives its number. */
    static String newQuote(double rate) throws Exception {
        // The rate is joined into the JSON as Java prints a double, so 6.5 stays 6.5 and 1 becomes
        // 1.0.
        String json = service("TAppTranCC.append", "{\"head\":{\"CusCode_\":\"QC1\",\"CurrencyCode_\":\"USD\",\"CurrencyRate_\":" + rate + "}}");
        assertTrue(json.contains("\"state\":1"), json);
        // The greedy leading ".*" keeps the last TBNo_ of the form CC plus digits; when nothing
        // matches, replaceAll returns the whole reply unchanged.
        return json.replaceAll(".*\"TBNo_\":\"(CC\\d+)\".*", "$1");
    }

    static String modify(String tbNo, String body) throws Exception {
        // The head always carries ManageNo_ MQ and Remark_, and the body is spliced in raw, so
        // callers pass comma-joined line objects, or an empty string for no lines.
        return service("TAppTranCC.modify", "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"ManageNo_\":\"MQ\",\"Remark_\":\"报价\"},"
                + "\"body\":[" + body + "]}");
    }

    private static List<Map<String, Object>> lines(String tbNo) throws Exception {
        return rows("select * from OrdSupplyB where TBNo_=? order by It_", tbNo);
    }

    @Test
    void aQuoteIsDraftedPricedAndConfirmed() throws Exception {
        String tbNo = newQuote(6.5);
        assertTrue(tbNo.startsWith("CC"), tbNo);
        // The new head is read back to check that it starts as a draft, Status_ 0, with AppUser_
        // 91100101.
        Map<String, Object> head = rows("select * from OrdSupplyH where TBNo_=?", tbNo).get(0);
        assertEquals(0, head.get("Status_"));
        assertEquals("91100101", head.get("AppUser_"));

        assertTrue(modify(tbNo, "{\"It_\":1,\"PartCode_\":\"QP1\",\"Desc_\":\"阀门\",\"ExUP_\":10,\"BoxExUP_\":100},"
                + "{\"It_\":2,\"PartCode_\":\"QP2\",\"Desc_\":\"管\",\"ExUP_\":2,\"OriUP_\":15}").contains("\"state\":1"));
        List<Map<String, Object>> lines = lines(tbNo);
        assertEquals(65.0, ((Number) lines.get(0).get("OriUP_")).doubleValue());
        assertEquals(650.0, ((Number) lines.get(0).get("BoxOriUP_")).doubleValue());
        assertEquals(15.0, ((Number) lines.get(1).get("OriUP_")).doubleValue());

        String json = service("TAppTranCC.download", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}");
        assertTrue(json.contains("\"CusName_\":\"报价客户\"") && json.contains("\"PartCode_\":\"QP2\""), json);
        // An unknown number yields a not-found message naming CCNONE rather than an empty result.
        assertTrue(service("TAppTranCC.download", "{\"head\":{\"TBNo_\":\"CCNONE\"}}").contains("传入的销售报价单号 CCNONE 不存在！"));

        assertTrue(service("TAppTranCC.updateStatus1", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}").contains("\"state\":1"));
        assertEquals(true, rows("select Final_ from OrdSupplyB where TBNo_=? and It_=2", tbNo).get(0).get("Final_"));
        // The calls below walk the status rules in order. While confirmed, a second confirm, a
        // save of lines and a void are all refused. A cancel back to draft works once, and only
        // then can the quote be voided, leaving Status_ -1.
        assertTrue(service("TAppTranCC.updateStatus1", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}").contains("不可以重复确认单据！"));
        assertTrue(modify(tbNo, "").contains("只有在草稿单据才可以进行修改保存！"));
        assertTrue(service("TAppTranCC.updateStatus3", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}").contains("您不可以直接作废已生效的单据！"));
        assertTrue(service("TAppTranCC.updateStatus0", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}").contains("\"state\":1"));
        assertTrue(service("TAppTranCC.updateStatus0", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}").contains("不可以重复撤销单据！"));
        assertTrue(service("TAppTranCC.updateStatus3", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}").contains("\"state\":1"));
        assertEquals(-1, rows("select Status_ from OrdSupplyH where TBNo_=?", tbNo).get(0).get("Status_"));
        // A head without CusCode_ is refused at append.
        assertTrue(service("TAppTranCC.append", "{\"head\":{}}").contains("客户代码不允许为空！"));
    }

    @Test
    void anEmptyQuoteOrTwoLinesOfOneTierAreNotConfirmed() throws Exception {
        String tbNo = newQuote(1);
        // Confirming a quote that has no lines is refused.
        assertTrue(service("TAppTranCC.updateStatus1", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}").contains("单身记录为空，不允许确认单据！"));
        // Both lines are part QP1 with the same MinNum_ 1 and MaxNum_ 10.
        modify(tbNo, "{\"It_\":1,\"PartCode_\":\"QP1\",\"ExUP_\":3,\"MinNum_\":1,\"MaxNum_\":10},"
                + "{\"It_\":2,\"PartCode_\":\"QP1\",\"ExUP_\":2,\"MinNum_\":1,\"MaxNum_\":10}");
        execute("insert into corp_options (CorpNo_,Code_,Value_) values ('911001','CusQuotationGrade','1')");
        try {
            assertTrue(service("TAppTranCC.updateStatus1", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}")
                    .contains("序 2 和序 1 最小批次及最大批次相同，不允许生效！"));
        } finally {
            execute("delete from corp_options where Code_='CusQuotationGrade'");
        }
        // The refused confirm leaves the head's Final_ false.
        assertEquals(false, rows("select Final_ from OrdSupplyH where TBNo_=?", tbNo).get(0).get("Final_"));
    }

    @Test
    void linesAreDeletedAndRenumberedAndCopiedToAnotherQuote() throws Exception {
        String tbNo = newQuote(2);
        modify(tbNo, "{\"It_\":1,\"PartCode_\":\"QA\",\"ExUP_\":1},{\"It_\":2,\"PartCode_\":\"QB\",\"ExUP_\":2},"
                + "{\"It_\":3,\"PartCode_\":\"QC\",\"ExUP_\":3}");
        service("TAppTranCC.delete", "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"It_\":2}}");
        List<Map<String, Object>> lines = lines(tbNo);
        assertEquals(2, lines.size());
        assertEquals("QC", lines.get(1).get("PartCode_"));
        assertEquals(2, lines.get(1).get("It_"));
        // A delete on an unknown number answers state 0.
        assertTrue(service("TAppTranCC.delete", "{\"head\":{\"TBNo_\":\"CCNONE\",\"It_\":1}}").contains("\"state\":0"));

        String target = newQuote(4);
        // Source and target types are both CC; the source quote has rate 2 and the target quote
        // rate 4.
        String copy = "{\"head\":{\"srcTB\":\"CC\",\"targetTB\":\"CC\",\"srcTBNo\":\"" + tbNo + "\",\"targetTBNo\":\"" + target + "\"}}";
        assertTrue(service("TAppTranCC.copyTicket", copy).contains("\"state\":1"));
        lines = lines(target);
        assertEquals(2, lines.size());
        // The price in the home currency (2 x 3 = 6) at the target's rate 4
        assertEquals(1.5, ((Number) lines.get(1).get("ExUP_")).doubleValue());
        // Copying the same lines a second time is refused at the first duplicate part, QA.
        assertTrue(service("TAppTranCC.copyTicket", copy).contains("当前单据已经存在商品编号 QA ，不允许重复添加！"));
        // A source type other than CC is refused.
        assertTrue(service("TAppTranCC.copyTicket", copy.replace("\"srcTB\":\"CC\"", "\"srcTB\":\"OD\""))
                .contains("暂只支持从销售报价单复制"));
    }

    @Test
    void copiedLinesAreNumberedAfterTheTargetsOwnLines() throws Exception {
        String tbNo = newQuote(1);
        modify(tbNo, "{\"It_\":1,\"PartCode_\":\"QN1\",\"ExUP_\":1},{\"It_\":2,\"PartCode_\":\"QN2\",\"ExUP_\":2}");
        String target = newQuote(1);
        modify(target, "{\"It_\":1,\"PartCode_\":\"QN3\",\"ExUP_\":3}");
        assertTrue(service("TAppTranCC.copyTicket", "{\"head\":{\"srcTB\":\"CC\",\"targetTB\":\"CC\",\"srcTBNo\":\"" + tbNo
                + "\",\"targetTBNo\":\"" + target + "\"}}").contains("\"state\":1"));
        // The target's own line keeps It_ 1, and the two copied lines follow as 2 and 3.
        assertEquals(List.of(1, 2, 3), lines(target).stream().map(row -> row.get("It_")).toList());
    }

    @Test
    void searchesAndExportsReadTheQuotes() throws Exception {
        String tbNo = newQuote(1);
        modify(tbNo, "{\"It_\":1,\"PartCode_\":\"QS1\",\"Desc_\":\"搜索件\",\"ExUP_\":7,\"DeliveryTime_\":\"3天\"}");
        // Status_ -2 still finds this draft quote, and the reply joins in the customer's short
        // name and the AppUser_'s name.
        String json = service("TAppTranCC.search", "{\"head\":{\"CusCode_\":\"QC1\",\"TBNo_\":\"" + tbNo + "\",\"Status_\":-2}}");
        assertTrue(json.contains("\"CusName_\":\"报价客户\"") && json.contains("\"AppUserName_\":\"admin\""), json);
        json = service("TAppTranCC.searchTranB", "{\"head\":{\"SearchText_\":\"搜索件\"}}");
        assertTrue(json.contains("\"PartCode_\":\"QS1\"") && json.contains("\"CusName_\":\"报价客户\""), json);
        // A search text that matches no description leaves QS1 out.
        assertFalse(service("TAppTranCC.searchTranB", "{\"head\":{\"SearchText_\":\"无此件\"}}").contains("QS1"));
        // The export reads the numbers from body rows, not the head, so a request with only an
        // empty head is refused for lacking a number.
        json = service("TAppTranCC.getExportDetail", "{\"body\":[{\"TBNo_\":\"" + tbNo + "\"}]}");
        assertTrue(json.contains("\"ExUP_\":7.0") && json.contains("\"CusName_\":\"报价客户\""), json);
        assertTrue(service("TAppTranCC.getExportDetail", "{\"head\":{}}").contains("单号不允许为空！"));
        // The user row is added only when absent and its mobile is read back afterwards, so the
        // check holds whichever row already exists.
        execute("insert into s_userinfo (CorpNo_,Code_,Name_,Mobile_) select '911001','91100101','admin','13900000001'"
                + " from dual where not exists (select 1 from s_userinfo where Code_='91100101')");
        String mobile = (String) rows("select Mobile_ from s_userinfo where Code_='91100101'").get(0).get("Mobile_");
        // The detail reply combines the customer's Tel1_, that user's mobile and the line's
        // DeliveryTime_.
        json = service("TAppTranCC.GetDetailData", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}");
        assertTrue(json.contains("\"Tel1_\":\"5551234\"") && json.contains("\"UserMobile_\":\"" + mobile + "\"")
                && json.contains("\"DeliveryTime_\":\"3天\""), json);
    }
}
