/*
 * Drives the TWebPartModel pages over HTTP through the TestServer helpers, creating, listing,
 * searching, changing and deleting product models, giving models to parts, and exporting and
 * importing the model list. Rows are added straight into the database with execute, and results
 * are checked both in the returned HTML and with rows queries. Several steps rely on state the
 * server keeps between requests. A GET of download_PartInfo with a uid picks the model that later
 * append_PartModel posts apply. A GET of modifyPartModel picks the part that the next
 * modifyPartModel post changes. A message set before a 302 shows on the next GET of the page.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.base;
import static site.obvoro.TestServer.bytes;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.post;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.send;
import static site.obvoro.TestServer.service;
import static site.obvoro.TestServer.upload;
import static site.obvoro.TestServer.xls;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import jxl.Sheet;
import jxl.Workbook;

class TWebPartModelTest {

    /**
     * Gives the UID_ of the model with that code; get(0) throws IndexOutOfBoundsException when no
     * such model exists, so call it only after the model was added.
     */
    private static Object uid(String code) throws Exception {
        return rows("select UID_ from modeltype where Code_=?", code).get(0).get("UID_");
    }

    /**
     * Adds the model through the page's own form; the answer is not checked, so a code that
     * already exists fails without notice.
     */
    private static void model(String code, String name) throws Exception {
        post("/forms/TWebPartModel.appendModel", "opera", "append", "Code_", code, "Name_", name, "Remark_", "备" + code);
    }

    /**
     * Inserts the part for corp 911001 with brand BR and class CL, the values the brand and class
     * search below filters on; an empty modelCode leaves the part without a model.
     */
    private static void part(String code, String modelCode) throws Exception {
        execute("insert into PartInfo (CorpNo_,Code_,Brand_,Class1_,Desc_,Spec_,ModelCode_) values ('911001',?,'BR','CL',?,'',?)",
                code, "品" + code, modelCode);
    }

    /** The link of the page's tool bar to that method, as the page wrote it. */
    private static String link(String html, String method) {
        // When the page has no such link, at is -1 and substring throws, so a missing tool bar
        // link fails the test here.
        int at = html.indexOf("TWebPartModel." + method + "?");
        // The link runs up to the closing quote of the attribute, and &amp; is turned back into &,
        // so that, for example, TWebPartModel.exportExcel?service=X&amp;exportKey=K becomes
        // /forms/TWebPartModel.exportExcel?service=X&exportKey=K.
        return "/forms/" + html.substring(at, html.indexOf('"', at)).replace("&amp;", "&");
    }

    @Test
    void appendListsAndSearchesModels() throws Exception {
        String html = post("/forms/TWebPartModel.appendModel", "opera", "append", "Code_", "WM-1", "Name_", "一号",
                "Remark_", "r1").body();
        assertTrue(html.contains("您已成功添加商品型号【WM-1】"), html);
        model("WM-2", "二号");
        // A code that is already stored is refused even with a different name.
        html = post("/forms/TWebPartModel.appendModel", "opera", "append", "Code_", "WM-1", "Name_", "again").body();
        assertTrue(html.contains("当前型号已经存在，请换一个型号！"), html);
        assertTrue(post("/forms/TWebPartModel.appendModel", "opera", "append", "Code_", "", "Name_", "x").body()
                .contains("型号代码不能为空！"));
        // WM-3 is never stored, because its name is empty.
        assertTrue(post("/forms/TWebPartModel.appendModel", "opera", "append", "Code_", "WM-3", "Name_", "").body()
                .contains("型号名称不能为空！"));

        html = post("/forms/TWebPartModel", "submit", "search", "SearchText_", "WM-").body();
        // Each found row shows code, name and remark as adjacent cells in that order; the prefix
        // WM- matches both models.
        assertTrue(html.contains("<td>WM-1</td><td>一号</td><td>r1</td>") && html.contains("<td>WM-2</td>"), html);
        // Each listed row links to its edit page by UID_, not by code.
        assertTrue(html.contains("TWebPartModel.modifyModel?uid=" + uid("WM-1")));
        // The search text matches names too: 二号 finds only WM-2.
        html = post("/forms/TWebPartModel", "submit", "search", "SearchText_", "二号").body();
        assertFalse(html.contains("<td>WM-1</td>"));
    }

    @Test
    void modifyChangesTheNameAndDeleteKeepsAModelInUse() throws Exception {
        model("WM-4", "四号");
        // The UID is sent as text, both in the query and as a form value.
        String uid = uid("WM-4").toString();
        String html = get("/forms/TWebPartModel.modifyModel?uid=" + uid);
        // The edit form shows the code read-only and carries the UID in a hidden field, so a post
        // can change only the name and the remark.
        assertTrue(html.contains("value=\"WM-4\" readonly") && html.contains("value=\"四号\"")
                && html.contains("name=\"uid\" value=\"" + uid + "\""), html);
        html = post("/forms/TWebPartModel.modifyModel", "opera", "modify", "uid", uid, "Name_", "肆号", "Remark_", "改").body();
        assertTrue(html.contains("商品型号【肆号】修改成功！"), html);
        assertEquals("肆号", rows("select Name_ from modeltype where Code_='WM-4'").get(0).get("Name_"));

        part("WP-4", "WM-4");
        // The delete request carries only the name, and it is refused while WP-4 still points at
        // WM-4.
        html = post("/forms/TWebPartModel.modifyModel", "opera", "delete", "Name_", "肆号").body();
        assertTrue(html.contains("当前商品型号【肆号】还在使用，不允许删除！"), html);
        // Clearing the part's model code is what frees the model for deletion.
        execute("update PartInfo set ModelCode_='' where Code_='WP-4'");
        var response = post("/forms/TWebPartModel.modifyModel", "opera", "delete", "Name_", "肆号");
        // A delete that succeeds answers with a redirect; its message shows only on the next GET
        // of the list page.
        assertEquals(302, response.statusCode());
        assertTrue(get("/forms/TWebPartModel").contains("商品型号【肆号】删除成功！"));
        assertTrue(rows("select * from modeltype where Code_='WM-4'").isEmpty());

        // An empty uid reaches the page as a request that names no model and gets the not-found
        // message.
        html = send(HttpRequest.newBuilder(URI.create(base() + "/forms/TWebPartModel.modifyModel?uid="))).body();
        assertTrue(html.contains("找不到您的商品型号，请确认是否存在！"), html);
    }

    @Test
    void partsAreGivenAModelChangedAndCleared() throws Exception {
        model("WM-5", "五号");
        part("WP-51", "");
        part("WP-52", "");
        get("/forms/TWebPartModel.download_PartInfo?uid=" + uid("WM-5"));
        // no brand or class picked: the text alone finds the parts
        String html = post("/forms/TWebPartModel.download_PartInfo", "submit", "search", "CheckText_", "WP-5", "Brand_", "",
                "partClass", "").body();
        assertTrue(html.contains("value=\"WP-51\"") && html.contains("value=\"WP-52\""), html);
        // Brand and class BR and CL are the values part() stores, so the filter keeps both parts.
        html = post("/forms/TWebPartModel.download_PartInfo", "submit", "search", "CheckText_", "WP-5", "Brand_", "BR",
                "partClass", "CL").body();
        assertTrue(html.contains("value=\"WP-51\"") && html.contains("value=\"WP-52\""), html);

        assertTrue(post("/forms/TWebPartModel.append_PartModel", "partCode", "WP-51").statusCode() == 302);
        // The part code may also come in the query string with an empty POST body; both ways end
        // with the part holding WM-5.
        send(HttpRequest.newBuilder(URI.create(base() + "/forms/TWebPartModel.append_PartModel?partCode=WP-52"))
                .POST(HttpRequest.BodyPublishers.noBody()));
        html = get("/forms/TWebPartModel.download_PartInfo");
        // After the redirect the page shows the success message and the picked model's code and
        // name.
        assertTrue(html.contains("商品型号更新成功！") && html.contains("<td>WM-5</td><td>五号</td>"), html);
        assertEquals(2, rows("select * from PartInfo where ModelCode_='WM-5'").size());
        // A modify post without partCode changes nothing and leaves the select-a-part message for
        // the next GET.
        post("/forms/TWebPartModel.append_PartModel", "opera", "modify");
        assertTrue(get("/forms/TWebPartModel.download_PartInfo").contains("请选择需要变更型号的商品！"));

        // downloadModel lists the parts that already hold the model.
        html = get("/forms/TWebPartModel.downloadModel?uid=" + uid("WM-5"));
        assertTrue(html.contains("【五号】已设商品") && html.contains("WP-51") && html.contains("WP-52"), html);
        html = post("/forms/TWebPartModel.downloadModel", "submit", "search", "CheckText_", "NOTHING").body();
        assertTrue(html.contains("找不到符合条件的数据，请重新查询！"), html);

        // This GET picks WP-51 for the next two posts, which name no part, and shows its current
        // model read-only.
        html = get("/forms/TWebPartModel.modifyPartModel?partCode=WP-51");
        assertTrue(html.contains("设置商品型号为:五号") && html.contains("value=\"WM-5\" readonly"), html);
        model("WM-6", "六号");
        assertEquals(302, post("/forms/TWebPartModel.modifyPartModel", "opera", "modify", "ModelCode_", "WM-6").statusCode());
        assertEquals("WM-6", rows("select ModelCode_ from PartInfo where Code_='WP-51'").get(0).get("ModelCode_"));
        // delete sets the part's model code to an empty string, not to null.
        assertEquals(302, post("/forms/TWebPartModel.modifyPartModel", "opera", "delete").statusCode());
        assertEquals("", rows("select ModelCode_ from PartInfo where Code_='WP-51'").get(0).get("ModelCode_"));

        // The service is called directly, with no page; an unknown part code gives an error that
        // names the code.
        assertTrue(service("TAppPartModel.modify_PartInfoModel", "{\"head\":{\"Code_\":\"NOPE\",\"ModelCode_\":\"WM-6\"}}")
                .contains("商品编号 NOPE 不存在！"));
    }

    @Test
    void partsKeepTheirModelWhenThePageModelIsGone() throws Exception {
        model("WM-9", "九号");
        part("WP-9", "WM-9");
        get("/forms/TWebPartModel.download_PartInfo?uid=" + uid("WM-9"));
        execute("delete from modeltype where Code_='WM-9'");
        post("/forms/TWebPartModel.append_PartModel", "partCode", "WP-9");
        assertFalse(get("/forms/TWebPartModel.download_PartInfo").contains("商品型号更新成功！"));
        assertEquals("WM-9", rows("select ModelCode_ from PartInfo where Code_='WP-9'").get(0).get("ModelCode_"));
    }

    @Test
    void exportsWhatThePageShows() throws Exception {
        model("WM-7", "七号");
        // The list page's tool bar links carry the search, so the exports hold exactly the rows
        // found here.
        String html = post("/forms/TWebPartModel", "submit", "search", "SearchText_", "WM-7").body();
        // The export is queued; the answer names the file it will be written to
        String json = get(link(html, "exportExcel"));
        // The path runs from /files/ up to the last double quote of the answer.
        String file = json.substring(json.indexOf("/files/"), json.lastIndexOf('"'));
        HttpResponse<byte[]> excel = bytes(file);
        // The file is polled up to 50 times, 100 ms apart, so the export gets about five seconds
        // to appear.
        for (int i = 0; i < 50 && excel.statusCode() != 200; i++) {
            Thread.sleep(100);
            excel = bytes(file);
        }
        Sheet sheet = Workbook.getWorkbook(new java.io.ByteArrayInputStream(excel.body())).getSheet(0);
        assertEquals("型号代码", sheet.getCell(0, 0).getContents());
        // One header row plus the one model that WM-7 matches; jxl takes getCell(column, row), so
        // (1, 1) is the name of that model.
        assertEquals(2, sheet.getRows());
        assertEquals("七号", sheet.getCell(1, 1).getContents());

        // Unlike the Excel export, the PDF comes straight back in the answer, with no queue.
        HttpResponse<byte[]> pdf = bytes(link(html, "exportPdf"));
        assertTrue(pdf.headers().firstValue("Content-Type").orElse("").startsWith("application/pdf"));
        String text = PdfTextExtractor.getTextFromPage(new PdfReader(pdf.body()), 1);
        assertTrue(text.contains("WM-7") && text.contains("七号"), text);

        // An export key the server does not know gives the message that the export conditions have
        // expired, not a file.
        html = get("/forms/TWebPartModel.exportExcel?service=TAppPartModel.download&exportKey=none");
        assertTrue(html.contains("导出条件已失效，请重新查询后再导出！"), html);
    }

    @Test
    void importShowsTheLinesThatBreakTheTemplate() throws Exception {
        byte[] file = xls(new String[][] { { "型号代码", "型号名称", "备注" }, { "IM-1", "导入一", "" }, { "IM-2", "", "没有名称" } });
        String html = upload("/forms/TWebPartModel.importExcel", "file1", file, "importFile", "true").body();
        // Only the line without a name is reported, at column 2, the name column; the empty remark
        // on the first data line is accepted.
        assertTrue(html.contains("第2行第2列：型号名称 不允许为空"), html);
        assertFalse(html.contains("第1行"));

        // The template's second header cell is the name column the import checks.
        HttpResponse<byte[]> template = bytes("/forms/TWebPartModel.importExcel?exportTemplate=true");
        assertEquals("型号名称", Workbook.getWorkbook(new java.io.ByteArrayInputStream(template.body())).getSheet(0)
                .getCell(1, 0).getContents());
    }
}
