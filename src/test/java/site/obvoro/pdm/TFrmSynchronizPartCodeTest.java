/*
 * Drives the upstream price comparison form end to end. Corp 911001 is set up as the buyer and
 * 966001 as its upstream supplier, with two parts of the shared brand BRP. The single test runs
 * its steps in an order that depends on earlier results: search, then generalizePart (whose work
 * is polled for), then synByCode for the one differing part. The part_gre rows written by
 * generalizePart must be gone again after the sync.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.post;
import static site.obvoro.TestServer.rows;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 上游价格对照: the parts whose price differs from the upstream supplier's, summed up and synced. */
class TFrmSynchronizPartCodeTest {

    @BeforeAll
    static void data() throws Exception {
        // Supplier SU3 of 911001 points to corp 966001 through VineCorp_, and 966001's customer
        // N911 points back to 911001, so each corp is linked to the other.
        execute("insert into supinfo (CorpNo_,Code_,ShortName_,Name_,VineCorp_) values ('911001','SU3','上游三','上游三公司','966001')");
        execute("insert into cusinfo (CorpNo_,Code_,ShortName_,VineCorp_,OutUPLevel_,Discount_) values ('966001','N911','下家','911001',1,0.9)");
        // Brand BRP is shared by 966001 with 911001; both parts below carry that brand.
        execute("insert into CusShareBrand (CorpNo_,CusCode_,Brand_) values ('966001','911001','BRP')");
        // The same part codes exist in both corps; the 911001 copies start with zero selling
        // prices.
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Brand_,OutUP_,OutUP2_,ListUP_) values "
                + "('966001','PX1','价件','一','个','BRP',10,8,12),('966001','PX2','价件','二','个','BRP',6,5,9),"
                + "('911001','PX1','价件','一','个','BRP',0,0,0),('911001','PX2','价件','二','个','BRP',0,0,0)");
        // PX1's 7.2 equals its upstream OutUP2_ of 8 times the 0.9 discount, while PX2's 3 is not
        // 5 times 0.9 (4.5); the later asserts expect only PX2 to be found differing.
        execute("update PartInfo set InUP_=7.2 where CorpNo_='911001' and Code_='PX1'");
        execute("update PartInfo set InUP_=3 where CorpNo_='911001' and Code_='PX2'");
        // Each 911001 part is mapped to the part of the same code at supplier SU3 in corp 966001;
        // the search and sync follow this mapping.
        execute("insert into part_sup (CorpNo_,SupCode_,SupCorpNo_,SupPart_,PartCode_) values ('911001','SU3','966001','PX1','PX1'),"
                + "('911001','SU3','966001','PX2','PX2')");
    }

    /**
     * Returns the text between the id="message" element's opening tag and its next </div>, or an
     * empty string when the page has no such element; 13 is the length of id="message">.
     */
    private static String message(String html) {
        int at = html.indexOf("id=\"message\">");
        return at < 0 ? "" : html.substring(at + 13, html.indexOf("</div>", at));
    }

    @Test
    void sumUpTheDifferencesAndSyncThePrices() throws Exception {
        // Without the existsStock flag, the search lists both mapped parts and shows PX1's buying
        // price of 7.2.
        String html = post("/forms/TFrmSynchronizPartCode", "submit", "search", "supCode", "SU3", "brand", "BRP").body();
        assertTrue(html.contains("value=\"PX1\"") && html.contains("value=\"PX2\"") && html.contains("<td>7.2</td>"), html);
        // With existsStock set and before generalizing, nothing qualifies, so the page reports
        // that brand BRP has no parts with a price difference.
        html = post("/forms/TFrmSynchronizPartCode", "submit", "search", "supCode", "SU3", "brand", "BRP", "existsStock", "true").body();
        assertEquals("品牌【BRP】暂时没有价格差异的商品", message(html));

        // generalizePart only answers with a redirect, and its rows appear in part_gre some time
        // later.
        assertEquals(302, get302("/forms/TFrmSynchronizPartCode.generalizePart"));
        List<Map<String, Object>> gre = List.of();
        // Polls at most 50 times with 100 ms sleeps (about 5 seconds), stopping at the first
        // non-empty result.
        for (int i = 0; i < 50 && gre.isEmpty(); i++) {
            Thread.sleep(100);
            gre = rows("select * from part_gre where CorpNo_='911001' and SupCode_='SU3'");
        }
        // Exactly one difference is recorded for SU3, and it is PX2.
        assertEquals(1, gre.size());
        assertEquals("PX2", gre.get(0).get("PartCode_"));

        // After generalizing, the existsStock search lists PX2 but not PX1, with description and
        // spec joined by a full-width comma.
        html = post("/forms/TFrmSynchronizPartCode", "submit", "search", "supCode", "SU3", "brand", "BRP", "existsStock", "true").body();
        assertTrue(html.contains("value=\"PX2\"") && !html.contains("value=\"PX1\""), html);
        assertTrue(html.contains("价件，二"), html);

        // The sync redirects, and its message is shown on the next load of the form.
        assertEquals(302, post("/forms/TFrmSynchronizPartCode.synByCode", "products", "PX2", "supCode", "SU3", "pageno", "1").statusCode());
        assertEquals("完成上游价格同步", message(get("/forms/TFrmSynchronizPartCode")));
        BigDecimal inUP = (BigDecimal) rows("select InUP_ from PartInfo where CorpNo_='911001' and Code_='PX2'").get(0).get("InUP_");
        // Checks only that InUP_ moved away from 3, not which value it reached.
        assertTrue(inUP.compareTo(new BigDecimal(3)) != 0, inUP.toString());
        // A successful sync clears SU3's part_gre rows.
        assertTrue(rows("select * from part_gre where CorpNo_='911001' and SupCode_='SU3'").isEmpty());
    }

    /**
     * Returns the status code of a plain visit to the path; the caller expects 302 for a call that
     * redirects.
     */
    private static int get302(String path) throws Exception {
        return site.obvoro.TestServer.visit(path).statusCode();
    }
}
