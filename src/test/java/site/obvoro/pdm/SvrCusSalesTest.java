/*
 * Tests the customer-salesperson links in cussales. SvrCusSalesAppend.execute adds links,
 * SvrCusSales downloads, searches and stops them, and SvrCusSalesDelete.execute removes one. Setup
 * inserts customers under companies 911001 and 131001, two users for name lookups, an owner for
 * KS2, and a year target for 131001's KS1 with an empty salesperson. Assertions show that the
 * level-1 link is written back to cusinfo.SalesCode_, and that one bad line leaves the whole batch
 * unwritten.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.service;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The salespeople in charge of customers (客户主责业务): no page of the module calls these services. */
class SvrCusSalesTest {

    @BeforeAll
    static void data() throws Exception {
        execute("insert into cusinfo (CorpNo_,Code_,ShortName_) values ('911001','KS1','客一'),('911001','KS2','客二'),"
                + "('911001','KS3','客三'),('131001','KS1','客一')");
        execute("insert into s_userinfo (CorpNo_,Code_,Name_) values ('911001','US1','张三'),('911001','US2','李四')");
        execute("insert into p_owner_info (corp_no_,cus_code_,owner_name_,owner_user_code_) values ('911001','KS2','客二老板','B2')");
        // The year comes from today's date, matching the target row that the append of 131001's
        // main salesperson is expected to update.
        execute("insert into custarget (CorpNo_,Year_,CusCode_,SalesCode_) values ('131001',?,'KS1','')", LocalDate.now().getYear());
    }

    /**
     * Sends the lines as the body and status_ in the head, under the given company.
     */
    private static String append(String corpNo, String status, String... lines) throws Exception {
        return service(corpNo, "SvrCusSalesAppend.execute", "{\"head\":{\"status_\":\"" + status + "\"},\"body\":["
                + String.join(",", lines) + "]}");
    }

    /**
     * Builds one body line; Source_ is written as a JSON number, the other fields as strings.
     */
    private static String line(String cusCode, String salesCode, String level, int source) {
        return String.format("{\"CusCode_\":\"%s\",\"SalesCode_\":\"%s\",\"Level_\":\"%s\",\"Source_\":%d}", cusCode,
                salesCode, level, source);
    }

    /**
     * Links of one customer in company 911001, ordered by Level_ so that index 0 is the lowest
     * level.
     */
    private static List<Map<String, Object>> links(String cusCode) throws Exception {
        return rows("select * from cussales where CorpNo_='911001' and CusCode_=? order by Level_", cusCode);
    }

    @Test
    void appendLinksAndWritesTheMainSalespersonBack() throws Exception {
        // KS3's line asks for level 0 yet is read back as level 1, and its salesperson US2 is
        // written to cusinfo.
        String json = append("911001", "1", line("KS1", "US1", "1", 0), line("KS1", "US2", "2", 1), line("KS3", "US2", "0", 1));
        assertTrue(json.contains("\"state\":1"), json);
        assertEquals(2, links("KS1").size());
        assertEquals("1", links("KS3").get(0).get("Level_"));
        assertEquals("US1", rows("select SalesCode_ from cusinfo where CorpNo_='911001' and Code_='KS1'").get(0).get("SalesCode_"));
        assertEquals("US2", rows("select SalesCode_ from cusinfo where CorpNo_='911001' and Code_='KS3'").get(0).get("SalesCode_"));
        // The cusinfo change is also expected to be queued in mall_push, with the new salesperson
        // in its data.
        assertTrue(rows("select Data_ from mall_push where Table_='cusinfo'").get(0).get("Data_").toString().contains("US1"));

        // Appending US2 to KS1 again, with status 2 and level 5, updates the existing link.
        // Ordered by level, index 1 is US2 with status 2 and its level still 2.
        append("911001", "2", line("KS1", "US2", "5", 0));
        Map<String, Object> row = links("KS1").get(1);
        assertEquals(2, row.get("Status_"));
        assertEquals("2", row.get("Level_"));

        // KX does not exist, so the call fails and the valid KS2 line before it is not written
        // either.
        json = append("911001", "1", line("KS2", "US1", "2", 0), line("KX", "US1", "1", 0));
        assertTrue(json.contains("客户代码 KX 不存在！"), json);
        assertTrue(links("KS2").isEmpty());
    }

