/*
 * Drives the process pages through the test server's HTTP helpers and checks both the rendered
 * pages and the BOMProcess table. The append helper is the common entry point: a successful add
 * redirects to the modify page for the new process. The stop, start and delete calls in the third
 * test carry no process code, so they act on the process last opened by an earlier request. That
 * makes the order of requests inside each test significant.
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
import static site.obvoro.TestServer.visit;

import java.util.Map;

import org.junit.jupiter.api.Test;

class TFrmBOMProcessTest {

    /** Adds a process through the page; gives where it sends the browser, or the page's message. */
    private static String append(String code, String name, String procUP, String makeUP) throws Exception {
        var response = post("/forms/TFrmBOMProcess.append", "Code_", code, "Name_", name, "ProcUP_", procUP, "MakeUP_",
                makeUP, "Remark_", "r-" + name, "opera", "submit");
        if (response.statusCode() == 302)
            return response.headers().firstValue("Location").orElse("");
        String html = response.body();
        // The 13 skips the marker `id="message">` itself, so the slice starts at the message text
        // and ends at the first closing div after it.
        return html.substring(html.indexOf("id=\"message\">") + 13, html.indexOf("</div>", html.indexOf("id=\"message\">")));
    }

    private static Map<String, Object> process(String code) throws Exception {
        // Gives the first matching row; a code with no row makes get(0) throw rather than return
        // null.
        return rows("select * from BOMProcess where Code_=?", code).get(0);
    }

    @Test
    void appendSavesAProcessAndOpensIt() throws Exception {
        assertTrue(append("BP1", "冲压", "1.5", "0.5").endsWith("/forms/TFrmBOMProcess.modify"));
        String html = get("/forms/TFrmBOMProcess.modify");
        assertTrue(html.contains("新增制程【冲压】成功！") && html.contains("value=\"BP1\" readonly"), html);
        Map<String, Object> row = process("BP1");
        assertEquals(1.5, ((Number) row.get("ProcUP_")).doubleValue());
        assertEquals(false, row.get("Disable_"));
        assertEquals("91100101", row.get("AppUser_"));

        // A blank code leaves the server to assign one, which the test expects to be six digits.
        append("", "折弯", "2", "1");
        String code = (String) rows("select Code_ from BOMProcess where Name_='折弯'").get(0).get("Code_");
        assertTrue(code.matches("\\d{6}"), code);

        // Both rejected adds come back as messages, not redirects, and the second one leaves no
        // BP9 row behind.
        assertEquals("制程代码 BP1 已存在！", append("BP1", "冲压2", "1", "1"));
        assertEquals("制程名称不允许为空！", append("BP9", "", "1", "1"));
        assertEquals(0, rows("select * from BOMProcess where Code_='BP9'").size());
    }

    @Test
    void listShowsProcessesInUseAndFindsByText() throws Exception {
        append("BL1", "焊接", "3", "1");
        append("BL2", "喷涂", "4", "2");
        // Disables BL2 straight in the table, so the list's filtering is tested without going
        // through the stop page.
        execute("update BOMProcess set Disable_=1 where Code_='BL2'");
        String html = get("/forms/TFrmBOMProcess");
        assertTrue(html.contains("<td>BL1</td><td>焊接</td><td>3</td><td>1</td><td>使用中</td>"), html);
        assertFalse(html.contains("<td>BL2</td>"));

        // The search sets Disable_ true and the text filter, so the disabled BL2 shows with its
        // stopped status and BL1 does not.
        html = post("/forms/TFrmBOMProcess", "submit", "search", "SearchText_", "喷", "Disable_", "true").body();
        assertTrue(html.contains("<td>BL2</td>") && html.contains("已停用") && !html.contains("<td>BL1</td>"), html);
        assertTrue(getPhone("/forms/TFrmBOMProcess").contains("制程名称: 喷涂"));
    }

    @Test
    void modifyStopStartAndDeleteFollowTheStatus() throws Exception {
        append("BM1", "抛光", "1", "1");
        // No code is posted, so this edits BM1, the process the append just opened; a successful
        // save redirects.
        assertEquals(302, post("/forms/TFrmBOMProcess.modify", "It_", "7", "Name_", "抛光2", "ProcUP_", "2.5", "MakeUP_",
                "1", "Remark_", "m", "opera", "modify").statusCode());
        assertTrue(get("/forms/TFrmBOMProcess.modify").contains("修改成功！"));
        assertEquals("抛光2", process("BM1").get("Name_"));
        assertEquals(7, ((Number) process("BM1").get("It_")).intValue());
        assertTrue(post("/forms/TFrmBOMProcess.modify", "Name_", "", "opera", "modify").body().contains("制程名称不允许为空！"));

        get("/forms/TFrmBOMProcess.delete");
        // The delete is refused while BM1 is still in use, and its message appears on the next
        // modify page.
        assertTrue(get("/forms/TFrmBOMProcess.modify").contains("制程代码 BM1 不在停用状态，不允许删除！"));

        get("/forms/TFrmBOMProcess.stop");
        String html = get("/forms/TFrmBOMProcess.modify");
        // Once stopped, the page offers delete and no longer renders the edit form's submit.
        assertTrue(html.contains("制程停用成功！") && html.contains("删除制程") && !html.contains("submitForm"), html);
        assertEquals(true, process("BM1").get("Disable_"));

        // A BOM process line that refers to BM1 blocks the delete even when BM1 is stopped; the
        // line is removed right after so the final delete can go through.
        execute("insert into BOML2 (CorpNo_,TBNo_,It_,ProcCode_) values ('911001','BMX',1,'BM1')");
        get("/forms/TFrmBOMProcess.delete");
        assertTrue(get("/forms/TFrmBOMProcess.modify").contains("制程 BM1 正在使用中，无法删除！"));
        execute("delete from BOML2 where TBNo_='BMX'");

        get("/forms/TFrmBOMProcess.start");
        assertTrue(get("/forms/TFrmBOMProcess.modify").contains("制程启用成功！"));
        assertEquals(false, process("BM1").get("Disable_"));
        get("/forms/TFrmBOMProcess.stop");

        assertEquals(302, visit("/forms/TFrmBOMProcess.delete").statusCode());
        assertTrue(get("/forms/TFrmBOMProcess").contains("制程代码【BM1】删除成功！"));
        assertEquals(0, rows("select * from BOMProcess where Code_='BM1'").size());
        // After the delete the page holds no current process, so opening modify reports an empty
        // code.
        assertTrue(get("/forms/TFrmBOMProcess.modify").contains("制程代码为空，无法修改！"));
    }
}
