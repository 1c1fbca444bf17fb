/*
 * Tests the form that pairs a main part with a replacement part, checking both the HTML it returns
 * and the rows in t_part_replace. Four parts are seeded once, and each test builds its own pairs
 * through append. Because the pair table is shared by every test in the class, each test picks
 * main codes and filters that pairs added by the other tests cannot match. The Excel import is
 * fetched and posted through the same form, first for its template and then with a file.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.getPhone;
import static site.obvoro.TestServer.post;
import static site.obvoro.TestServer.rows;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jxl.Sheet;
import jxl.Workbook;
import site.obvoro.TestServer;

class FrmPartReplaceTest {

    /**
     * FR2, FR3 and FR4 differ from FR1 only in spec. The list searches below match on those spec
     * words, 铜, 钢 and 12mm.
     */
    @BeforeAll
    static void parts() throws Exception {
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values ('911001','FR1','垫片','10mm','片'),"
                + "('911001','FR2','垫片','10mm铜','片'),('911001','FR3','垫片','10mm钢','片'),('911001','FR4','垫片','12mm','片')");
        execute("insert into PartStock (CorpNo_,Code_,Stock_) values ('911001','FR1',1),('911001','FR2',2),('911001','FR3',3),('911001','FR4',4)");
    }

    /**
     * Posts one pair with opera append and returns just the text of the message div. The tests
     * compare that text with the exact wording the form gives.
     */
    private static String append(String partCode, String rePartCode, String remark) throws Exception {
        String html = post("/forms/FrmPartReplace.append", "PartCode_", partCode, "RePartCode_", rePartCode, "Remark_",
                remark, "opera", "append").body();
        return html.substring(html.indexOf("id=\"message\">") + 13, html.indexOf("</div>", html.indexOf("id=\"message\">")));
    }

    @Test
    void appendSavesAPairAndChecksIt() throws Exception {
        // The add page opens a product picker dialog for choosing parts.
        assertTrue(get("/forms/FrmPartReplace.append").contains("data-dialog=\"showProductDialog\""));
        assertEquals("增加商品替换料维护信息成功", append("FR1", "FR2", "铜代"));
        var row = rows("select * from t_part_replace where PartCode_='FR1' and RePartCode_='FR2'").get(0);
        assertEquals("铜代", row.get("Remark_"));
        // A new pair is saved with Disable_ true. AppUser_ is 91100101 even though no user field
        // is posted.
        assertEquals(true, row.get("Disable_"));
        assertEquals("91100101", row.get("AppUser_"));

        // In order, these check a duplicate pair, a part paired with itself, an empty replacement,
        // and a replacement code that no part has. Each check is refused with its own message.
        assertEquals("该商品替换料维护信息已经存在，不允许重复登记", append("FR1", "FR2", ""));
        assertEquals("主商品编号和替换商品编号不能相同", append("FR1", "FR1", ""));
        assertEquals("替换商品编号不能为空", append("FR1", "", ""));
        assertEquals("该替换商品不存在，请重新输入", append("FR1", "NOPART", ""));
    }

    @Test
    void listShowsPairsWithStockAndFiltersThem() throws Exception {
        // The return messages are ignored. Only the list built from these pairs is checked.
        append("FR3", "FR1", "");
        append("FR3", "FR4", "");
        // 钢 matches only FR3's spec, 10mm钢, so just FR3's pairs are listed, with FR1 and FR4 as
        // replacements. FR2 must not appear.
        String html = post("/forms/FrmPartReplace", "submit", "search", "PartCodeText_", "钢", "RePartCodeText_", "").body();
        assertTrue(html.contains("<td>FR3</td>") && html.contains("<td>FR1</td>") && html.contains("<td>FR4</td>"), html);
        // Each row shows the replacement's description and spec. The edit link carries both codes,
        // with the ampersand escaped as &amp;.
        assertTrue(html.contains("垫片</a> 12mm") && html.contains("partcode=FR3&amp;repartcode=FR4"), html);
        assertFalse(html.contains("<td>FR2</td>"));

        // Adding 12mm as the replacement text narrows FR3's pairs to FR4. The phone layout fetched
        // afterwards also lists FR4.
        html = post("/forms/FrmPartReplace", "submit", "search", "PartCodeText_", "钢", "RePartCodeText_", "12mm").body();
        assertTrue(html.contains("<td>FR4</td>") && !html.contains("<td>FR1</td>"), html);
        assertTrue(getPhone("/forms/FrmPartReplace").contains("替换商品编号: FR4"));
    }

    @Test
    void searchByBothPartsListsOnlyTheirPairs() throws Exception {
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values ('911001','FR6','垫圈','6mm','片')");
        append("FR6", "FR1", "");
        append("FR6", "FR2", "");
        // The main part filter matches on the code FR6, and 铜 keeps only FR2 of its two
        // replacements.
        String html = post("/forms/FrmPartReplace", "submit", "search", "PartCodeText_", "FR6", "RePartCodeText_", "铜").body();
        assertTrue(html.contains("<td>FR6</td>") && html.contains("<td>FR2</td>") && !html.contains("<td>FR1</td>"), html);
    }

    @Test
    void modifyChangesThePairAndRefusesAnExistingOne() throws Exception {
        append("FR2", "FR3", "a");
        append("FR2", "FR4", "b");
        // The edit page loads the pair named in the query and shows the replacement as description
        // plus spec.
        String html = get("/forms/FrmPartReplace.modify?partcode=FR2&repartcode=FR3");
        assertTrue(html.contains("<span id=\"RePartCode__name\">垫片 10mm钢</span>"), html);

        // This edit turns FR2 to FR3 into FR2 to FR1. No Disable_ field is posted, and the saved
        // value reads back as false. Opening the edit page afterwards with no query shows FR1, so
        // the page keeps the pair just edited.
        html = post("/forms/FrmPartReplace.modify", "PartCode_", "FR2", "RePartCode_", "FR1", "Remark_", "改", "opera",
                "modify").body();
        assertTrue(html.contains("修改商品替换料维护信息成功"), html);
        var row = rows("select * from t_part_replace where PartCode_='FR2' and RePartCode_='FR1'").get(0);
        assertEquals("改", row.get("Remark_"));
        assertEquals(false, row.get("Disable_"));
        assertTrue(get("/forms/FrmPartReplace.modify").contains("value=\"FR1\""));

        // Moving the same pair onto FR4 would duplicate the FR2 to FR4 pair added above, so it is
        // refused.
        html = post("/forms/FrmPartReplace.modify", "PartCode_", "FR2", "RePartCode_", "FR4", "Disable_", "1", "opera",
                "modify").body();
        assertTrue(html.contains("该商品替换料维护信息已经存在，不允许重复登记"), html);
        assertTrue(get("/forms/FrmPartReplace.modify?partcode=FR9&repartcode=FR1").contains("该商品替换料维护信息不存在"));
    }

    @Test
    void importExcelGivesTheTemplateAndRegistersTheLines() throws Exception {
        // The template's first sheet is read with jxl. Its first two header cells must be the main
        // and replacement code titles.
        HttpResponse<byte[]> template = template();
        Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(template.body())).getSheet(0);
        assertEquals("主商品编号", sheet.getCell(0, 0).getContents());
        assertEquals("替换商品编号", sheet.getCell(1, 0).getContents());

        // Two rows with FR4 as main part register two pairs. A row whose replacement code is
        // unknown is reported instead.
        byte[] file = TestServer.xls(new String[][] { { "主商品编号", "替换商品编号", "备注" }, { "FR4", "FR1", "导入1" },
                { "FR4", "FR2", "导入2" } });
        String html = TestServer.upload("/forms/FrmPartReplace.importExcel", "file1", file, "importFile", "true").body();
        assertTrue(html.contains("材料清单导入完成"), html);
        assertEquals(2, rows("select * from t_part_replace where PartCode_='FR4'").size());

        file = TestServer.xls(new String[][] { { "主商品编号", "替换商品编号" }, { "FR4", "NOPART" } });
        html = TestServer.upload("/forms/FrmPartReplace.importExcel", "file1", file, "importFile", "true").body();
        assertTrue(html.contains("导入的替换商品有不存在的，请重新导入"), html);
        // An upload under a field name other than file1 is answered with the request to choose a
        // file first.
        html = TestServer.upload("/forms/FrmPartReplace.importExcel", "other", new byte[0], "importFile", "true").body();
        assertTrue(html.contains("请先选择需要导入的文件"), html);
    }

    /**
     * Posts exportTemplate=true as a form body and keeps the response as raw bytes, because the
     * workbook is binary and is read from those bytes.
     */
    private static HttpResponse<byte[]> template() throws Exception {
        return HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(TestServer.base() + "/forms/FrmPartReplace.importExcel"))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString("exportTemplate=true")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }
}
