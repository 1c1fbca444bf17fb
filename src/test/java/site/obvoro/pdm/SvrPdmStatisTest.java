/*
 * Drives the part statistics services and dashboard cards over HTTP. Before each call it seeds
 * part, user, access, purchase and sample rows straight into the database. raw posts an empty head
 * with a company number and gives back the body text. call parses that text and demands state 1,
 * so checks of plain messages or the raw layout use raw. parts seeds the brand and class spread
 * that the summary, class and brand tests read.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataSet;
import site.obvoro.TestServer;

/** The part statistics and the dashboard cards made of them; each test has a company of its own (figures are cached). */
class SvrPdmStatisTest {

    /**
     * The company is named only by the X-Corp-No header, since the posted head is always empty.
     */
    private static String raw(String corpNo, String service) throws Exception {
        return TestServer.send(HttpRequest.newBuilder(URI.create(TestServer.base() + "/services/" + service))
                .header("X-Corp-No", corpNo)
                .POST(HttpRequest.BodyPublishers.ofString("{\"head\":{}}", StandardCharsets.UTF_8))).body();
    }

    /**
     * The raw JSON is the assertion message, so a failed state check shows the server's whole
     * answer.
     */
    private static DataSet call(String corpNo, String service) throws Exception {
        String json = raw(corpNo, service);
        DataSet dataSet = DataSet.fromJson(json);
        assertEquals(1, dataSet.state(), json);
        return dataSet;
    }

    /** Parts by brand and class: counts 5, 4, 3, 2, 1 and 1 over six groups, and one invalid part. */
    private static void parts(String corpNo) throws Exception {
        // Gives sixteen valid parts, P0 to P15, with group g in brand Bg and class Cg. Only group
        // 0's five parts get the later AppDate_; the other eleven share an earlier one.
        int[] counts = { 5, 4, 3, 2, 1, 1 };
        StringBuilder values = new StringBuilder();
        int n = 0;
        for (int g = 0; g < counts.length; g++)
            for (int i = 0; i < counts[g]; i++)
                values.append(n == 0 ? "" : ",").append(String.format("('%s','P%d','B%d','C%d',0,'%s')", corpNo, n++, g, g,
                        g == 0 ? "2099-01-01" : "2024-01-01"));
        // PX has Used_ 2 and sits in B0 and C0. The later totals of 16 and the B0 or C0 count of 5
        // show it is left out; counted, they would be 17 and 6.
        values.append(String.format(",('%s','PX','B0','C0',2,'2099-01-01')", corpNo));
        execute("insert into PartInfo (CorpNo_,Code_,Brand_,Class1_,Used_,AppDate_) values " + values);
    }

    @Test
    void summaryCountsPartsManagersAndNewPartsAndKeepsThemFiveMinutes() throws Exception {
        parts("730001");
        execute("insert into s_userinfo (CorpNo_,Code_,Name_) values ('730001','73000101','a'),('730001','73000102','b')");
        execute("insert into user_access (CorpNo_,UserCode_,ProcCode_) values ('730001','73000101','base.product.manage'),"
                + "('730001','73000102','base.product.manage'),('730001','73000102','other')");
        DataSet ds = call("730001", "SvrCardProductSummary.execute");
        assertEquals(3, ds.size());
        assertEquals("all_total_", ds.getString("code_"));
        // The rows come in a fixed order: total first, then product managers, then new parts. 16
        // counts P0 to P15 and not PX.
        assertEquals(16, ds.getInt("value_"));
        ds.next();
        assertEquals("产品管理人员数", ds.getString("key_"));
        // Two users hold base.product.manage; the extra grant of 73000102 does not count that user
        // twice.
        assertEquals(2, ds.getInt("value_"));
        ds.next();
        // 5 matches the group-0 parts with the later date; the eleven others and PX are not
        // counted.
        assertEquals(5, ds.getInt("value_"));

        // A seventeenth valid part added after the first call still reads back as 16, so getData
        // answers from the figure already worked out.
        execute("insert into PartInfo (CorpNo_,Code_,Used_) values ('730001','PNEW',0)");
        assertEquals(16, call("730001", "SvrPdmStatis.getData").getInt("value_"));
    }

    @Test
    void classCardShowsTheFourLargestClassesAndTheRestAsOthers() throws Exception {
        parts("730002");
        DataSet ds = call("730002", "SvrCardProductClass1.execute");
        // Four largest classes plus one row for the rest: C0 5, C1 4, C2 3, C3 2, then C4 and C5
        // at 1 each summed into 2.
        assertEquals(5, ds.size());
        assertEquals("C0", ds.getString("key_"));
        assertEquals(5, ds.getInt("value_"));
        ds.last();
        assertEquals("其他", ds.getString("key_"));
        assertEquals(2, ds.getInt("value_"));
        assertEquals(5, call("730002", "SvrPdmStatis.getLineData1").size());
    }