    @Test
    void appendWithoutASalespersonNamesTheEmptyFieldAndWritesNothing() throws Exception {
        // The second line lacks SalesCode_; the message names the field 业务代码, and the valid first
        // line is not saved.
        String json = append("911001", "1", line("KS2", "US1", "3", 0), "{\"CusCode_\":\"KS2\",\"Level_\":\"4\",\"Source_\":0}");
        assertTrue(json.contains("\"message\":\"业务代码 不允许为空\""), json);
        assertTrue(rows("select * from cussales where CusCode_='KS2' and Level_ in ('3','4')").isEmpty());
    }

    @Test
    void appendOfTheMainSalespersonSetsTheYearTargetOfThatCompany() throws Exception {
        // Under company 131001, a level-1 link also fills the empty SalesCode_ of that company's
        // custarget row for KS1.
        append("131001", "1", line("KS1", "US1", "1", 0));
        assertEquals("US1", rows("select SalesCode_ from custarget where CorpNo_='131001' and CusCode_='KS1'").get(0).get("SalesCode_"));
    }

    @Test
    void downloadAndSearchesGiveTheLinksWithNames() throws Exception {
        append("911001", "1", line("KS2", "US2", "2", 1), line("KS2", "US1", "1", 0));
        // The download head key is CusCode without the trailing underscore. Names come back in
        // level order, so 张三 (US1, level 1) precedes 李四 (US2, level 2).
        String json = service("SvrCusSales.download", "{\"head\":{\"CusCode\":\"KS2\"}}");
        assertTrue(json.indexOf("\"SalesName_\":\"张三\"") < json.indexOf("\"SalesName_\":\"李四\""), json);
        assertTrue(json.contains("\"UpdateName\":\"admin\""), json);
        assertTrue(service("SvrCusSales.download", "{\"head\":{\"CusCode\":\"\"}}").contains("客户代码不允许为空"));

        json = service("SvrCusSales.getCusSalesMaxLevel", "{\"head\":{\"SalesCode_\":\"US2\"}}");
        assertTrue(json.contains("\"CusCode_\":\"KS2\""), json);
        assertTrue(service("SvrCusSales.getCusSalesMaxLevel", "{\"head\":{}}").contains("主责业务代码不允许为空"));

        json = service("SvrCusSales.getCusBySalesCode", "{\"head\":{\"SalesCode_\":\"US2\"}}");
        assertTrue(json.contains("\"owner_name_\":\"客二老板\"") && json.contains("\"Source_\":1"), json);
        // Filtering on Status_ 2 drops KS2, whose links were appended with status 1.
        json = service("SvrCusSales.getCusBySalesCode", "{\"head\":{\"SalesCode_\":\"US2\",\"Status_\":2}}");
        assertTrue(!json.contains("客二老板"), json);
    }

    @Test
    void stopAndDeleteLinks() throws Exception {
        append("911001", "1", line("KS3", "US1", "1", 2), line("KS3", "US9", "2", 2));
        // Stopping by salesperson and source sets Status_ 2 on US9's link; without Source_ the
        // call is refused.
        String json = service("SvrCusSales.updateCusSalesStatus", "{\"head\":{\"SalesCode_\":\"US9\",\"Source_\":2}}");
        assertTrue(json.contains("\"state\":1"), json);
        assertEquals(2, rows("select Status_ from cussales where SalesCode_='US9'").get(0).get("Status_"));
        assertTrue(service("SvrCusSales.updateCusSalesStatus", "{\"head\":{\"SalesCode_\":\"US9\"}}").contains("来源不允许为空"));

        // Deleting US1, KS3's level-1 link, leaves a remaining link at level 1 whose salesperson
        // is written back to cusinfo, as the next checks show.
        json = service("SvrCusSalesDelete.execute", "{\"head\":{\"CusCode_\":\"KS3\",\"SalesCode_\":\"US1\"}}");
        assertTrue(json.contains("\"state\":1"), json);
        List<Map<String, Object>> left = links("KS3");
        assertTrue(left.stream().noneMatch(row -> "US1".equals(row.get("SalesCode_"))), left.toString());
        assertEquals("1", left.get(0).get("Level_"));
        assertEquals(left.get(0).get("SalesCode_"),
                rows("select SalesCode_ from cusinfo where CorpNo_='911001' and Code_='KS3'").get(0).get("SalesCode_"));
        json = service("SvrCusSalesDelete.execute", "{\"head\":{\"CusCode_\":\"KS3\",\"SalesCode_\":\"UX\"}}");
        assertTrue(json.contains("客户主责业务 UX 不存在，请核查"), json);
    }
}
