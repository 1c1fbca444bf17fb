/*
 * Runs the period target form through the test server over HTTP and then reads
 * t_part_period_target directly to check what was stored. The covered steps are appending parts to
 * a year, saving their figures, auditing, deleting, importing from Excel, and the recount with its
 * export. data() seeds the parts and stock once, and all three tests use them. The tests depend on
 * state kept between requests. A message set by one request is read from the page of the next, and
 * the year and filter chosen on a search stay in force for later calls that do not post them.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.post;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.upload;
import static site.obvoro.TestServer.xls;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.ExcelExports;

class FrmPartPeriodTargetTest {

    /**
     * Seeds the parts the tests filter on. PP1 has PushMonth_ 202501 and PP2 has 202506, which the
     * month window below separates. PP3 has no month. PP4 has Classify_ 1, and it is the one the
     * add list hides and the import refuses.
     */
    @BeforeAll
    static void data() throws Exception {
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Classify_,PushMonth_) values ('911001','PP1','期间杯','大','个',0,202501),"
                + "('911001','PP2','期间杯','小','个',0,202506),('911001','PP3','期间盘','圆','个',0,0),('911001','PP4','期间型号','','个',1,0)");
        execute("insert into PartStock (CorpNo_,Code_,Stock_,PurNum_) values ('911001','PP1',7,3),('911001','PP2',0,0),('911001','PP3',1,0)");
    }

    /**
     * Takes the text between the message div's opening tag and the next closing div. 13 is the
     * length of id="message">, so the substring starts just after the tag. When the page has no
     * message div the method returns "", and an assertion on the message then fails with a
     * readable empty value.
     */
    private static String message(String html) {
        int at = html.indexOf("id=\"message\">");
        return at < 0 ? "" : html.substring(at + 13, html.indexOf("</div>", at));
    }

    /**
     * Reads the first stored row for a year and part. List.get(0) throws when no row exists, so a
     * missing target fails the test at this call.
     */
    private static Map<String, Object> target(String year, String partCode) throws Exception {
        return rows("select * from t_part_period_target where Year_=? and PartCode_=?", year, partCode).get(0);
    }

    @Test
    void appendSaveAuditAndDeleteTargetsOfTheYear() throws Exception {
        // Picks year 2025 and the unaudited filter first. The append and save calls below post no
        // year, yet their rows are found under 2025, so the chosen year carries over to them.
        post("/forms/FrmPartPeriodTarget", "submit", "search", "Year_", "2025", "Final_", "0");
        // The window 202504 to 202512 keeps PP2, pushed in 202506, and drops PP1, pushed in
        // 202501. Without a window, PP1 shows but PP4 still does not.
        String html = post("/forms/FrmPartPeriodTarget.appendStep1", "submit", "search", "SearchText_", "期间", "YMFrom", "202504", "YMTo", "202512").body();
        assertTrue(html.contains("value=\"PP2\"") && !html.contains("value=\"PP1\""), html);
        html = post("/forms/FrmPartPeriodTarget.appendStep1", "submit", "search", "SearchText_", "期间").body();
        assertTrue(html.contains("value=\"PP1\"") && !html.contains("value=\"PP4\""), html);

        // Appending redirects with a 302, and the success text appears on the step-1 page that
        // follows. A second append with no ticked codes leaves the refusal message there instead.
        assertEquals(302, post("/forms/FrmPartPeriodTarget.append", "checkBoxName", "PP1", "checkBoxName", "PP2", "opera", "0").statusCode());
        assertEquals("添加成功！", message(get("/forms/FrmPartPeriodTarget.appendStep1")));
        assertEquals(0, target("2025", "PP2").get("Status_"));
        post("/forms/FrmPartPeriodTarget.append", "opera", "1");
        assertEquals("您未勾选任何内容，无法执行此操作！", message(get("/forms/FrmPartPeriodTarget.appendStep1")));

        // The save body is JSON with a body array of rows keyed by field name. AnnualNum_ comes
        // back with four decimals, so 100 reads back as 100.0000.
        String answer = post("/forms/FrmPartPeriodTarget.save", "data", "{\"body\":[{\"PartCode_\":\"PP1\",\"SaleDate_\":\"2025-02-01\","
                + "\"AnnualNum_\":100,\"FinishDate_\":\"2025-06-30\",\"SaleDays_\":50}]}").body();
        assertTrue(answer.contains("保存成功"), answer);
        Map<String, Object> row = target("2025", "PP1");
        assertEquals(new BigDecimal("100.0000"), row.get("AnnualNum_"));
        assertEquals("2025-06-30", row.get("FinishDate_").toString());
        // A code that was never appended to the year is refused, and the code is added to the end
        // of the message.
        answer = post("/forms/FrmPartPeriodTarget.save", "data", "{\"body\":[{\"PartCode_\":\"PP9\"}]}").body();
        assertTrue(answer.contains("商品还未添加，无法修改！PP9"), answer);

        // Auditing PP1 with opera 1 sets Final_. The list still filters on the unaudited choice
        // posted earlier, so PP2 stays in it and PP1 drops out. Searching with Final_ 1 brings PP1
        // back with its sale date and the audited label.
        assertEquals(302, post("/forms/FrmPartPeriodTarget.updateFnl", "checkBoxName", "PP1", "opera", "1").statusCode());
        html = get("/forms/FrmPartPeriodTarget");
        assertEquals("审核完成！", message(html));
        assertTrue(html.contains("value=\"PP2\"") && !html.contains("value=\"PP1\""), html);
        assertEquals(true, target("2025", "PP1").get("Final_"));
        html = post("/forms/FrmPartPeriodTarget", "submit", "search", "Year_", "2025", "Final_", "1").body();
        assertTrue(html.contains("value=\"PP1\"") && html.contains("2025-02-01") && html.contains("已审核"), html);

        // opera 0 with no ticked code is refused with the same message as append. Delete then
        // removes the PP2 row outright.
        post("/forms/FrmPartPeriodTarget.updateFnl", "opera", "0");
        assertEquals("您未勾选任何内容，无法执行此操作！", message(get("/forms/FrmPartPeriodTarget")));
        assertEquals(302, post("/forms/FrmPartPeriodTarget.delete", "checkBoxName", "PP2").statusCode());
        assertEquals("删除成功！", message(get("/forms/FrmPartPeriodTarget")));
        assertTrue(rows("select * from t_part_period_target where Year_='2025' and PartCode_='PP2'").isEmpty());
    }

    @Test
    void importBatchExcelWritesTheTargetsButNoAuditedOne() throws Exception {
        // The first row of the sheet is the header. PP2 leaves the date and day cells empty, and
        // its annual number is still stored.
        byte[] file = xls(new String[][] { { "商品编号", "商品类别", "开售日期", "年度采购", "有效天数", "完成日期" },
                { "PP3", "1", "2023-03-01", "60", "30", "2023-12-31" }, { "PP2", "0", "", "5", "", "" } });
        // The year comes from the query string. The category column lands in Status_, so the 1
        // written for PP3 reads back as 1.
        String html = upload("/forms/FrmPartPeriodTarget.importBatchExcel?year=2023", "file1", file, "importFile", "true").body();
        assertTrue(html.contains("导入成功！"), html);
        Map<String, Object> row = target("2023", "PP3");
        assertEquals(1, row.get("Status_"));
        assertEquals(30, row.get("SaleDays_"));
        assertEquals("2023-03-01", row.get("SaleDate_").toString());
        assertEquals(new BigDecimal("5.0000"), target("2023", "PP2").get("AnnualNum_"));

        // After PP3 is marked audited directly in the table, importing the same file is refused
        // and the message names PP3.
        execute("update t_part_period_target set Final_=1 where Year_='2023' and PartCode_='PP3'");
        html = upload("/forms/FrmPartPeriodTarget.importBatchExcel?year=2023", "file1", file, "importFile", "true").body();
        assertTrue(html.contains("商品已审核，不允许导入！PP3"), html);
        // A sheet with only the code column is enough to reach the check that refuses PP4. Sending
        // it again without year in the query reports the missing year instead.
        file = xls(new String[][] { { "商品编号" }, { "PP4" } });
        html = upload("/forms/FrmPartPeriodTarget.importBatchExcel?year=2023", "file1", file, "importFile", "true").body();
        assertTrue(html.contains("料号 PP4 为型号商品，不允许导入!"), html);
        html = upload("/forms/FrmPartPeriodTarget.importBatchExcel", "file1", file, "importFile", "true").body();
        assertTrue(html.contains("年份不能为空"), html);
    }

    @Test
    void resetCountsTheAuditedTargetsAndTheListExports() throws Exception {
        // PP1 is audited with the window 2024-01-01 to 2024-01-10, and PP3 is left unaudited. The
        // documents below are set up so that some rows fall outside what the count takes. PBC2 has
        // Status_ 0, and PBC3 and PAB2 are dated after PP1's FinishDate_. The cell values asserted
        // further down depend on which of these rows are counted.
        execute("insert into t_part_period_target (CorpNo_,Year_,PartCode_,Status_,Final_,SaleDate_,FinishDate_,AnnualNum_,SaleDays_)"
                + " values ('911001','2024','PP1',1,1,'2024-01-01','2024-01-10',100,10),('911001','2024','PP3',0,0,null,null,10,10)");
        execute("insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,Status_) values ('911001','BC','PBC1','2024-01-02',1),"
                + "('911001','BC','PBC2','2024-01-03',0),('911001','BC','PBC3','2024-02-03',1)");
        execute("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Num_) values ('911001','PBC1',1,'PP1',30),"
                + "('911001','PBC2',1,'PP1',9),('911001','PBC3',1,'PP1',9)");
        execute("insert into TranB2H (CorpNo_,TB_,TBNo_,TBDate_,Status_) values ('911001','AG','PAG1','2024-01-03',1)");
        execute("insert into TranB2B (CorpNo_,TBNo_,It_,PartCode_,Num_) values ('911001','PAG1',1,'PP1',5)");
        execute("insert into TranA2H (CorpNo_,TB_,TBNo_,TBDate_,Status_) values ('911001','AB','PAB1','2024-01-01',1),('911001','AB','PAB2','2024-01-05',1)");
        execute("insert into TranA2B (CorpNo_,TBNo_,It_,PartCode_,Num_) values ('911001','PAB1',1,'PP1',40),('911001','PAB2',1,'PP1',10)");

        // The search stores year 2024 for the page before reset is requested.
        post("/forms/FrmPartPeriodTarget.countPeriodPart", "submit", "search", "Year_", "2024");
        // Reset answers with a redirect. The figures can be written after the redirect returns, so
        // the loop polls CountSaleNum_ up to 50 times, 100 ms apart, for at most about five
        // seconds, until it becomes non-zero.
        assertEquals(302, get302("/forms/FrmPartPeriodTarget.reset"));
        for (int i = 0; i < 50 && ((BigDecimal) target("2024", "PP1").get("CountSaleNum_")).signum() == 0; i++)
            Thread.sleep(100);
        String html = get("/forms/FrmPartPeriodTarget.countPeriodPart");
        assertTrue(message(html).contains("您的重新计算申请已发送成功") && html.contains("<th>开售<br/>日期</th>"), html);
        assertTrue(html.contains("<td>40</td><td>2024-01-01</td>"), html);
        assertTrue(html.contains("<td>50</td><td>7</td><td>10</td><td>2.5</td><td>25</td><td>25.0%</td><td>25.0%</td>"), html);
        // PP3 is unaudited, so the recount list leaves it out.
        assertTrue(!html.contains("PP3"), html);

        // Cuts the export key out of the page's link. 10 is the length of exportKey=, and the key
        // ends at the next double quote.
        String key = html.substring(html.indexOf("exportKey=") + 10, html.indexOf("\"", html.indexOf("exportKey=")));
        String json = get("/forms/FrmPartPeriodTarget.exportPeriodPart?service=SvrPartPeriodTarget.search&exportKey=" + key);
        // The rows of the exported file are compared as cell texts joined by |. Both the header
        // and PP1's line are checked, with PP1 in category 1 and sale date 2024-01-01.
        byte[] file = ExcelExports.exported(json);
        assertTrue(ExcelExports.line(file, 0).startsWith("商品编号|品名|规格|类别(0呆滞1新品)|开售日期"));
        assertTrue(ExcelExports.line(file, 1).startsWith("PP1|期间杯|大|1|2024-01-01"), ExcelExports.line(file, 1));
    }

    /**
     * Returns only the status code of TestServer.visit. It is used where the test asserts the
     * redirect status itself rather than a page body.
     */
    private static int get302(String path) throws Exception {
        return site.obvoro.TestServer.visit(path).statusCode();
    }
}
