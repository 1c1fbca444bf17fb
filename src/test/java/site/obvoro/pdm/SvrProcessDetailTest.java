/*
 * Exercises the cost items of one BOM process. modify replaces the items of a BOM number and
 * process and sums them into that process line's ProcUP_ and MakeUP_. download and getBOMCostItem
 * read the items back. Each test seeds its own BOML2 row and checks the outcome straight in BOML2
 * and process_detail.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.service;

import java.util.Map;

import org.junit.jupiter.api.Test;

class SvrProcessDetailTest {
    /**
     * Fixes the process code to P1; each call fills in the BOM number and the item rows.
     */
    private static final String HEAD = "{\"head\":{\"tb_no_\":\"%s\",\"proc_code_\":\"P1\"},\"body\":[%s]}";

    /**
     * The type decides which sum an item joins, as the ProcUP_ and MakeUP_ checks show.
     */
    private static String item(int it, String name, String type, double up) {
        return String.format("{\"it_\":%d,\"name_\":\"%s\",\"type_\":\"%s\",\"ori_up_\":%s}", it, name, type, up);
    }

    /**
     * Reads the first row only, so the BOML2 row must be seeded first or get(0) throws.
     */
    private static Map<String, Object> l2(String tbNo) throws Exception {
        return rows("select * from BOML2 where TBNo_=?", tbNo).get(0);
    }

    @Test
    void modifySumsItemsIntoTheBomProcessAndRenumbers() throws Exception {
        execute("insert into BOML2 (CorpNo_,TBNo_,It_,ProcCode_) values ('911001','PD1',1,'P1')");
        String json = service("SvrProcessDetail.modify", String.format(HEAD, "PD1",
                item(1, "人工", "加工单价", 2.5) + "," + item(2, "电费", "制费单价", 1) + "," + item(3, "水费", "制费单价", 0.5)));
        assertTrue(json.contains("\"state\":1"), json);
        // Only the 加工单价 item goes to ProcUP_, giving 2.5; the two 制费单价 items give MakeUP_ 1 + 0.5
        // = 1.5.
        assertEquals(2.5, ((Number) l2("PD1").get("ProcUP_")).doubleValue());
        assertEquals(1.5, ((Number) l2("PD1").get("MakeUP_")).doubleValue());

        // Saving again without item 2 replaces the set: ProcUP_ becomes 3, MakeUP_ 0.5, and the
        // water item is renumbered to it_ 2.
        service("SvrProcessDetail.modify", String.format(HEAD, "PD1",
                item(1, "人工", "加工单价", 3) + "," + item(3, "水费", "制费单价", 0.5)));
        assertEquals(3.0, ((Number) l2("PD1").get("ProcUP_")).doubleValue());
        assertEquals(0.5, ((Number) l2("PD1").get("MakeUP_")).doubleValue());
        json = service("SvrProcessDetail.download", String.format(HEAD, "PD1", ""));
        assertTrue(json.contains("\"it_\":2,\"name_\":\"水费\"") && json.contains("\"tb_no_\":\"PD1\""), json);
        // Two rows left shows the old items were replaced, not added to.
        assertEquals(2, rows("select * from process_detail where tb_no_='PD1'").size());

        json = service("SvrProcessDetail.getBOMCostItem", "{\"head\":{\"tb_no_\":\"PD1\"}}");
        assertTrue(json.contains("\"name_\":\"人工\"") && json.contains("\"name_\":\"水费\""), json);
    }

    @Test
    void modifyRefusesARepeatedNameAFinalBomAndAMissingOne() throws Exception {
        execute("insert into BOML2 (CorpNo_,TBNo_,It_,ProcCode_) values ('911001','PD2',1,'P1')");
        service("SvrProcessDetail.modify", String.format(HEAD, "PD2", item(1, "电费", "制费单价", 1)));
        String json = service("SvrProcessDetail.modify", String.format(HEAD, "PD2",
                item(1, "电费", "制费单价", 1) + "," + item(2, "电费", "制费单价", 2)));
        assertTrue(json.contains("成本项目 电费 已存在"), json);
        // The refused save leaves the single row written by the first save.
        assertEquals(1, rows("select * from process_detail where tb_no_='PD2'").size());

        execute("update BOML2 set Final_=1 where TBNo_='PD2'");
        json = service("SvrProcessDetail.modify", String.format(HEAD, "PD2", item(1, "电费", "制费单价", 9)));
        assertTrue(json.contains("BOM表已经生效，禁止修改"), json);
        // The price is still 1, so a BOM in force blocks the write entirely.
        assertEquals(1.0, ((Number) rows("select ori_up_ from process_detail where tb_no_='PD2'").get(0).get("ori_up_"))
                .doubleValue());

        json = service("SvrProcessDetail.modify", String.format(HEAD, "NONE", item(1, "电费", "制费单价", 1)));
        assertTrue(json.contains("找不到单号 NONE 制程 P1 的记录"), json);
        json = service("SvrProcessDetail.download", "{\"head\":{\"tb_no_\":\"PD2\"}}");
        // Without proc_code_ the download fails with state 0.
        assertTrue(json.contains("\"state\":0") && json.contains("制程代码 不允许为空"), json);
    }
}