    @Test
    void classCardOfACompanyWithoutPartsIsEmptyAndSampleDataComesFirst() throws Exception {
        // With no parts and no sample row, the answer has state 1, an empty body and no meta
        // section.
        String empty = raw("730009", "SvrCardProductClass1.execute");
        assertTrue(empty.contains("\"state\":1") && empty.contains("\"body\":[]") && !empty.contains("meta"), empty);
        // Once a sample row exists under the card's code, the same company gets the sample figures
        // instead of the empty body.
        execute("insert into sys_sample_data (Code_,Data_) values ('CardProductClass1',?)",
                "{\"body\":[{\"key_\":\"示例\",\"value_\":9}]}");
        // The sample row carries no company number, so it is deleted in finally to keep it out of
        // other class card calls.
        try {
            DataSet ds = call("730009", "SvrCardProductClass1.execute");
            assertEquals("示例", ds.getString("key_"));
            assertEquals(9, ds.getInt("value_"));
        } finally {
            execute("delete from sys_sample_data where Code_='CardProductClass1'");
        }
    }

    @Test
    void brandCardShowsTheFourLargestBrandsAndTheRestAsOthers() throws Exception {
        parts("730003");
        DataSet ds = call("730003", "SvrCardProductBrand.execute");
        assertEquals(5, ds.size());
        // The brand card names its columns key and value, not key_ and value_; its five rows
        // mirror the class card, with B4 and B5 merged into 2.
        assertEquals("B0", ds.getString("key"));
        assertEquals(5, ds.getInt("value"));
        ds.last();
        assertEquals("其他", ds.getString("key"));
        assertEquals(2, ds.getInt("value"));
        assertEquals("B0", call("730003", "SvrPdmStatis.getPieData1").getString("name_"));
    }

    @Test
    void purchaseCardShowsEachSuppliersOrdersOfTheYearByAmount() throws Exception {
        // Order and receipt dates are built in the current year, so the card's yearly figures take
        // them whenever the test runs.
        String y = String.valueOf(java.time.LocalDate.now().getYear());
        execute("insert into supinfo (CorpNo_,Code_,ShortName_) values ('730004','S01','Sup One'),('730004','S02','Sup Two')");
        execute("insert into PurH (CorpNo_,TBNo_,TBDate_,SupCode_,Final_) values ('730004','AB1',?,'S01',1),"
                + "('730004','AB2',?,'S01',1),('730004','AB3',?,'S02',1),('730004','AB4',?,'S02',0),('730004','AB5',?,'S09',1)",
                y + "-02-01", y + "-03-01", y + "-03-05", y + "-03-05", y + "-03-05"); // S09 has no supplier record
        execute("insert into PurB (CorpNo_,TBNo_,It_,Num_,InNum_,OriAmount_,LastInDate_) values "
                + "('730004','AB1',1,10,10,100,?),('730004','AB1',2,10,5,50,?),('730004','AB2',1,4,4,40,?),"
                + "('730004','AB3',1,20,20,500,?),('730004','AB4',1,1,1,9,?)",
                y + "-02-05", y + "-02-11", y + "-03-03", y + "-03-06", y + "-03-06");
        // The raw answer must carry the column list that names Achieve_.
        String json = raw("730004", "SvrCardMyDAComp.execute");
        assertTrue(json.contains("{\"code\":\"Achieve_\",\"name\":\"订单完成率\"}"), json);
        DataSet ds = call("730004", "SvrCardMyDAComp.execute");
        // Only two rows: AB5's supplier S09 has no supplier record and drops out.
        assertEquals(2, ds.size());
        assertEquals("Sup Two", ds.getString("SupName_"));
        // 500 leaves out AB4's 9 because that order has Final_ 0; the larger amount puts Sup Two
        // first.
        assertEquals(500, ds.getDouble("Amount_"));
        ds.next();
        assertEquals("Sup One", ds.getString("SupName_"));
        // Sup One has three lines and two are fully received; AB1's second line got 5 of 10.
        assertEquals(3, ds.getInt("AllNum_"));
        assertEquals(2, ds.getInt("Num_"));
        // 190 is 100 + 50 + 40.
        assertEquals(190, ds.getDouble("Amount_"));
        // 0.79 fits 19 received of 24 ordered units, rounded to two places.
        assertEquals(0.79, ds.getDouble("Achieve_"));
        // 6 fits averaging, per order, the days from order date to last receipt: 10 for AB1 and 2
        // for AB2.
        assertEquals(6, ds.getDouble("Average_"));

        // Company 730005 has no orders, so the answer carries a message instead of rows.
        assertTrue(raw("730005", "SvrCardMyDAComp.execute").contains("您暂时未与任何供应商进行交易"));
    }
}
