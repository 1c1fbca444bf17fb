/*
 * Drives the part-code comparison pages end to end over HTTP against seeded rows. Local supplier
 * SP6 of company 911001 is tied to company 924106, which shares brand SPA6 back, and each side
 * gets two parts; only the first pair is linked at the start. The single test searches, exports an
 * Excel file, links the second pair, copies upstream images once a Mongo image record exists and
 * then deletes the link. Each step is checked by the message the next page shows. Later steps rely
 * on rows and page state left by earlier ones, so their order matters.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.visit;
import static site.obvoro.TestServer.waitFor;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.mis.queue.TaskHandle;

class TFrmPartCodeCompareTest {

    /**
     * Inserts a part under any company with a fixed spec and unit; its description is the code
     * prefixed with 品, so each part's name differs.
     */
    static void part(String corpNo, String code, String brand) throws Exception {
        execute("insert into PartInfo (CorpNo_,Code_,Brand_,Desc_,Spec_,Unit_) values (?,?,?,?,'M3','个')", corpNo, code,
                brand, "品" + code);
    }

    /**
     * Reads FileNum_ of a part of company 911001, the counter the image copy raises; get(0) fails
     * if the part is missing.
     */
    static int fileNum(String code) throws Exception {
        return ((Number) rows("select FileNum_ from PartInfo where CorpNo_='911001' and Code_=?", code).get(0)
                .get("FileNum_")).intValue();
    }

    /** The message the page shows. */
    static String message(String path) throws Exception {
        String html = get(path);
        int i = html.indexOf("id=\"message\">");
        // The marker is 13 characters long, so the text starts right after it and runs to the next
        // closing div; a page without the marker gives an empty string.
        return i < 0 ? "" : html.substring(i + 13, html.indexOf("</div>", i));
    }

    @Test
    void partsComparedLinkedUnlinkedExportedAndImagesCopied() throws Exception {
        execute("insert into supinfo (CorpNo_,Code_,ShortName_,Name_,VineCorp_) values ('911001','SP6','简SP6','上游SP6','924106')");
        execute("insert into cusinfo (CorpNo_,Code_,ShortName_,VineCorp_) values ('924106','C911','本公司','911001')");
        execute("insert into CusShareBrand (CorpNo_,CusCode_,Brand_) values ('924106','911001','SPA6')");
        part("924106", "SP6-1", "SPA6");
        part("924106", "SP6-2", "SPA6");
        part("911001", "LP6-1", "SPA6");
        part("911001", "LP6-2", "SPA6");
        execute("insert into PartStock (CorpNo_,Code_) values ('911001','LP6-1'),('911001','LP6-2')");
        execute("insert into part_sup (CorpNo_,SupCode_,SupCorpNo_,SupPart_,PartCode_) values "
                + "('911001','SP6','924106','SP6-1','LP6-1')");
        execute("insert into part_cus (CorpNo_,PartCode_,CusCorpNo_,CusPart_) values ('924106','SP6-1','911001','LP6-1')");

        assertTrue(get("/forms/TFrmPartCodeCompare").contains("TFrmPartCodeCompare.editComparison?supCode=SP6"));
        String html = get("/forms/TFrmPartCodeCompare.editComparison?supCode=SP6&submit=search&Brand_=SPA6");
        assertTrue(html.contains("setUpComparison?partCode=LP6-1&amp;brand=SPA6&amp;supCode=SP6"), html);

        // The greedy leading pattern makes the capture the last export link on the page; escaped
        // ampersands are undone so the link can be requested.
        String link = html.replaceAll("(?s).*href=\"(TFrmPartCodeCompare\\.exportComparison[^\"]*)\".*", "$1")
                .replace("&amp;", "&");
        // The export page names the written file under /files/; that relative path is resolved
        // against the files.dir setting, which defaults to data/files.
        String file = get("/forms/" + link).replaceAll("(?s).*/files/(export/[^\"]*\\.xls).*", "$1");
        Path path = Path.of(ServerConfig.getProperty("files.dir", "data/files")).resolve(file);
        assertTrue(waitFor(() -> Files.exists(path)));
        jxl.Sheet sheet = jxl.Workbook.getWorkbook(path.toFile()).getSheet(0);
        // jxl takes column then row, so this is the seventh header of the first sheet, the
        // upstream part code column.
        assertEquals("上游料号", sheet.getCell(6, 0).getContents());

        html = get("/forms/TFrmPartCodeCompare.setUpComparison?partCode=LP6-2&brand=SPA6");
        assertTrue(html.contains("没有找到与料号 LP6-2 对照的上游商品资料！")
                && html.contains("<td>LP6-1</td><td>设置对照</td>")
                && html.contains("TFrmPartCodeCompare.setUp?supPartCode=SP6-2"), html);
        // setUp carries only the upstream code; the local part LP6-2 comes from the preceding
        // setUpComparison request, as the message then names it.
        assertEquals(302, visit("/forms/TFrmPartCodeCompare.setUp?supPartCode=SP6-2").statusCode());
        assertEquals("商品料号[LP6-2]已与上游料号[SP6-2]成功建立对照关系！",
                message("/forms/TFrmPartCodeCompare.setUpComparison"));
        assertEquals("LP6-2", rows("select CusPart_ from part_cus where PartCode_='SP6-2'").get(0).get("CusPart_"));
        // Setting up the same pair again is refused with an already-linked message instead of a
        // second link.
        visit("/forms/TFrmPartCodeCompare.setUp?supPartCode=SP6-2");
        assertEquals("上游料号 SP6-2 已与商品料号 LP6-2 建立对照！", message("/forms/TFrmPartCodeCompare.setUpComparison"));

        visit("/forms/TFrmPartCodeCompare.copySupImage");
        // Copying needs the upstream part's images sorted by type in Mongo, which SP6-2 does not
        // have yet.
        assertEquals("上游料号 SP6-2 没有按图片类型进行分类，无法拷贝", message("/forms/TFrmPartCodeCompare.setUpComparison"));
        MongoQuery images = new MongoQuery(new TaskHandle());
        images.add("select * from partinfo where corpNo_='924106' and partCode_='SP6-2'");
        images.open();
        images.append().setValue("corpNo_", "924106").setValue("partCode_", "SP6-2");
        images.assignList("mainImages_").add("/files/m.png");
        images.post();
        visit("/forms/TFrmPartCodeCompare.copySupImage");
        assertEquals("上游图片拷贝成功，您可以前往 商品图片维护  进行管理", message("/forms/TFrmPartCodeCompare.setUpComparison"));
        // One main image copied raises the local part's FileNum_ from nothing to 1.
        assertEquals(1, fileNum("LP6-2"));

        visit("/forms/TFrmPartCodeCompare.delete?supPartCode=SP6-2");
        assertEquals("对照关系已删除！", message("/forms/TFrmPartCodeCompare.setUpComparison"));
        assertEquals(0, rows("select * from part_sup where SupPart_='SP6-2'").size());
    }
}
