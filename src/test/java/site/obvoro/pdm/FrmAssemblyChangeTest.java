/*
 * Drives the assembly-change pages through HTTP against part assemblies built by
 * FrmPartAssemblyTest's helpers. A change is created from an assembly, filled with change lines by
 * operation type, saved, and then set effective, voided or undone. Taking effect writes the change
 * into part_assembly_b. Page actions report back through a message element that the next page
 * renders. That is why many checks fetch a page after a post, and why helpers open the modify page
 * before posting to it. The last test turns on a workflow setting and removes it in a finally
 * block, so other tests keep running without workflow.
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
import static site.obvoro.TestServer.service;
import static site.obvoro.TestServer.visit;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FrmAssemblyChangeTest {

    @BeforeAll
    static void parts() throws Exception {
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,BomLevel_) values ('911001','CP1','轴','10','个',0),"
                + "('911001','CP2','轴承','608','个',0),('911001','CP3','端盖','','个',0),('911001','CP4','电机','','台',2)");
    }

    /** An assembly of CP1 and CP2 (quantity 1 each) and a change of it; gives the change's number. */
    private static String change(String code) throws Exception {
        // The assembly holds CP1 and CP2, each with quantity 1.
        FrmPartAssemblyTest.appendHead(code, "变更" + code);
        FrmPartAssemblyTest.appendBody(code, "CP1", "CP2");
        assertTrue(get("/forms/FrmAssemblyChange.appendStep1").contains("FrmAssemblyChange.appendHead?code=" + code));
        // visit does not follow the redirect, so the new change number is read from the Location
        // header.
        String location = visit("/forms/FrmAssemblyChange.appendHead?code=" + code).headers().firstValue("Location").get();
        // The offset 5 is the length of "tbNo=", so everything after it is the number.
        String tbNo = location.substring(location.indexOf("tbNo=") + 5);
        // Change numbers carry the UP prefix, the same document type that the workflow test
        // configures.
        assertTrue(tbNo.startsWith("UP"), tbNo);
        return tbNo;
    }

    /**
     * Gives the text of the element with id message, or "" when there is none. The offset 13 is
     * the length of the marker id="message">.
     */
    private static String message(String html) {
        int start = html.indexOf("id=\"message\">");
        return start < 0 ? "" : html.substring(start + 13, html.indexOf("</div>", start));
    }

    /**
     * The tests send 1 to take effect, 3 to void and 0 to undo, as the returned messages show.
     */
    private static String status(String tbNo, String status) throws Exception {
        get("/forms/FrmAssemblyChange.modify?tbNo=" + tbNo);
        return message(post("/forms/FrmAssemblyChange.modify", "tbNo", tbNo, "status", status).body());
    }

    /**
     * saveData's post carries no change number, so opening the modify page first selects which
     * change is saved. The head always gets manage_no_ M1.
     */
    private static String save(String tbNo, String body) throws Exception {
        get("/forms/FrmAssemblyChange.modify?tbNo=" + tbNo);
        return post("/forms/FrmAssemblyChange.saveData", "data", "{\"head\":{\"manage_no_\":\"M1\"},\"body\":[" + body + "]}")
                .body();
    }

    private static List<Map<String, Object>> lines(String tbNo) throws Exception {
        // Lines are ordered by it_ so that tests can index them by sequence.
        return rows("select * from t_assembly_change_b where tb_no_=? order by it_", tbNo);
    }

    @Test
    void aChangeOfQuantityTakesEffectOnTheAssembly() throws Exception {
        String tbNo = change("CA1");
        // Operation type 1 offers the assembly's materials to pick from.
        assertTrue(get("/forms/FrmAssemblyChange.importMeterial?code=CA1&tbNo=" + tbNo + "&operaType=1")
                .contains("value=\"CP2\""));
        post("/forms/FrmAssemblyChange.appendMeterial", "tbNo", tbNo, "code", "CA1", "operaType", "1",
                "checkBoxName", "CP1");
        // The result of the append shows up as the message on the next modify page.
        assertEquals("添加成功！", message(get("/forms/FrmAssemblyChange.modify?tbNo=" + tbNo)));
        List<Map<String, Object>> lines = lines(tbNo);
        assertEquals(2, lines.size());
        // Picking one material gives a pair of lines: opera_type_ 0 for the current line and 1 for
        // its change.
        assertEquals(0, lines.get(0).get("opera_type_"));
        assertEquals(1, lines.get(1).get("opera_type_"));

        // it_ 2 is the type 1 line of the pair. It is given quantity 3 and a remark.
        assertTrue(save(tbNo, "{\"it_\":2,\"ass_num_\":\"3\",\"select_\":true,\"remark_\":\"加量\"}").contains("保存成功"));
        assertEquals("M1", rows("select manage_no_ from t_assembly_change_h where tb_no_=?", tbNo).get(0).get("manage_no_"));
        // A sequence missing from the change is refused by its number.
        assertTrue(save(tbNo, "{\"it_\":9,\"ass_num_\":\"3\"}").contains("找不到序号为 9 的记录"));

        assertEquals("单据生效成功！", status(tbNo, "1"));
        Map<String, Object> line = rows("select * from part_assembly_b where code_='CA1' and part_code_='CP1'").get(0);
        // After taking effect, CP1's assembly line carries the saved quantity 3 and the remark.
        assertEquals(3.0, ((Number) line.get("ass_num_")).doubleValue());
        assertEquals("加量", line.get("remark_"));
        assertEquals(true, rows("select final_ from t_assembly_change_h where tb_no_=?", tbNo).get(0).get("final_"));

        // Once effective, a change cannot take effect again, be voided or be undone, and saving is
        // refused.
        assertEquals("单据生效失败，原因：不可以重复生效单据！", status(tbNo, "1"));
        assertEquals("单据作废失败，原因：您不可以直接作废已生效的单据！", status(tbNo, "3"));
        assertEquals("单据撤销失败，原因：料品组件变更单不允许撤销，请重新变更", status(tbNo, "0"));
        assertTrue(save(tbNo, "{\"it_\":2,\"ass_num_\":\"4\"}").contains("变更单已生效！保存失败！"));
    }

    @Test
    void materialsAreAddedReplacedAndDeleted() throws Exception {
        String tbNo = change("CA2");
        assertTrue(get("/forms/FrmAssemblyChange.selectProduct?tbNo=" + tbNo + "&operaType=2").contains("value=\"CP3\""));
        // Operation type 2 adds a new material, CP3, to the assembly.
        post("/forms/FrmAssemblyChange.appendBody", "tbNo", tbNo, "operaType", "2", "checkBoxName", "CP3");
        // Replace CP2 by CP4: the material first, then the part that takes its place
        get("/forms/FrmAssemblyChange.importMeterial?code=CA2&tbNo=" + tbNo + "&operaType=4");
        post("/forms/FrmAssemblyChange.replaceStep1", "tbNo", tbNo, "operaType", "4", "code", "CA2", "checkBoxName", "CP2");
        post("/forms/FrmAssemblyChange.appendBody", "tbNo", tbNo, "operaType", "4", "checkBoxName", "CP4");
        // Operation type 3 takes CP1 out of the assembly.
        post("/forms/FrmAssemblyChange.appendMeterial", "tbNo", tbNo, "code", "CA2", "operaType", "3", "checkBoxName", "CP1");
        // Adding CP3, replacing CP2 with CP4 and deleting CP1 give five lines.
        assertEquals(5, lines(tbNo).size());

        // The added material has no quantity yet
        assertEquals("单据生效失败，原因：单序 1 用量为0", status(tbNo, "1"));
        save(tbNo, "{\"it_\":1,\"ass_num_\":\"2\"}");
        assertEquals("单据生效成功！", status(tbNo, "1"));
        List<Map<String, Object>> parts = rows("select * from part_assembly_b where code_='CA2' order by part_code_");
        // After the effect, CP1 is gone, CP2 has become CP4, and CP3 is present with quantity 2.
        assertEquals(2, parts.size());
        assertEquals("CP3", parts.get(0).get("part_code_"));
        assertEquals(2.0, ((Number) parts.get(0).get("ass_num_")).doubleValue());
        assertEquals("CP4", parts.get(1).get("part_code_"));
        // The replacement's name comes from PartInfo.
        assertEquals("电机", parts.get(1).get("desc_"));
    }

    @Test
    void eachMaterialGetsItsOwnLevelAndNames() throws Exception {
        FrmPartAssemblyTest.appendHead("CA6", "层级CA6");
        FrmPartAssemblyTest.appendBody("CA6", "CP1", "CP4");
        String json = service("SvrAssemblyChange.searchMeterial", "{\"head\":{\"code\":\"CA6\"},\"body\":[]}");
        // The JSON rows are split on "},{" so that each material's fields can be checked
        // separately.
        String[] lines = json.split("\\},\\{");
        assertEquals(2, lines.length, json);
        // BomLevel_ comes from each part's PartInfo row (CP1 0, CP4 2). The creator and updater
        // are shown by name.
        assertTrue(lines[0].contains("\"part_code_\":\"CP1\"") && lines[0].contains("\"BomLevel_\":0")
                && lines[0].contains("\"create_name_\":\"admin\""), json);
        assertTrue(lines[1].contains("\"part_code_\":\"CP4\"") && lines[1].contains("\"BomLevel_\":2")
                && lines[1].contains("\"update_name_\":\"admin\""), json);
    }

    @Test
    void linesAreCheckedWhenPickedAndDeletedInPairs() throws Exception {
        String tbNo = change("CA3");
        post("/forms/FrmAssemblyChange.appendMeterial", "tbNo", tbNo, "code", "CA3", "operaType", "1",
                "checkBoxName", "CP1", "checkBoxName", "CP2");
        // Two picked materials give two pairs, so four lines.
        assertEquals(4, lines(tbNo).size());
        post("/forms/FrmAssemblyChange.appendMeterial", "tbNo", tbNo, "code", "CA3", "operaType", "1", "checkBoxName", "CP1");
        // A material already in the change is refused. The message appears on the next page
        // fetched.
        assertEquals("材料编号 CP1 已添加到变更单中，不允许重复添加！",
                message(get("/forms/FrmAssemblyChange.importMeterial?tbNo=" + tbNo)));
        // A post with no picked material is refused.
        post("/forms/FrmAssemblyChange.appendMeterial", "tbNo", tbNo, "code", "CA3", "operaType", "1");
        assertEquals("请先勾选需要变更的材料", message(get("/forms/FrmAssemblyChange.importMeterial?tbNo=" + tbNo)));
        // A replacement takes exactly one material, so two are refused.
        post("/forms/FrmAssemblyChange.replaceStep1", "tbNo", tbNo, "operaType", "4", "checkBoxName", "CP1",
                "checkBoxName", "CP2");
        assertEquals("进行材料替换时，请选择一个材料进行替换", message(get("/forms/FrmAssemblyChange.importMeterial")));

        // Deleting a change line takes the line it changes with it, and the rest are numbered again
        get("/forms/FrmAssemblyChange.modify?tbNo=" + tbNo);
        // Deleting it 2 removes the pair 1 and 2. The CP2 pair that was 3 and 4 becomes 1 and 2.
        assertEquals("{\"result\":true,\"message\":\"删除成功！\",\"data\":null}",
                get("/forms/FrmAssemblyChange.deleteBody?it=2"));
        List<Map<String, Object>> lines = lines(tbNo);
        assertEquals(2, lines.size());
        assertEquals("CP2", lines.get(0).get("part_code_"));
        assertEquals(1, lines.get(0).get("it_"));
        // A sequence that does not exist is named in the error.
        assertTrue(get("/forms/FrmAssemblyChange.deleteBody?it=7").contains("单序 7 的数据不存在，请刷新后重试！"));
    }

    @Test
    void listShowsChangesByStatusAndVoidedOnesAreLeftOut() throws Exception {
        String tbNo = change("CA4");
        // Voiding works once. A second void is refused.
        assertEquals("单据作废成功！", status(tbNo, "3"));
        assertEquals("单据作废失败，原因：不可以重复作废单据！", status(tbNo, "3"));
        // Status filter -2 leaves voided changes out of the list, while filter 3 shows them.
        String html = post("/forms/FrmAssemblyChange", "submit", "search", "SearchText_", "CA4", "status_", "-2").body();
        assertFalse(html.contains(tbNo));
        html = post("/forms/FrmAssemblyChange", "submit", "search", "SearchText_", "CA4", "status_", "3").body();
        assertTrue(html.contains(tbNo + "</a> <span class=\"status3\">已作废</span>"), html);
        assertTrue(html.contains("变更CA4"));
        // The phone layout of the list also shows the change.
        assertTrue(getPhone("/forms/FrmAssemblyChange").contains(tbNo));

        // appendHead without an assembly code is refused, and the message is shown on the list
        // page.
        visit("/forms/FrmAssemblyChange.appendHead");
        assertEquals("组件编号 不允许为空", message(get("/forms/FrmAssemblyChange")));
    }

    @Test
    void aCompanyWorkflowWithoutFlowStopsTheEffectAndNoAuditWaits() throws Exception {
        String tbNo = change("CA5");
        post("/forms/FrmAssemblyChange.appendMeterial", "tbNo", tbNo, "code", "CA5", "operaType", "3", "checkBoxName", "CP2");
        // With workflow enabled for type UP and no flow set up, taking effect fails.
        execute("insert into TBOptions (CorpNo_,TB_,WorkFlowEnabled_) values ('911001','UP',1)");
        try {
            assertEquals("单据生效失败，原因：单据类型 UP 没有设置工作流", status(tbNo, "1"));
        } finally {
            execute("delete from TBOptions where TB_='UP'");
        }
        // The failed effect leaves the change at status 0.
        assertEquals(0, rows("select * from t_assembly_change_h where tb_no_=?", tbNo).get(0).get("status_"));

        post("/forms/FrmAssemblyChange.check", "isAgree", "1", "flowTBNo", tbNo, "flowIt", "1");
        // Without a pending approval step, the check reports that nothing awaits the user.
        assertEquals("单据 " + tbNo + " 没有等待您签核的记录", message(get("/forms/FrmAssemblyChange.modify?tbNo=" + tbNo)));
        post("/forms/FrmAssemblyChange.check", "isAgree", "0", "flowTBNo", tbNo, "flowIt", "1", "flowRemark", "");
        // A refusal needs a remark, so an empty one is rejected first.
        assertEquals("请输入拒签备注！", message(get("/forms/FrmAssemblyChange.modify?tbNo=" + tbNo)));
        assertEquals("暂无签核记录", message(get("/forms/FrmAssemblyChange.showFlowRecord?TBNo=" + tbNo)));
        // the record link of the page opens it in a dialog, by main.js
        assertTrue(get("/js/main.js").contains("function showIFrameDialog(title, url)"));
        // showFlowRecord without a document number is refused.
        assertEquals("调用错误，必须传入单据编号！", message(get("/forms/FrmAssemblyChange.showFlowRecord")));
    }
}
