/*
 * Drives the blank QR code page. appendBody creates a lot of totalNum codes, detail lists a lot's
 * codes filtered by status, and exportExcel writes each code with an address built from the
 * BlankQRcodeSite corp option. Lot numbers are today's date as yyMMdd followed by a three-digit
 * counter for the day.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.post;
import static site.obvoro.TestServer.rows;

import org.junit.jupiter.api.Test;

import site.obvoro.ExcelExports;
import cn.cerc.db.core.FastDate;

/** 料品空白二维码管理: lots of blank codes, their codes and the export of them. */
class FrmBlankQRcodeTest {

    @Test
    void lotsAreNumberedByDayAndMakeTheirCodes() throws Exception {
        // Two lots made today come out as today + "001" and today + "002".
        String today = new FastDate().format("yyMMdd");
        post("/forms/FrmBlankQRcode.appendBody?totalNum=3&remark=first");
        assertTrue(get("/forms/FrmBlankQRcode").contains("新增成功"));
        post("/forms/FrmBlankQRcode.appendBody?totalNum=2&remark=second");
        var lots = rows("select lot_no_,total_num_,unused_num_ from t_total_security order by UID_");
        assertEquals(today + "001", lots.get(0).get("lot_no_"));
        assertEquals(today + "002", lots.get(1).get("lot_no_"));
        // A lot makes one partsecurity row per unit of totalNum, each starting with Status_ 0.
        assertEquals(2, rows("select * from partsecurity where LotNo_=? and Status_=0", today + "002").size());

        // An empty totalNum is refused with a message, and the list still shows the earlier lots.
        post("/forms/FrmBlankQRcode.appendBody?totalNum=&remark=none");
        String html = get("/forms/FrmBlankQRcode");
        assertTrue(html.contains("总数量 不允许为空") && html.contains("<td>second</td>"), html);

        html = get("/forms/FrmBlankQRcode.detail?lotNo=" + today + "001&status=0");
        // Splitting on the lot-number cell gives one more piece than there are cells, so
        // subtracting one counts the lot's three codes.
        assertEquals(3, html.split("<td>" + today + "001</td>").length - 1, html);
        assertTrue(get("/forms/FrmBlankQRcode.detail?lotNo=" + today + "001&status=-1").contains("<th>批号</th>"));
    }

    @Test
    void exportNeedsTheSiteAndWritesEachCodesAddress() throws Exception {
        execute("insert into corp_options (CorpNo_,Code_,Value_) values ('911001','BlankQRcodeSite','https://qr.test')");
        post("/forms/FrmBlankQRcode.appendBody?totalNum=1&remark=export");
        String lot = (String) rows("select lot_no_ from t_total_security where remark_='export'").get(0).get("lot_no_");
        String code = (String) rows("select SecurityCode_ from partsecurity where LotNo_=?", lot).get(0).get("SecurityCode_");
        String html = get("/forms/FrmBlankQRcode.detail?lotNo=" + lot + "&status=");
        // The export link is cut out of the detail page up to its closing quote, then unescaped.
        String link = html.substring(html.indexOf("FrmBlankQRcode.exportExcel?"));
        link = link.substring(0, link.indexOf('"')).replace("&amp;", "&");
        byte[] file = ExcelExports.exported(get("/forms/" + link));
        // Row 1 of the export reads lot|code|site/corp/verify?c=code|remark.
        assertEquals(lot + "|" + code + "|https://qr.test/911001/verify?c=" + code + "|export", ExcelExports.line(file, 1));

        execute("delete from corp_options where Code_='BlankQRcodeSite'");
        // Once the option is deleted, the export redirects instead of sending a file, and the next
        // detail page reports the empty address.
        assertEquals(302, post("/forms/" + link).statusCode());
        assertTrue(get("/forms/FrmBlankQRcode.detail").contains("料品空白二维码跳转网址为空"));
    }
}
