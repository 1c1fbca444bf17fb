/*
 * Drives the part-assembly form over HTTP against the test server and checks each result twice: in
 * the page's message div and in the part_assembly_h (heads) and part_assembly_b (lines) tables.
 * Heads are created with appendHead and lines with appendBody. The appendBody post itself carries
 * no assembly code, yet it redirects to that code's modify page, so the server takes the code from
 * the modify visit made just before. The parts seeded once before all tests are shared by every
 * test, which is why each test works on its own assembly code.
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
import static site.obvoro.TestServer.upload;
import static site.obvoro.TestServer.visit;
import static site.obvoro.TestServer.xls;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FrmPartAssemblyTest {

    /**
     * Runs once for the class. The four parts it inserts are the only ones that appendBody,
     * copyAssembly and the import can resolve; any other code, such as NOPART, takes the not-found
     * path.
     */
    @BeforeAll
    static void parts() throws Exception {
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,BomLevel_) values ('911001','PA1','螺栓','M6','个',0),"
                + "('911001','PA2','螺母','M6','个',1),('911001','PA3','垫片','','个',0),('911001','PAF','风扇','12V','台',2)");
    }

    /** Adds an assembly by the form; gives its code, read from the redirect. */
    static String appendHead(String code, String name) throws Exception {
        // With opera=append the form saves the head. On success it redirects; on a refusal it
        // renders the page again with the reason in the message div, as the duplicate checks below
        // rely on.
        var response = post("/forms/FrmPartAssembly.appendHead", "code_", code, "name_", name, "remark_", "r",
                "opera", "append");
        // The body is passed as the failure text, so a refused head shows the form's message
        // instead of a bare status mismatch.
        assertEquals(302, response.statusCode(), response.body());
        String location = response.headers().firstValue("Location").get();
        // The code is everything after "code=" in the redirect. This matters when code_ is empty
        // and the server picks the code itself.
        return location.substring(location.indexOf("code=") + 5);
    }

    static void appendBody(String code, String... parts) throws Exception {
        get("/forms/FrmPartAssembly.modify?code=" + code);
        // Builds one repeated checkBoxName field per part, the shape a checkbox list posts: parts
        // PA1, PA3 become checkBoxName=PA1 and checkBoxName=PA3.
        String[] pairs = new String[parts.length * 2];
        for (int i = 0; i < parts.length; i++) {
            pairs[i * 2] = "checkBoxName";
            pairs[i * 2 + 1] = parts[i];
        }
        assertTrue(visit("/forms/FrmPartAssembly.selectPart").headers().firstValue("Location").get()
                .endsWith("SelectProduct_byPage.selectPart"));
        // The redirect goes back to the modify page even when some codes are unknown, so this
        // assert alone does not prove that every part was added.
        assertTrue(post("/forms/FrmPartAssembly.appendBody", pairs).headers().firstValue("Location").get()
                .endsWith("FrmPartAssembly.modify?code=" + code));
    }

    private static String message(String html) {
        // The 13 added below is the length of id="message">, so the substring starts right after
        // the tag and ends at the next </div>. A page without the div yields an empty string.
        int start = html.indexOf("id=\"message\">");
        return start < 0 ? "" : html.substring(start + 13, html.indexOf("</div>", start));
    }

    @Test
    void appendHeadNumbersByDayAndRefusesDuplicates() throws Exception {
        String first = appendHead("", "组件甲");
        assertTrue(first.matches("\\d{9}"), first);
        String second = appendHead("", "组件乙");
        // Both codes are parsed from index 6 on, so the second must be the next counter value. For
        // example, a first code ending 007 requires the second to end 008.
        assertEquals(Integer.parseInt(first.substring(6)) + 1, Integer.parseInt(second.substring(6)));
        Map<String, Object> row = rows("select * from part_assembly_h where code_=?", first).get(0);
        // A head added through the form starts disabled; the import at the end of the class gives
        // enabled heads instead.
        assertEquals(false, row.get("enable_"));
        assertEquals("91100101", row.get("create_user_"));

        // AX is an unused code, so this refusal comes from the name alone; the next post reverses
        // the case, with a known code and a new name.
        String html = post("/forms/FrmPartAssembly.appendHead", "code_", "AX", "name_", "组件甲", "opera", "append").body();
        assertEquals("组件名称 组件甲 已存在", message(html));
        html = post("/forms/FrmPartAssembly.appendHead", "code_", first, "name_", "组件丙", "opera", "append").body();
        assertEquals("组件编码 " + first + " 已存在", message(html));
        html = post("/forms/FrmPartAssembly.appendHead", "code_", "AX", "name_", "", "opera", "append").body();
        assertEquals("组件名称 不允许为空", message(html));
    }

    @Test
    void appendHeadOfAPartTakesItsNameAndSpec() throws Exception {
        // Opening appendHead with a partCode adds a head whose code is that part's code. Its name
        // joins Desc_ and Spec_ with a comma, so PAF gives 风扇,12V. The greedy pattern strips
        // everything up to the last "code=".
        assertEquals("PAF", visit("/forms/FrmPartAssembly.appendHead?partCode=PAF").headers().firstValue("Location")
                .get().replaceAll(".*code=", ""));
        assertEquals("风扇,12V", rows("select name_ from part_assembly_h where code_='PAF'").get(0).get("name_"));
    }

    @Test
    void listSearchesByTextAndStatus() throws Exception {
        String code = appendHead("AL1", "列表组件");
        appendBody(code, "PA1", "PA3");
        // An empty enable_ matches heads of either status. AL1 is still disabled, so it shows as
        // stopped here and drops out when enable_ is true.
        String html = post("/forms/FrmPartAssembly", "submit", "search", "search_text_", "列表", "enable_", "").body();
        assertTrue(html.contains("<td>AL1</td><td>列表组件</td><td>已停用</td>"), html);
        // The phone layout renders the code as a labelled line rather than a table cell.
        assertTrue(getPhone("/forms/FrmPartAssembly").contains("组件编号: AL1"));
        html = post("/forms/FrmPartAssembly", "submit", "search", "search_text_", "列表", "enable_", "true").body();
        assertFalse(html.contains("<td>AL1</td>"));
    }

    @Test
    void linesAreAddedSavedAndDeleted() throws Exception {
        String code = appendHead("AB1", "明细组件");
        // NOPART is not in PartInfo, so only two lines are stored, while the next page still
        // reports success.
        appendBody(code, "PA1", "PA2", "NOPART");
        String html = get("/forms/FrmPartAssembly.modify?code=AB1");
        assertEquals("添加成功", message(html));
        // A new line's quantity input starts at 1.
        assertTrue(html.contains("name=\"ass_num_\" value=\"1\" data-rec=\"2\""), html);
        // Ordering by part code puts PA2 second. Its desc_ is copied from PartInfo when the line
        // is added.
        List<Map<String, Object>> lines = rows("select * from part_assembly_b where code_='AB1' order by part_code_");
        assertEquals(2, lines.size());
        assertEquals("螺母", lines.get(1).get("desc_"));

        // A part already on the assembly is refused; the picker shows why
        appendBodyFails("PA1");

        // The JSON carries both the head and its lines. Lines are matched by part_code_, and their
        // quantity, select flag and remark are overwritten; the head's name is saved in the same
        // call.
        String data = "{\"head\":{\"code_\":\"AB1\",\"name_\":\"明细组件2\",\"remark_\":\"改\"},"
                + "\"body\":[{\"part_code_\":\"PA2\",\"ass_num_\":\"2.5\",\"select_\":true,\"remark_\":\"备\"}]}";
        assertEquals("{\"result\":true,\"message\":\"保存成功！\",\"data\":\"reload\"}",
                post("/forms/FrmPartAssembly.saveData", "data", data).body());
        Map<String, Object> line = rows("select * from part_assembly_b where code_='AB1' and part_code_='PA2'").get(0);
        assertEquals(2.5, ((Number) line.get("ass_num_")).doubleValue());
        assertEquals(true, line.get("select_"));
        assertEquals("明细组件2", rows("select name_ from part_assembly_h where code_='AB1'").get(0).get("name_"));

        // A line naming a part that is unknown refuses the save, and the message names that code.
        assertTrue(post("/forms/FrmPartAssembly.saveData", "data", data.replace("PA2", "PA9")).body()
                .contains("找不到料号为 PA9 的记录"));
        assertTrue(post("/forms/FrmPartAssembly.saveData", "data", "{\"head\":{\"code_\":\"\"}}").body()
                .contains("组件编码不能为空"));

        // deleteBody is a plain GET whose outcome is shown on the next modify page. After PA1
        // goes, only PA2 remains.
        visit("/forms/FrmPartAssembly.deleteBody?code=AB1&partCode=PA1");
        assertEquals("删除成功", message(get("/forms/FrmPartAssembly.modify?code=AB1")));
        assertEquals(1, rows("select * from part_assembly_b where code_='AB1'").size());
        visit("/forms/FrmPartAssembly.deleteBody?code=AB1&partCode=");
        assertEquals("商品编号不允许为空", message(get("/forms/FrmPartAssembly.modify?code=AB1")));
    }

    private static void appendBodyFails(String part) throws Exception {
        // The post carries no assembly code, so it acts on the assembly last opened by modify (AB1
        // in its caller). On refusal it redirects to the picker rather than the modify page, and
        // the reason is shown there.
        assertTrue(post("/forms/FrmPartAssembly.appendBody", "checkBoxName", part).headers().firstValue("Location")
                .get().endsWith("SelectProduct_byPage.selectPart"));
        assertEquals("商品编号 " + part + " 已存在", message(get("/forms/SelectProduct_byPage.selectPart")));
    }

    @Test
    void anEnabledAssemblyIsLockedAndOnlyChanged() throws Exception {
        appendHead("AE1", "启用组件");
        appendBody("AE1", "PA1");
        // The head alone is posted with enable_ true and no body, so the line added above is kept.
        post("/forms/FrmPartAssembly.saveData", "data", "{\"head\":{\"code_\":\"AE1\",\"name_\":\"启用组件\",\"enable_\":true}}");
        String html = get("/forms/FrmPartAssembly.modify?code=AE1");
        // Once enabled, the modify page offers only the link to the change form. Its delete and
        // select links and its quantity inputs are gone, so lines can no longer be edited here.
        assertTrue(html.contains("FrmAssemblyChange.appendHead?code=AE1"), html);
        assertFalse(html.contains("FrmPartAssembly.deleteBody") || html.contains("FrmPartAssembly.selectPart"));
        assertFalse(html.contains("name=\"ass_num_\""));
    }

    @Test
    void copyMakesAnAssemblyOfThePart() throws Exception {
        appendHead("AC1", "复制组件");
        appendBody("AC1", "PA1", "PA3");
        // copyAssembly copies the lines of copyCode into a new assembly whose code is partCode.
        // Like appendHead with a part, it takes its name from that part's Desc_ and Spec_, and the
        // source keeps its own lines.
        var response = visit("/forms/FrmPartAssembly.copyAssembly?copyCode=AC1&partCode=PA2");
        assertTrue(response.headers().firstValue("Location").get().endsWith("code=PA2"));
        assertEquals("复制成功", message(get("/forms/FrmPartAssembly.modify?code=PA2")));
        assertEquals("螺母,M6", rows("select name_ from part_assembly_h where code_='PA2'").get(0).get("name_"));
        assertEquals(2, rows("select * from part_assembly_b where code_='PA2'").size());
        assertEquals(2, rows("select * from part_assembly_b where code_='AC1'").size());

        // A second copy onto PA2 is refused. The reason then appears on the source's modify page,
        // not on PA2's.
        visit("/forms/FrmPartAssembly.copyAssembly?copyCode=AC1&partCode=PA2");
        assertEquals("已存在重复的料品组件：PA2", message(get("/forms/FrmPartAssembly.modify?code=AC1")));
        visit("/forms/FrmPartAssembly.copyAssembly?copyCode=AC1&partCode=NOPART");
        assertTrue(message(get("/forms/FrmPartAssembly.modify?code=AC1")).contains("NOPART"));
    }

    @Test
    void importReusesTheAssemblyOfTheNameAndChecksEachLine() throws Exception {
        assertTrue(get("/forms/FrmPartAssembly.importExcel").contains("组件品名*"));
        // Every row has the same name and spec, so they all share one head named 导入组件,大. The
        // second PA1 row repeats a part already on that head, and NOPART is unknown, so two rows
        // succeed and two fail.
        byte[] file = xls(new String[][] { { "组件编码", "组件品名*", "组件规格", "材料料号*", "用量*", "备注" },
                { "", "导入组件", "大", "PA1", "2", "a" }, { "", "导入组件", "大", "PA2", "3", "" },
                { "", "导入组件", "大", "PA1", "1", "" }, { "", "导入组件", "大", "NOPART", "1", "" } });
        String html = upload("/forms/FrmPartAssembly.importExcel", "file", file).body();
        assertTrue(html.contains("导入完成：成功 2 笔，失败 2 笔"), html);
        assertTrue(html.contains("商品编号 PA1 已存在") && html.contains("商品 NOPART 不存在"));
        List<Map<String, Object>> heads = rows("select * from part_assembly_h where name_='导入组件,大'");
        assertEquals(1, heads.size());
        // Heads made by the import are enabled, unlike heads added through the form.
        assertEquals(true, heads.get(0).get("enable_"));
        assertEquals(2, rows("select * from part_assembly_b where code_=?", heads.get(0).get("code_")).size());
    }
}
