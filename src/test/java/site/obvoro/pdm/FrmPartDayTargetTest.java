/*
 * Covers the daily-target form and its spreadsheet imports. Targets are kept per warehouse group,
 * and stockcwlist puts US in G1 and GB and EU in G2. A search sets the group used by later
 * appends, saves and deletes, which carry no group of their own. Sales, returns and stock reports
 * are imported per customer. The fulfillment-center map and the sku map turn report codes into
 * warehouses and parts. PD4 has Classify_ 1: it is left out of the picker and refused by the
 * import.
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

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FrmPartDayTargetTest {

    @BeforeAll
    static void data() throws Exception {
        // PD1 has BoxNum_ 2, which halves its return quantity into Num1_ in the returns import.
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Classify_,BoxNum_) values ('911001','PD1','目标杯','大','个',0,2),"
                + "('911001','PD2','目标杯','小','个',0,1),('911001','PD3','目标盘','圆','个',0,1),('911001','PD4','目标型号','','个',1,1)");
        execute("insert into stockcwlist (CorpNo_,CWCode_,Group_) values ('911001','US','G1'),('911001','GB','G2'),('911001','EU','G2')");
        // The customers' SalesCode_ values are copied onto the return heads that the import
        // creates.
        execute("insert into cusinfo (CorpNo_,Code_,ShortName_,SalesCode_,Currency_) values ('911001','C美','美国店','S01',''),"
                + "('911001','C欧','欧洲店','S02','')");
    }

    private static BigDecimal num(Object value) {
        // Stripping trailing zeros lets decimal columns compare regardless of their scale. A
        // stored 13.0000 becomes 13, and 20.0000 becomes 2E+1, hence the expected values below.
        return ((BigDecimal) value).stripTrailingZeros();
    }

    private static String message(String html) {
        // The 13 below is the length of id="message">, and a page without the div gives an empty
        // string.
        int at = html.indexOf("id=\"message\">");
        return at < 0 ? "" : html.substring(at + 13, html.indexOf("</div>", at));
    }

    @Test
    void appendSaveAndDeleteTargetsOfTheGroupSearched() throws Exception {
        // The search makes G2 the current group. The page offers every group as an option, and its
        // import link carries G2.
        String html = post("/forms/FrmPartDayTarget", "submit", "search", "CWGroup_", "G2").body();
        assertTrue(html.contains("<option value=\"G1\">") && html.contains("FrmPartDayTarget.importBatchExcel?CWGroup_=G2"), html);
        html = get("/forms/FrmPartDayTarget.appendStep1?SearchText_=目标");
        // The picker finds parts by description, so 目标 matches PD1, PD2 and PD3 but not the model
        // part PD4.
        assertTrue(html.contains("value=\"PD1\"") && !html.contains("value=\"PD4\""), html);

        // The checked parts are added to G2, the group from the search, with a default daily
        // target of 0.05 and a multiple of 20.
        assertEquals(302, post("/forms/FrmPartDayTarget.append", "checkBoxName", "PD1", "checkBoxName", "PD2").statusCode());
        assertEquals("添加成功！", message(get("/forms/FrmPartDayTarget.appendStep1")));
        Map<String, Object> row = rows("select * from t_part_day_target where CWGroup_='G2' and PartCode_='PD2'").get(0);
        assertEquals(new BigDecimal("0.05"), num(row.get("DayTarget_")));
        assertEquals(new BigDecimal("2E+1"), num(row.get("DayMultiple_")));
        post("/forms/FrmPartDayTarget.append");
        assertEquals("您未勾选任何内容，无法执行此操作！", message(get("/forms/FrmPartDayTarget.appendStep1")));

        // Lines in the body are matched by PartCode_ within the current group, and their fields
        // are overwritten.
        String answer = post("/forms/FrmPartDayTarget.save", "data", "{\"body\":[{\"PartCode_\":\"PD1\",\"DayTarget_\":13,"
                + "\"DayTarget7_\":10,\"DayCoefficient_\":1.3,\"DayMultiple_\":15,\"Remark_\":\"x\"}]}").body();
        assertTrue(answer.contains("保存成功"), answer);
        row = rows("select * from t_part_day_target where CWGroup_='G2' and PartCode_='PD1'").get(0);
        assertEquals(new BigDecimal("13"), num(row.get("DayTarget_")));
        assertEquals(new BigDecimal("15"), num(row.get("DayMultiple_")));
        // Empty data is refused rather than saved as nothing.
        assertTrue(post("/forms/FrmPartDayTarget.save", "data", "").body().contains("未做任何改动，拒绝处理"));

        // Deletes only PD2; the list that follows still shows PD1.
        assertEquals(302, post("/forms/FrmPartDayTarget.delete", "checkBoxName", "PD2").statusCode());
        html = get("/forms/FrmPartDayTarget");
        assertEquals("删除成功！", message(html));
        assertTrue(html.contains("value=\"PD1\"") && !html.contains("value=\"PD2\""), html);
        assertTrue(rows("select * from t_part_day_target where CWGroup_='G2' and PartCode_='PD2'").isEmpty());
        post("/forms/FrmPartDayTarget.delete");
        assertEquals("您未勾选任何内容，无法执行此操作！", message(get("/forms/FrmPartDayTarget")));
    }

    @Test
    void importBatchExcelWorksTheTargetOutOfTheWeekAverage() throws Exception {
        // The target is the 7-day average times the coefficient: 10 × 1.3 gives 13 for PD3. PD2
        // has a blank coefficient, so its target stays at the average of 4. The multiple takes the
        // default of 20 in both cases.
        byte[] file = xls(new String[][] { { "商品编号", "7天日均", "日均系数" }, { "PD3", "10", "1.3" }, { "PD2", "4", "" } });
        String html = upload("/forms/FrmPartDayTarget.importBatchExcel?CWGroup_=G1", "file1", file, "importFile", "true").body();
        assertTrue(html.contains("导入成功！"), html);
        Map<String, Object> row = rows("select * from t_part_day_target where CWGroup_='G1' and PartCode_='PD3'").get(0);
        assertEquals(new BigDecimal("13"), num(row.get("DayTarget_")));
        row = rows("select * from t_part_day_target where CWGroup_='G1' and PartCode_='PD2'").get(0);
        assertEquals(new BigDecimal("4"), num(row.get("DayTarget_")));
        assertEquals(new BigDecimal("2E+1"), num(row.get("DayMultiple_")));

        file = xls(new String[][] { { "商品编号", "7天日均" }, { "PD4", "1" } });
        html = upload("/forms/FrmPartDayTarget.importBatchExcel?CWGroup_=G1", "file1", file, "importFile", "true").body();
        assertTrue(html.contains("料号 PD4 为型号商品，不允许导入!"), html);
        // Without CWGroup_ in the query, the import is refused before any row is read.
        html = upload("/forms/FrmPartDayTarget.importBatchExcel", "file1", file, "importFile", "true").body();
        assertTrue(html.contains("组别不能为空"), html);
    }

    @Test
    void importSaleDetailQueuesTheSalesAndListsTheImports() throws Exception {
        // The warehouse comes from the sales-channel domain: .com gives US, .co.uk gives GB and
        // .de gives EU. The last row has a quantity of 0 and is not stored, which leaves three
        // rows.
        byte[] file = xls(new String[][] { { "amazon-order-id", "purchase-date", "sales-channel", "asin", "quantity", "item-price" },
                { "O-1", "2026-12-01T08:00:00", "Amazon.com", "PD1", "2", "9.5" },
                { "O-2", "2026-12-02T08:00:00", "Amazon.co.uk", "PD2", "1", "8" },
                { "O-3", "2026-12-02T09:00:00", "Amazon.de", "PD3", "3", "7" },
                { "O-4", "2026-12-02T09:00:00", "Amazon.de", "PD3", "0", "7" } });
        String html = upload("/forms/FrmPartDayTarget.importSaleDetailExcel", "file1", "sale.xls", file, "importFile", "true").body();
        // Without CusCode_, the upload is refused.
        assertTrue(html.contains("请选择客户！"), html);
        html = upload("/forms/FrmPartDayTarget.importSaleDetailExcel", "file1", "sale.xls", file, "importFile", "true",
                "CusCode_", "C欧").body();
        // The import runs in the background. The loop polls up to 50 times at 100 ms, about five
        // seconds, until all three rows appear.
        assertTrue(html.contains("系统正在后台执行导入"), html);
        List<Map<String, Object>> lines = List.of();
        for (int i = 0; i < 50 && lines.size() < 3; i++) {
            Thread.sleep(100);
            lines = rows("select * from t_part_way_sale where CusCode_='C欧' order by ManageNo_");
        }
        assertEquals(3, lines.size());
        assertEquals("US", lines.get(0).get("CWCode_"));
        assertEquals("GB", lines.get(1).get("CWCode_"));
        assertEquals("EU", lines.get(2).get("CWCode_"));
        // Each import is logged with the customer's short name and the uploaded file name.
        assertTrue(get("/forms/FrmPartDayTarget.importSaleDetailExcel").contains("导入了客户 欧洲店 亚马逊销售明细-sale.xls"));
    }

    @Test
    void importBackDetailMakesAReturnNoteADayInForce() throws Exception {
        byte[] map = xls(new String[][] { { "fulfillment-center-id", "country" }, { "LTN1", "UK" }, { "FRA1", "DE" } });
        assertTrue(upload("/forms/FrmPartDayTarget.importCW", "file1", map, "importFile", "true").body().contains("导入成功！"));
        // Importing the map again overwrites FRA1, so the last file wins.
        map = xls(new String[][] { { "fulfillment-center-id", "country" }, { "FRA1", "FR" } });
        upload("/forms/FrmPartDayTarget.importCW", "file1", map, "importFile", "true");
        assertEquals("FR", rows("select CWCode_ from t_part_way_cw where DefaultCW_='FRA1'").get(0).get("CWCode_"));

        // The returns fall on two days and become two heads. The two PD1 returns of the first day
        // merge into one line: 2 + 3 gives a Num_ of 5, and Num1_ is 5 / BoxNum_ 2 = 2.5, under
        // warehouse GB.
        byte[] file = xls(new String[][] { { "return-date", "asin", "fulfillment-center-id", "quantity" },
                { "2026-12-03 10:00", "PD1", "LTN1", "2" }, { "2026-12-03 11:00", "PD1", "FRA1", "3" },
                { "2026-12-04 10:00", "PD3", "FRA1", "1" } });
        String html = upload("/forms/FrmPartDayTarget.importBackDetailExcel", "file1", file, "importFile", "true",
                "CusCode_", "C美").body();
        assertTrue(html.contains("导入成功！"), html);
        List<Map<String, Object>> heads = rows("select * from TranB2H where CusCode_='C美' order by TBDate_");
        assertEquals(2, heads.size());
        // Each head is stored with Status_ 1 and takes the customer's SalesCode_.
        assertEquals(1, heads.get(0).get("Status_"));
        assertEquals("S01", heads.get(0).get("SalesCode_"));
        List<Map<String, Object>> lines = rows("select * from TranB2B where TBNo_=?", heads.get(0).get("TBNo_"));
        assertEquals(1, lines.size());
        assertEquals(new BigDecimal("5"), num(lines.get(0).get("Num_")));
        assertEquals(new BigDecimal("2.5"), num(lines.get(0).get("Num1_")));
        assertEquals("GB", lines.get(0).get("CWCode_"));

        // XXX9 is missing from the fulfillment-center map, so the import stops with a message
        // naming it.
        file = xls(new String[][] { { "return-date", "asin", "fulfillment-center-id", "quantity" },
                { "2026-12-05", "PD1", "XXX9", "2" } });
        html = upload("/forms/FrmPartDayTarget.importBackDetailExcel", "file1", file, "importFile", "true", "CusCode_", "C美").body();
        assertTrue(html.contains("XXX9 还未导入库位对照"), html);
    }

    @Test
    void importStockKeepsTheChannelStockBySite() throws Exception {
        // The two PD1 rows are summed, fulfillable plus reserved: (3 + 1) + (2 + 0) gives 6 under
        // US.
        byte[] file = xls(new String[][] { { "asin", "afn-fulfillable-quantity", "afn-reserved-quantity" }, { "PD1", "3", "1" },
                { "PD1", "2", "0" } });
        String html = upload("/forms/FrmPartDayTarget.importStock", "file1", "fba.xls", file, "importFile", "true",
                "CusCode_", "C美").body();
        assertTrue(html.contains("导入成功！"), html);
        Map<String, Object> row = rows("select * from t_part_way_stock where CusCode_='C美'").get(0);
        assertEquals("US", row.get("CWCode_"));
        assertEquals(new BigDecimal("6"), num(row.get("Stock_")));
        assertTrue(get("/forms/FrmPartDayTarget.importStock").contains("导入了客户 美国店 FBA库存-fba.xls"));

        // The rows are grouped by country: DE 1 and FR 2 are added into EU's 3, and lower-case gb
        // is also read.
        file = xls(new String[][] { { "asin", "country", "quantity-for-local-fulfillment" }, { "PD2", "gb", "4" },
                { "PD2", "DE", "1" }, { "PD2", "FR", "2" } });
        upload("/forms/FrmPartDayTarget.importStock", "file1", file, "importFile", "true", "CusCode_", "C欧");
        assertEquals(new BigDecimal("3"), num(rows("select Stock_ from t_part_way_stock where CusCode_='C欧' and CWCode_='EU'")
                .get(0).get("Stock_")));
        // This file has only a GB row, and EU drops to 0. Each import therefore resets the
        // customer's stock for the sites it leaves out, keeping their rows at zero.
        file = xls(new String[][] { { "asin", "country", "quantity-for-local-fulfillment" }, { "PD2", "GB", "5" } });
        upload("/forms/FrmPartDayTarget.importStock", "file1", file, "importFile", "true", "CusCode_", "C欧");
        assertEquals(new BigDecimal("0"), num(rows("select Stock_ from t_part_way_stock where CusCode_='C欧' and CWCode_='EU'")
                .get(0).get("Stock_")));
    }

    @Test
    void skuMapFindsThePartsOfArrivalsAndInventory() throws Exception {
        // Each seller-sku is mapped to the part code in its asin column.
        byte[] file = xls(new String[][] { { "seller-sku", "asin" }, { "SKU-1", "PD1" }, { "SKU-3", "PD3" } });
        assertTrue(upload("/forms/FrmPartDayTarget.importPartSKU", "file1", file, "importFile", "true").body().contains("导入成功！"));
        assertEquals("PD1", rows("select PartCode_ from t_part_way_sku where Sku_='SKU-1'").get(0).get("PartCode_"));

        // The sku is resolved to its part through the map, and the shipment id comes back with the
        // line.
        String json = service("SvrPartDayTarget.getInventoryData",
                "{\"head\":{\"CWCode_\":\"US\"},\"body\":[{\"sku\":\"SKU-3\",\"quantity\":\"4\",\"fba-shipment-id\":\"FBA9\"}]}");
        assertTrue(json.contains("\"PartCode_\":\"PD3\"") && json.contains("\"InUP_\":0.01") && json.contains("FBA9"), json);
        // An sku missing from the map returns a message naming it.
        json = service("SvrPartDayTarget.getInventoryData", "{\"head\":{},\"body\":[{\"sku\":\"NOSKU\"}]}");
        assertTrue(json.contains("sku【NOSKU】未找到相应的对照料号"), json);

        // A transfer whose line has ManageNo_ FBA77 lets the arrival lookup match the Reference ID
        // to it.
        execute("insert into TranB3H (CorpNo_,TBNo_,TarWHCode_,EndWHCode_,Status_) values ('911001','B3001','W1','W2',1)");
        execute("insert into TranB3B (CorpNo_,TBNo_,It_,PartCode_,ManageNo_) values ('911001','B3001',1,'PD1','FBA77')");
        // The MSKU goes through the sku map, and the Reference ID is matched to ManageNo_. The
        // note's number and its TarWHCode_ come back as TBNo_ and SrcWHCode_. The second line's X1
        // does not stop the first from matching.
        json = service("SvrPartDayTarget.getArrivalAHData", "{\"head\":{},\"body\":[{\"MSKU\":\"SKU-1\",\"Reference ID\":\"FBA77\","
                + "\"Quantity\":\"6\"},{\"MSKU\":\"SKU-1\",\"Reference ID\":\"X1\"}]}");
        assertTrue(json.contains("\"TBNo_\":\"B3001\"") && json.contains("\"SrcWHCode_\":\"W1\""), json);
        json = service("SvrPartDayTarget.getArrivalAHData", "{\"head\":{},\"body\":[{\"MSKU\":\"SKU-1\",\"Reference ID\":\"FBA78\"}]}");
        assertTrue(json.contains("管理编号【FBA78】，MSKU【SKU-1】没有对应的单据记录！"), json);
        // When nothing matches, the answer carries the message and no state of 1.
        assertFalse(json.contains("\"state\":1"), json);
    }
}
