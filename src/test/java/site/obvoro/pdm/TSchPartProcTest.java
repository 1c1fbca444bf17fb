/*
 * Searches part quotes: a supplier and a part are seeded, a quote holding that part is made with
 * the part supply test's helpers, and the quote is searched by description and today's date range.
 * The found row and its Excel export are checked, and filtering on Status_ 1 leaves out the draft
 * quote.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.post;

import org.junit.jupiter.api.Test;

import site.obvoro.ExcelExports;

class TSchPartProcTest {

    @Test
    void executeFindsTheQuotedPartsAndExportsThem() throws Exception {
        execute("insert into supinfo (CorpNo_,Code_,ShortName_) values ('911001','SQP-S','查询供应商')");
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,InUP_,SupCode_) values ('911001','SQP-1','查询轴承','6201','个',9,'SQP-S')");
        // These helpers create a quote for supplier SQP-S and add SQP-1 as its first line.
        String tbNo = TFrmPartSupplyTest.newQuote("SQP-S");
        TFrmPartSupplyTest.addParts("SQP-1");
        // Today's date as yyyy-MM-dd, used as both ends of the date filter.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        String html = post("/forms/TSchPartProc", "submit", "search", "PartCode_", "查询轴承", "TBDate_From", today,
                "TBDate_To", today, "Status_", "-2").body();
        // The row shows number-dash-line, then code, description and spec, then the supplier's
        // short name.
        assertTrue(html.contains(">" + tbNo + "-1</a></td><td><span class=\"code\">SQP-1</span> 查询轴承 6201</td><td>查询供应商</td>"), html);
        String url = html.substring(html.indexOf("TSchPartProc.export?")).split("\"")[0].replace("&amp;", "&");
        assertEquals(tbNo + "|1|SQP-1|查询轴承|6201|个|SQP-S|查询供应商|9|9|CNY|1|false|0|0|",
                ExcelExports.line(ExcelExports.exported(get("/forms/" + url)), 1));
        // The quote is still a draft, so a search with Status_ 1 does not list it.
        assertFalse(post("/forms/TSchPartProc", "submit", "search", "PartCode_", "查询轴承", "TBDate_From", today,
                "TBDate_To", today, "Status_", "1").body().contains(tbNo + "-1</a>"));
    }
}
