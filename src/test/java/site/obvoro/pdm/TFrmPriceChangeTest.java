/*
 * Tests the price change list over HTTP against rows seeded for two parts, four price changes
 * among them. A search helper posts the full filter form, with some fields overridden, and the
 * tests count part codes in the page. They cover the order of the rows, each filter, user options
 * that hide the purchase price columns, user accreditation by part type, and the three options an
 * export needs. Each test that adds options or accreditation rows deletes them again in finally,
 * so the other tests run with the defaults.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.post;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jxl.Sheet;
import jxl.Workbook;
import site.obvoro.TestServer;

class TFrmPriceChangeTest {
    /**
     * This user code goes into UpdateUser_ and the option rows; the list shows it as admin.
     */
    private static final String USER = "91100101";

    @BeforeAll
    static void parts() throws Exception {
        // The earlier rows are deleted first so the inserts below can run again on the same
        // database.
        execute("delete from PartInfo where CorpNo_='911001' and Code_ like 'PCH%'");
        // ObjType_ A1B2 and C9 feed the accreditation test, and PushMonth_ 202403 and 202405 feed
        // the month filter.
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Brand_,Class1_,Class2_,Unit_,PushMonth_,ObjType_) values "
                + "('911001','PCH-1','Bolt','M6','Acme','Metal','Fast','PCS',202403,'A1B2'),"
                + "('911001','PCH-2','Nut','','Beta','Metal','','PCS',202405,'C9')");
        // Three changes fall on 2025-03-10: PCH-2 at 09:00 and PCH-1 at 08:00 and 11:00. A fourth,
        // on 03-07, appears only when the range is widened.
        execute("insert into PriceChange (CorpNo_,PartCode_,OldInUP_,NewInUP_,OldOutUP_,NewOutUP_,OldListUP_,NewListUP_,"
                + "UpdateUser_,UpdateDate_) values ('911001','PCH-2',4,4.5,5,5.5,6,6.5,?,'2025-03-10 09:00:00'),"
                + "('911001','PCH-1',1.5,1.8,2,2.5,3,3.5,?,'2025-03-10 11:00:00'),"
                + "('911001','PCH-1',1,1.5,2,2,3,3,?,'2025-03-10 08:00:00'),"
                + "('911001','PCH-1',0.5,1,1,2,2,3,?,'2025-03-07 08:00:00')", USER, USER, USER, USER);
    }

    private static String search(String... pairs) throws Exception {
        // The defaults are the whole form; each given pair replaces the value of the field with
        // the same name, and names not listed are ignored.
        String[] all = { "submit", "search", "searchText", "", "dateFrom", "2025-03-10", "dateTo", "2025-03-10",
                "Brand_", "", "partClass", "", "pushMonth", "" };
        for (int i = 0; i < pairs.length; i += 2)
            for (int j = 0; j < all.length; j += 2)
                if (all[j].equals(pairs[i]))
                    all[j + 1] = pairs[i + 1];
        return post("/forms/TFrmPriceChange", all).body();
    }

    private static int count(String html, String text) {
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of matches: "axbx" split on "x" gives 3 pieces, so 2 matches.
        return html.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    @Test
    void listShowsTheChangesOfTheDatesByPartOldestFirst() throws Exception {
        String html = search();
        assertEquals(3, count(html, "<span class=\"code\">PCH-"), html);
        // PCH-1's 08:00 change (1 to 1.5) comes before its 11:00 change (1.5 to 1.8), and both
        // come before PCH-2, though PCH-2 changed at 09:00.
        int first = html.indexOf("<td>1</td><td>1.5</td>"), second = html.indexOf("<td>1.5</td><td>1.8</td>");
        int nut = html.indexOf("PCH-2</span> Nut");
        assertTrue(first > 0 && first < second && second < nut, html);
        // The class shows as Class1-Class2, and the date range is repeated in the notice link.
        assertTrue(html.contains("PCH-1</span> Bolt M6") && html.contains("<td>Metal-Fast</td><td>PCS</td><td>admin</td>"));
        assertTrue(html.contains("生成2025-03-10至2025-03-10的调价通知单"));
        // The search is kept for the next visit
        assertEquals(3, count(get("/forms/TFrmPriceChange"), "<span class=\"code\">PCH-"));
    }

    @Test
    void searchFiltersByTextBrandClassAndMonth() throws Exception {
        assertEquals(2, count(search("searchText", "Bolt"), "PCH-1</span>"));
        String html = search("Brand_", "Beta");
        assertTrue(html.contains("PCH-2</span>") && !html.contains("PCH-1</span>"), html);
        // The class filter takes both levels joined by "->".
        html = search("partClass", "Metal->Fast");
        assertTrue(html.contains("PCH-1</span>") && !html.contains("PCH-2</span>"), html);
        html = search("pushMonth", "202405");
        assertTrue(html.contains("PCH-2</span>") && !html.contains("PCH-1</span>"), html);
        // Starting the range at 03-07 adds PCH-1's third change.
        assertEquals(3, count(search("dateFrom", "2025-03-07"), "PCH-1</span>"));
    }

    @Test
    void priceColumnsFollowTheUsersOptions() throws Exception {
        assertTrue(search().contains("<th>旧进货价</th>"));
        // ShowInUP 0 hides the purchase price columns while the retail columns stay, on the phone
        // page too.
        execute("insert into user_options (CorpNo_,UserCode_,Code_,Value_) values ('911001',?,'ShowInUP','0')", USER);
        try {
            String html = search();
            assertFalse(html.contains("<th>旧进货价</th>"), html);
            assertTrue(html.contains("<th>旧零售价</th>"));
            html = TestServer.getPhone("/forms/TFrmPriceChange");
            assertTrue(html.contains("<td>旧零售价: 6</td>") && !html.contains("旧进货价"), html);
        } finally {
            execute("delete from user_options where Code_='ShowInUP'");
        }
    }

    @Test
    void userAccreditKeepsThePartsOfTheUsersTypes() throws Exception {
        // With accreditation on and the user granted A1 only, PCH-1 (type A1B2) stays and PCH-2
        // (type C9) is dropped.
        execute("insert into corp_options (CorpNo_,Code_,Value_) values ('911001','EnableUserAccredit','1')");
        execute("insert into UserAccredit (CorpNo_,UserCode_,ObjCode_) values ('911001',?,'A1')", USER);
        try {
            String html = search();
            assertTrue(html.contains("PCH-1</span>") && !html.contains("PCH-2</span>"), html);
        } finally {
            execute("delete from corp_options where Code_='EnableUserAccredit'");
            execute("delete from UserAccredit where UserCode_=?", USER);
        }
    }

    @Test
    void exportNeedsAllThreeExportOptionsAndWritesTheSheet() throws Exception {
        // The greedy pattern keeps the last export link on the page, and its &amp; is turned back
        // into &.
        String link = search("searchText", "Bolt").replaceAll("(?s).*href=\"(TFrmPriceChange\\.export[^\"]*)\".*", "$1")
                .replace("&amp;", "&");
        execute("insert into user_options (CorpNo_,UserCode_,Code_,Value_) values ('911001',?,'AllowExportInUP','1'),"
                + "('911001',?,'AllowExportOutUP','1')", USER, USER);
        try {
            // With only two of the three export options granted, the request fails with status 500
            // and the refusal message.
            HttpResponse<String> refused = TestServer.send(HttpRequest.newBuilder(URI.create(TestServer.base() + "/forms/" + link)));
            assertEquals(500, refused.statusCode());
            assertTrue(refused.body().contains("您没有导出此数据的权限"), refused.body());

            execute("insert into user_options (CorpNo_,UserCode_,Code_,Value_) values ('911001',?,'AllowExportOther','1')", USER);
            String json = get("/forms/" + link);
            // The reply names the file under /files/; it is written to data/files, so the test
            // polls for it for up to 50 times 100 ms, about 5 seconds.
            String name = json.replaceAll(".*下载：/files/([^\"]*)\".*", "$1");
            File file = new File("data/files", name);
            for (int i = 0; i < 50 && !file.exists(); i++)
                Thread.sleep(100);
            Sheet sheet = Workbook.getWorkbook(file).getSheet(0);
            assertEquals("商品编号", sheet.getCell(0, 0).getContents());
            // A header row plus the two Bolt changes of 03-10.
            assertEquals(3, sheet.getRows());
            assertEquals("PCH-1", sheet.getCell(0, 1).getContents());
            // Name and spec share one cell, joined by ", ".
            assertEquals("Bolt, M6", sheet.getCell(2, 1).getContents());
        } finally {
            execute("delete from user_options where Code_ like 'AllowExport%'");
        }
    }
}
