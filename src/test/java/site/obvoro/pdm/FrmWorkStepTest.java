/*
 * Tests the work step (工序) pages: appending steps to a process, the process picker, the list and
 * the step picker, and modifying, stopping and starting a step. A process chosen by a get to the
 * append or modify page stays in the session, and the following post saves against it. Step codes
 * are built from the year and numbered in order, and a stopped step is hidden from the step picker
 * until it is started again.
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

import java.time.Year;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FrmWorkStepTest {

    @BeforeAll
    static void processes() throws Exception {
        // Two processes, WP1 (裁剪) and WP2 (缝制), that the steps are added under.
        execute("insert into BOMProcess (CorpNo_,It_,Code_,Name_) values ('911001',1,'WP1','裁剪'),('911001',2,'WP2','缝制')");
    }

    /** Adds a step to the process through the page; gives the page's message. */
    private static String append(String procCode, String name, String wage) throws Exception {
        get("/forms/FrmWorkStep.append?procCode=" + procCode);
        // The get first selects the process, and this post then saves the step under it.
        String html = post("/forms/FrmWorkStep.append", "StepName_", name, "StepWage_", wage, "Remark_", "r-" + name,
                "opera", "save").body();
        // Cuts out the text of the element with id="message". The offset 13 is the length of
        // id="message">, and the text ends at the next </div>.
        return html.substring(html.indexOf("id=\"message\">") + 13, html.indexOf("</div>", html.indexOf("id=\"message\">")));
    }

    private static String code(String name) throws Exception {
        // Looks a step up by its name, and takes the first row if there are several.
        return (String) rows("select StepCode_ from WorkStep where StepName_=?", name).get(0).get("StepCode_");
    }

    @Test
    void appendNumbersStepsByYearAndChecksInput() throws Exception {
        assertTrue(get("/forms/FrmWorkStep.append?procCode=WP1").contains("<span id=\"ProcName_\">裁剪"));
        assertEquals("添加成功", append("WP1", "剪布", "3.5"));
        assertEquals("添加成功", append("WP1", "锁边", "2"));
        String year = String.valueOf(Year.now().getValue()).substring(2);
        String first = code("剪布");
        // The code is T, the last two digits of the year, then four digits, for example T250001.
        assertTrue(first.matches("T" + year + "\\d{4}"), first);
        // The second step gets the next number after the first.
        assertEquals(Integer.parseInt(first.substring(3)) + 1, Integer.parseInt(code("锁边").substring(3)));
        Map<String, Object> row = rows("select * from WorkStep where StepName_=?", "剪布").get(0);
        assertEquals("WP1", row.get("ProcCode_"));
        assertEquals(3.5, ((Number) row.get("StepWage_")).doubleValue());
        // The step records the session user as AppUser_.
        assertEquals("91100101", row.get("AppUser_"));

        // An empty name and a negative wage are each refused with their own message.
        assertEquals("工序名称不允许为空", append("WP1", "", "1"));
        assertEquals("工序单价不允许小于零", append("WP1", "负价", "-1"));
        execute("delete from WorkStep where StepName_ in ('剪布','锁边')");
    }

    @Test
    void appendStep1SendsThePickerBackToAppend() throws Exception {
        // appendStep1 does not render a page. It redirects to the process picker, and visit does
        // not follow the redirect, so the Location header can be read.
        String response = visit("/forms/FrmWorkStep.appendStep1").headers().firstValue("Location").orElse("");
        assertTrue(response.endsWith("/forms/SelectProcess"), response);
        String html = get("/forms/SelectProcess");
        // Each process in the picker links back to append with its code.
        assertTrue(html.contains("<h1>选择制程</h1>") && html.contains("href=\"FrmWorkStep.append?procCode=WP2\""), html);
        assertTrue(html.contains("<td>缝制</td>"), html);
        html = post("/forms/SelectProcess", "submit", "search", "SearchText_", "裁").body();
        assertTrue(html.contains("<td>裁剪</td>") && !html.contains("<td>缝制</td>"), html);
    }

    @Test
    void listFiltersByProcessTextAndStatus() throws Exception {
        append("WP1", "熨烫", "1");
        append("WP2", "钉扣", "1.25");
        // Filtering on WP2 with Disable_=false shows only 钉扣, in the order process, step, wage,
        // status. The process dropdown still offers WP1.
        String html = post("/forms/FrmWorkStep", "submit", "search", "SearchText_", "", "ProcCode_", "WP2",
                "Disable_", "false").body();
        assertTrue(html.contains("<td>缝制</td><td>钉扣</td><td>1.25</td><td>使用中</td>"), html);
        assertFalse(html.contains("熨烫"));
        assertTrue(html.contains("<option value=\"WP1\">裁剪</option>"));

        // Searching for 熨 with empty process and status keeps only 熨烫.
        html = post("/forms/FrmWorkStep", "submit", "search", "SearchText_", "熨", "ProcCode_", "", "Disable_", "").body();
        assertTrue(html.contains("<td>熨烫</td>") && !html.contains("钉扣"), html);
        assertTrue(getPhone("/forms/FrmWorkStep").contains("工序: 熨烫"));

        html = get("/forms/SelectWorkStep");
        // Each row of the step picker carries its step code in its link.
        assertTrue(html.contains("<td>熨烫</td>") && html.contains("stepCode=" + code("钉扣")), html);
    }

    @Test
    void modifySavesAndStopStartMoveTheStep() throws Exception {
        append("WP2", "包装", "5");
        String code = code("包装");
        // The modify page shows the process name read-only and offers to stop the step.
        String html = get("/forms/FrmWorkStep.modify?code=" + code);
        assertTrue(html.contains("value=\"缝制\" readonly") && html.contains("停用工序"), html);

        // The post has no code, so it saves the step loaded by the previous get and then
        // redirects.
        assertEquals(302, post("/forms/FrmWorkStep.modify", "StepName_", "包装2", "StepWage_", "6", "Remark_", "x",
                "opera", "save").statusCode());
        assertTrue(get("/forms/FrmWorkStep.modify").contains("修改成功"));
        Map<String, Object> row = rows("select * from WorkStep where StepCode_=?", code).get(0);
        assertEquals("包装2", row.get("StepName_"));
        assertEquals(6.0, ((Number) row.get("StepWage_")).doubleValue());
        // An empty name is refused on the page itself, without a redirect.
        assertTrue(post("/forms/FrmWorkStep.modify", "StepName_", "", "StepWage_", "6", "opera", "save").body()
                .contains("工序名称不能为空"));

        assertEquals(302, visit("/forms/FrmWorkStep.stop?code=" + code).statusCode());
        assertTrue(get("/forms/FrmWorkStep").contains("停用成功"));
        assertEquals(true, rows("select Disable_ from WorkStep where StepCode_=?", code).get(0).get("Disable_"));
        html = get("/forms/FrmWorkStep.modify?code=" + code);
        // A stopped step offers 启用 and has no save button.
        assertTrue(html.contains("启用工序") && !html.contains("submitForm"), html);
        // Stopped steps are left out of the step picker.
        assertFalse(get("/forms/SelectWorkStep").contains("包装2"));

        visit("/forms/FrmWorkStep.start?code=" + code);
        assertTrue(get("/forms/FrmWorkStep").contains("启用成功"));
        assertEquals(false, rows("select Disable_ from WorkStep where StepCode_=?", code).get(0).get("Disable_"));

        visit("/forms/FrmWorkStep.stop?code=NONE");
        // The error for an unknown code is shown on the modify page.
        assertTrue(get("/forms/FrmWorkStep.modify").contains("工序代码不存在"));
    }
}
