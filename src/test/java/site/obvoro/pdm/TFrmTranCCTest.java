/*
 * Tests the sales quote form over HTTP. A quote for customer FC1 is created through the customer
 * picker, then given parts FQ1 and FQ2, edited, emptied, confirmed, printed to PDF, listed,
 * exported, and filled from Excel and from a quote copied into memory. newQuote ends by opening
 * the new quote, and later calls that carry no tbNo (selectProduct, saveData, modifyBody,
 * deleteBody, modify) act on that quote. This is why each test calls newQuote before touching
 * lines.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.bytes;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.getPhone;
import static site.obvoro.TestServer.post;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.upload;
import static site.obvoro.TestServer.visit;
import static site.obvoro.TestServer.xls;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

class TFrmTranCCTest {

    @BeforeAll
    static void data() throws Exception {
        // FC1 is the customer whose short and full names the list and the PDF are checked for.
        execute("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,Tel1_) values ('911001','FC1','页面客户','页面客户公司','6667')");
        // FQ1 sells at 12 and is boxed 10 to a box; FQ2 sells at 3, with no box unit and a box
        // count of 1.
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,OutUP_,BoxUnit_,BoxNum_) values "
                + "('911001','FQ1','球阀','DN20','个',12,'箱',10),('911001','FQ2','弯头','90度','个',3,'',1)");
        // The admin user row is inserted only when code 91100101 is missing, so a database that
        // already has it keeps a single row.
        execute("insert into s_userinfo (CorpNo_,Code_,Name_) select '911001','91100101','admin' from dual"
                + " where not exists (select 1 from s_userinfo where Code_='91100101')");
    }

    /** A quote of customer FC1 made from the page (customer picked); gives its number, the page now on it. */
    private static String newQuote() throws Exception {
        // appendStep1 redirects to the customer picker instead of creating a quote.
        var step1 = visit("/forms/TFrmTranCC.appendStep1");
        assertTrue(step1.headers().firstValue("Location").orElse("").endsWith("SelectCusInfo"), step1.statusCode() + step1.body());
        // Searching the picker for FC1 offers a link that starts a quote for that customer.
        assertTrue(post("/forms/SelectCusInfo", "SearchText_", "FC1", "submit", "search").body()
                .contains("TFrmTranCC.append?code=FC1"));
        // The append call redirects with the new number in its Location; the number is everything
        // after "tbNo=" (5 characters), so it must be the last parameter.
        String location = visit("/forms/TFrmTranCC.append?code=FC1").headers().firstValue("Location").get();
        String tbNo = location.substring(location.indexOf("tbNo=") + 5);
        get("/forms/TFrmTranCC.modify?tbNo=" + tbNo);
        return tbNo;
    }

    /**
     * Builds the form pairs opera=append, then chkPartCode=code and num_code=1 for each part, 4
     * entries per part plus 2. For example, pick("FQ1", "FQ2") posts 10 entries, and the page
     * message is returned.
     */
    private static String pick(String... parts) throws Exception {
        String[] pairs = new String[parts.length * 4 + 2];
        pairs[0] = "opera";
        pairs[1] = "append";
        for (int i = 0; i < parts.length; i++) {
            pairs[2 + i * 4] = "chkPartCode";
            pairs[3 + i * 4] = parts[i];
            pairs[4 + i * 4] = "num_" + parts[i];
            pairs[5 + i * 4] = "1";
        }
        return message(post("/forms/TFrmTranCC.selectProduct", pairs).body());
    }

    /**
     * Returns the text of the id="message" element up to its </div>, or an empty string when there
     * is none; 13 is the length of id="message">.
     */
    private static String message(String html) {
        int start = html.indexOf("id=\"message\">");
        return start < 0 ? "" : html.substring(start + 13, html.indexOf("</div>", start));
    }

    /**
     * Sorted by It_, so list index 0 is the first line of the quote.
     */
    private static List<Map<String, Object>> lines(String tbNo) throws Exception {
        return rows("select * from OrdSupplyB where TBNo_=? order by It_", tbNo);
    }

    @Test
    void partsArePickedEditedAndDeleted() throws Exception {
        String tbNo = newQuote();
        // A search by the prefix FQ offers FQ2 for picking.
        assertTrue(post("/forms/TFrmTranCC.selectProduct", "SearchText_", "FQ", "submit", "search").body()
                .contains("value=\"FQ2\""));
        assertEquals("已添加商品至单据 " + tbNo, pick("FQ1", "FQ2"));
        List<Map<String, Object>> lines = lines(tbNo);
        assertEquals(2, lines.size());
        // FQ1's box price of 120 is its unit price of 12 times 10 per box.
        assertEquals(120.0, ((Number) lines.get(0).get("BoxExUP_")).doubleValue());
        // Picking a part that is already on the quote is refused with a message naming its
        // description and spec.
        assertEquals("商品【球阀,DN20】的已存在销售报价单中", pick("FQ1"));

        String data = "{\"head\":{\"Remark_\":\"页面\"},\"body\":[{\"It_\":2,\"ExUP_\":\"2.5\",\"MaxNum_\":\"30\",\"DeliveryTime_\":\"5天\"}]}";
        assertTrue(post("/forms/TFrmTranCC.saveData", "data", data).body().contains("保存成功！"));
        // The saved 2.5 is read back from OriUP_ of the second line.
        assertEquals(2.5, ((Number) lines(tbNo).get(1).get("OriUP_")).doubleValue());
        // An It_ that no line has is rejected with its number in the message, here 9.
        assertTrue(post("/forms/TFrmTranCC.saveData", "data", data.replace("\"It_\":2", "\"It_\":9")).body()
                .contains("找不到序号为 9 的记录"));

        // The line editor shows description and spec joined by a full-width comma.
        assertTrue(get("/forms/TFrmTranCC.modifyBody?it=1").contains("球阀，DN20"));
        post("/forms/TFrmTranCC.modifyBody?it=1", "opera", "save", "ExUP_", "11", "Remark_", "改价");
        assertEquals("改价", lines(tbNo).get(0).get("Remark_"));

        // deleteBody answers directly with its message, and FQ2 becomes the first line.
        assertTrue(get("/forms/TFrmTranCC.deleteBody?it=1").contains("删除成功！"));
        assertEquals("FQ2", lines(tbNo).get(0).get("PartCode_"));
        // Deleting It_ 1 again removes FQ2, so the first deletion renumbered FQ2 down to 1; this
        // call redirects, and its message shows on the next modify page.
        visit("/forms/TFrmTranCC.contentDeleteBody?it=1");
        assertEquals("删除成功！", message(get("/forms/TFrmTranCC.modify")));
        assertEquals(0, lines(tbNo).size());
    }

    @Test
    void statusButtonsConfirmAndTheConfirmedQuotePrints() throws Exception {
        String tbNo = newQuote();
        // Confirming (status=1) a quote with no lines is refused.
        assertEquals("单身记录为空，不允许确认单据！", message(get("/forms/TFrmTranCC.modify?status=1")));
        pick("FQ1");
        assertEquals("单据状态已更新！", message(get("/forms/TFrmTranCC.modify?status=1")));
        assertEquals(1, rows("select Status_ from OrdSupplyH where TBNo_=?", tbNo).get(0).get("Status_"));
        // Only after confirming does the page offer the PDF print link checked here.
        assertTrue(get("/forms/TFrmTranCC.modify").contains("TFrmTranCC.printPDFCC?tbNo=" + tbNo));

        HttpResponse<byte[]> pdf = bytes("/forms/TFrmTranCC.printPDFCC?tbNo=" + tbNo);
        // The first PDF page must contain the quote number, the customer's full name and the part
        // description.
        String text = PdfTextExtractor.getTextFromPage(new PdfReader(pdf.body()), 1);
        assertTrue(text.contains(tbNo) && text.contains("页面客户公司") && text.contains("球阀"), text);

        // Goes back to status 0 and then to -1, and both moves report success; the head ends at
        // -1.
        assertEquals("单据状态已更新！", message(get("/forms/TFrmTranCC.modify?status=0")));
        assertEquals("单据状态已更新！", message(get("/forms/TFrmTranCC.modify?status=-1")));
        assertEquals(-1, rows("select Status_ from OrdSupplyH where TBNo_=?", tbNo).get(0).get("Status_"));
    }

    @Test
    void listsSearchAndExport() throws Exception {
        String tbNo = newQuote();
        pick("FQ2");
        // With Status_ -2, the list shows the fresh quote with its draft label and the customer's
        // short name.
        String html = post("/forms/TFrmTranCC", "submit", "search", "TBNo_", tbNo, "Status_", "-2").body();
        assertTrue(html.contains(tbNo + " (草稿)") && html.contains("页面客户"), html);
        assertTrue(getPhone("/forms/TFrmTranCC").contains(tbNo));
        // Pulls the first exportDetail href out of the list page and unescapes &amp; so it can be
        // requested.
        String exportUrl = html.replaceAll("(?s).*href=\"(TFrmTranCC.exportDetail[^\"]*)\".*", "$1").replace("&amp;", "&");
        assertTrue(get("/forms/" + exportUrl).contains("导出任务已加入队列"));
        // exportList takes the same query as exportDetail, so only the method name is swapped.
        exportUrl = exportUrl.replace("exportDetail", "exportList");
        assertTrue(get("/forms/" + exportUrl).contains("导出任务已加入队列"));
        // An exportKey that matches no stored search is answered with a message that the export
        // conditions have expired.
        assertTrue(get("/forms/TFrmTranCC.exportList?exportKey=none").contains("导出条件已失效"));

        html = post("/forms/TFrmTranCC.searchTranB", "submit", "search", "SearchText_", "弯头").body();
        assertTrue(html.contains(tbNo + "-1"), html);
    }

    @Test
    void linesComeFromExcelAndFromAQuoteInMemory() throws Exception {
        String source = newQuote();
        // The first row holds column titles: part code, name, original-currency price and remark;
        // each following row is one part.
        byte[] file = xls(new String[][] { { "商品编号", "品名", "原币报价", "备注" }, { "FQ1", "球阀", "9", "导入" },
                { "FQ2", "弯头", "2", "" } });
        // A successful import redirects, and its message appears on the next modify page.
        assertTrue(upload("/forms/TFrmTranCC.importExcel", "file1", file, "importFile", "true").headers()
                .firstValue("Location").isPresent());
        assertEquals("批次导入商品修改成功！", message(get("/forms/TFrmTranCC.modify")));
        // The import set FQ1's price to the sheet's 9.
        assertEquals(9.0, ((Number) lines(source).get(0).get("ExUP_")).doubleValue());
        // A code that no part has is echoed back on the import page.
        String html = upload("/forms/TFrmTranCC.importExcel", "file1", xls(new String[][] { { "商品编号" }, { "NOPART" } }),
                "importFile", "true").body();
        assertTrue(html.contains("NOPART"), html);

        // FrmCredentialTicket.save copies the source quote into memory.
        assertTrue(get("/forms/FrmCredentialTicket.save?tb=CC&tbNo=" + source).contains("已复制到内存"));
        String target = newQuote();
        get("/forms/TFrmTranCC.modify?tbNo=" + target + "&ticket=1");
        assertEquals(2, lines(target).size());
        // Pasting the same lines a second time is refused as a duplicate.
        assertTrue(get("/forms/TFrmTranCC.modify?tbNo=" + target + "&ticket=1").contains("不允许重复添加"));
    }
}
