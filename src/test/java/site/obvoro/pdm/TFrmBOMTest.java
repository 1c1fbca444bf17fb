/*
 * Integration tests for the BOM pages: each one sends requests through the test server helpers,
 * then checks the returned HTML or JSON and the rows in the BOMH, BOMB, BOML1, BOML2 and related
 * tables. Parts and two processes are seeded once for the class. The helpers newBom, materials and
 * process build a BOM in steps: newBom opens the new BOM, and the later steps send no BOM number.
 * They rely on the server keeping the BOM last opened between requests, so helper calls must run
 * in that order. Some tests also write rows directly with SQL to set up supplier, assembly or
 * status cases that the pages would take longer to reach.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

class TFrmBOMTest {

    @BeforeAll
    static void parts() throws Exception {
        // Runs once for the whole class, so every test shares these four parts. FC1 and FC2 get
        // prices 2/1 and 3/1, which match the checkbox values such as FC1=2.0=1.0= used later.
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Class1_) values ('911001','FP-1','桌子','大','张','家具'),"
                + "('911001','FP-2','椅子','小','把','家具'),('911001','FM-1','木板','2cm','块','木料'),('911001','FM-2','铁钉','5cm','个','五金')");
        execute("insert into BOMProcess (CorpNo_,Code_,Name_,ProcUP_,MakeUP_) values ('911001','FC1','锯木',2,1),('911001','FC2','上漆',3,1)");
    }

    /** A new BOM opened in its page, with the product given; gives its number. */
    static String newBom(String product) throws Exception {
        // appendHead answers with a redirect whose Location ends in tbNo=<number>; the number is
        // cut from the 5 characters after that key to the end of the URL.
        String location = visit("/forms/TFrmBOM.appendHead").headers().firstValue("Location").orElse("");
        String tbNo = location.substring(location.indexOf("tbNo=") + 5);
        get("/forms/TFrmBOM.modify?tbNo=" + tbNo);
        get("/forms/TFrmBOM.selectProduct?selectTag=BOM&tbNo=" + tbNo);
        assertTrue(post("/forms/TFrmBOM.selectProduct", "opera", "append", "chkPartCode", product, "num_" + product, "1")
                .body().contains("添加成功"));
        return tbNo;
    }

    /** Adds the process FC1 to the BOM last opened. */
    static void process() throws Exception {
        get("/forms/TFrmBOM.selectProcCode");
        // The checkbox value carries the code, ProcUP_ and MakeUP_ joined by '=', in the same form
        // the selectProcCode page renders.
        post("/forms/TFrmBOM.bomHL2AppendBody", "chkProcCode", "FC1=2.0=1.0=");
    }

    /** Adds materials to the BOM last opened. */
    static void materials(String... codes) throws Exception {
        get("/forms/TFrmBOM.selectProduct?selectTag=BOMHL1");
        // Two leading fields, then four per code: the checkbox name and code, plus the quantity
        // field and its value. For codes FM-2, FM-1 the array has 10 entries, with quantities 2
        // and 3; the 3 is what the materials test reads back.
        String[] pairs = new String[2 + codes.length * 4];
        pairs[0] = "opera";
        pairs[1] = "append";
        for (int i = 0; i < codes.length; i++) {
            pairs[2 + i * 4] = "chkPartCode";
            pairs[3 + i * 4] = codes[i];
            pairs[4 + i * 4] = "num_" + codes[i];
            pairs[5 + i * 4] = String.valueOf(i + 2);
        }
        assertTrue(post("/forms/TFrmBOM.selectProduct", pairs).body().contains("添加成功"));
    }

    static List<Map<String, Object>> lines(String table, String tbNo) throws Exception {
        // Rows come back ordered by It_, so get(0) is always the lowest line number; the table
        // name is put straight into the SQL.
        return rows("select * from " + table + " where TBNo_=? order by It_", tbNo);
    }

    @Test
    void appendHeadModifyAndListABom() throws Exception {
        String tbNo = newBom("FP-1");
        assertEquals("FP-1", lines("BOMB", tbNo).get(0).get("PartCode_"));
        String html = get("/forms/TFrmBOM.modify?tbNo=" + tbNo);
        assertTrue(html.contains("value=\"" + tbNo + "\" readonly") && html.contains("桌子"), html);

        // Saves the head of the current BOM. Afterwards the head's PartCode_ holds the product
        // codes, each followed by ';'.
        html = post("/forms/TFrmBOM.modify", "opera", "save", "TBDate_", "2026-12-05", "ManageNo_", "M-1", "Remark_",
                "第一版").body();
        assertTrue(html.contains("保存成功！"), html);
        Map<String, Object> head = rows("select * from BOMH where TBNo_=?", tbNo).get(0);
        assertEquals("M-1", head.get("ManageNo_"));
        assertEquals("FP-1;", head.get("PartCode_"));

        // The date range brackets the saved date, and Status_ -2 is passed as the status filter.
        html = post("/forms/TFrmBOM", "submit", "search", "TBNo_", tbNo, "TBDate_From", "2026-12-01", "TBDate_To",
                "2026-12-31", "Status_", "-2").body();
        assertTrue(html.contains(tbNo) && html.contains("桌子</a> 大") && html.contains("<td>M-1</td>"), html);

        html = getPhone("/forms/TFrmBOM");
        assertTrue(html.contains(tbNo + "</a> 草稿") && html.contains("适用产品: 桌子,大"), html);

        get("/forms/TFrmBOM.deleteBody_BOM?it=1");
        assertEquals(0, lines("BOMB", tbNo).size());
    }

    @Test
    void materialsAreAddedEditedSortedAndDeleted() throws Exception {
        String tbNo = newBom("FP-2");
        materials("FM-2", "FM-1");
        List<Map<String, Object>> list = lines("BOML1", tbNo);
        assertEquals(2, list.size());
        assertEquals("FM-2", list.get(0).get("PartCode_"));
        assertEquals(3.0, ((Number) list.get(1).get("AssNum_")).doubleValue());
        String html = get("/forms/TFrmBOM.downloadBOMHL1");
        assertTrue(html.contains("修改材料使用清单") && html.contains("铁钉") && html.contains("木板"), html);
        // the lines edited in the grid go to updateData_BOMHL1 by the footer's 保存
        assertTrue(html.contains("href=\"javascript:updateData(&#39;TFrmBOM.updateData_BOMHL1&#39;)\">保存</a>"), html);

        html = get("/forms/TFrmBOM.modifyBOMHL1Body?it=1");
        assertTrue(html.contains("value=\"FM-2\""), html);
        html = post("/forms/TFrmBOM.modifyBOMHL1Body", "opera", "save", "ProcCode_", "FC1", "AssNum_", "4", "BaseNum_", "2",
                "LoseRate_", "0.1", "FixedLoss_", "0", "Remark_", "改").body();
        assertTrue(html.contains("保存成功!"), html);
        assertEquals(4.0, ((Number) lines("BOML1", tbNo).get(0).get("AssNum_")).doubleValue());
        assertEquals("FC1", lines("BOML1", tbNo).get(0).get("ProcCode_"));

        String json = post("/forms/TFrmBOM.updateData_BOMHL1", "data",
                "{\"body\":[{\"It_\":2,\"AssNum_\":7,\"BaseNum_\":1,\"LoseRate_\":0,\"FixedLoss_\":0}]}").body();
        assertTrue(json.contains("保存成功！"), json);
        assertEquals(7.0, ((Number) lines("BOML1", tbNo).get(1).get("AssNum_")).doubleValue());
        json = post("/forms/TFrmBOM.updateData_BOMHL1", "data", "{\"body\":[{\"It_\":2,\"AssNum_\":\"x\",\"BaseNum_\":1}]}").body();
        assertTrue(json.contains("\"result\":false"), json);

        get("/forms/TFrmBOM.setSortByClass");
        assertTrue(get("/forms/TFrmBOM.downloadBOMHL1").contains("按类别及品名规格排序成功！"));
        // After sorting by class, FM-1 moves ahead of FM-2 in It_ order.
        assertEquals("FM-1", lines("BOML1", tbNo).get(0).get("PartCode_"));

        // Gives FM-2 a Genre_, after which removeAssembly leaves one line, the FM-1 line with no
        // Genre_.
        execute("update BOML1 set Genre_='G1' where TBNo_=? and PartCode_='FM-2'", tbNo);
        get("/forms/TFrmBOM.removeAssembly");
        assertEquals(1, lines("BOML1", tbNo).size());

        // This delete redirects, and its message shows on the next material list page.
        assertEquals(302, visit("/forms/TFrmBOM.contentDeleteBody_BOMHL1?it=1").statusCode());
        assertTrue(get("/forms/TFrmBOM.downloadBOMHL1").contains("删除成功！"));
        assertEquals(0, lines("BOML1", tbNo).size());
    }

    @Test
    void processesAreAddedEditedAndDeleted() throws Exception {
        String tbNo = newBom("FP-1");
        assertTrue(get("/forms/TFrmBOM.downloadBOMHL2").contains("修改生产制程清单"));
        String html = get("/forms/TFrmBOM.selectProcCode");
        // Each process is offered with a value of code=ProcUP_=MakeUP_, taken from the seeded
        // process.
        assertTrue(html.contains("value=\"FC2=3.0=1.0=\"") && html.contains("锯木"), html);
        // Two checked processes make two BOML2 lines; FC2's ProcUP_ of 3.0 comes from its checkbox
        // value.
        assertEquals(302, post("/forms/TFrmBOM.bomHL2AppendBody", "chkProcCode", "FC1=2.0=1.0=", "chkProcCode", "FC2=3.0=1.0=")
                .statusCode());
        List<Map<String, Object>> list = lines("BOML2", tbNo);
        assertEquals(2, list.size());
        assertEquals(3.0, ((Number) list.get(1).get("ProcUP_")).doubleValue());
        // With nothing checked it still redirects, but the select page then asks for a choice
        // first.
        assertEquals(302, post("/forms/TFrmBOM.bomHL2AppendBody").statusCode());
        assertTrue(get("/forms/TFrmBOM.selectProcCode").contains("请先选择"));

        String json = post("/forms/TFrmBOM.updateData_BOMHL2", "data",
                "{\"body\":[{\"It_\":1,\"ProcUP_\":5,\"MakeUP_\":2}]}").body();
        assertTrue(json.contains("保存成功！"), json);
        assertEquals(5.0, ((Number) lines("BOML2", tbNo).get(0).get("ProcUP_")).doubleValue());

        html = get("/forms/TFrmBOM.modifyBOMHL2Body?it=2");
        assertTrue(html.contains("上漆"), html);

        assertEquals(302, visit("/forms/TFrmBOM.contentDeleteBody_BOMHL2?it=1").statusCode());
        assertTrue(get("/forms/TFrmBOM.downloadBOMHL2").contains("删除成功！"));
        assertEquals("FC2", lines("BOML2", tbNo).get(0).get("ProcCode_"));
    }

    @Test
    void aCostLineOfAnApprovedBomIsNotDeleted() throws Exception {
        String tbNo = newBom("FP-2");
        materials("FM-1");
        process();
        get("/forms/TFrmBOM.modifyBOMHL2Body?it=1");
        // Adds a process detail row for the process line just opened, then approves the BOM. Once
        // the BOM is approved, the delete below is refused with a JSON message and the row stays.
        visit("/forms/TFrmBOM.appendProcessDetail");
        post("/forms/TFrmBOM.batchStatus1", "checkBoxName", tbNo);
        get("/forms/TFrmBOM.modifyBOMHL2Body?it=1");
        String json = get("/forms/TFrmBOM.deleteBodyProcessDetail?it=1");
        assertTrue(json.contains("BOM表已经生效，禁止修改"), json);
        assertEquals(1, rows("select * from process_detail where tb_no_=?", tbNo).size());
    }

    @Test
    void batchStatusAndPrintFollowTheChosenBoms() throws Exception {
        String tbNo = newBom("FP-1");
        materials("FM-1");
        process();
        String empty = newBom("FP-2");

        // An empty selection still redirects, and the list page shows a message asking for a
        // choice.
        assertEquals(302, post("/forms/TFrmBOM.batchStatus1").statusCode());
        assertTrue(get("/forms/TFrmBOM").contains("您未选中需生效的BOM，请选中后再生效！"));
        // The two BOMs are handled one by one: the BOM without materials fails with its own
        // reason, while tbNo reaches status 1.
        post("/forms/TFrmBOM.batchStatus1", "checkBoxName", tbNo, "checkBoxName", empty);
        assertTrue(get("/forms/TFrmBOM").contains(empty + "生效失败，原因：单号 " + empty + " 的使用材料为空，不允许生效！"));
        assertEquals(1, ((Number) rows("select Status_ from BOMH where TBNo_=?", tbNo).get(0).get("Status_")).intValue());

        // batchStatus0 brings tbNo back to status 0, and batchStatus3 sets the empty BOM to -1.
        post("/forms/TFrmBOM.batchStatus0", "checkBoxName", tbNo);
        assertTrue(get("/forms/TFrmBOM").contains("批次撤销完成！"));
        assertEquals(0, ((Number) rows("select Status_ from BOMH where TBNo_=?", tbNo).get(0).get("Status_")).intValue());
        post("/forms/TFrmBOM.batchStatus3", "checkBoxName", empty);
        assertTrue(get("/forms/TFrmBOM").contains("批次作废完成！"));
        assertEquals(-1, ((Number) rows("select Status_ from BOMH where TBNo_=?", empty).get(0).get("Status_")).intValue());

        // Checked BOMs with the class1 option redirect to the print page; with none checked, the
        // list shows a message instead.
        var response = post("/forms/TFrmBOM.sendPrint", "checkBoxName", tbNo, "checkBoxName", empty, "opera", "class1");
        assertTrue(response.headers().firstValue("Location").orElse("").endsWith("/forms/FrmSendPrint"));
        post("/forms/TFrmBOM.sendPrint");
        assertTrue(get("/forms/TFrmBOM").contains("请先勾选需要打印的明细"));
    }

    @Test
    void anApprovedBomTakesItsProductOutOfTheNoBomSearch() throws Exception {
        // Both parts are seeded with PartSource_ 1 and a stock row. After FP-9's BOM is approved,
        // the search by text lists only FM-9.
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,PartSource_) values ('911001','FP-9','衣柜','大','个',1),"
                + "('911001','FM-9','柜门','中','块',1)");
        execute("insert into PartStock (CorpNo_,Code_,OrdNum_) values ('911001','FP-9',1),('911001','FM-9',1)");
        String tbNo = newBom("FP-9");
        materials("FM-9");
        process();
        post("/forms/TFrmBOM.batchStatus1", "checkBoxName", tbNo);
        String html = get("/forms/TFrmBOM.searchNoBOM?submit=search&SearchText_=柜&MaxRecord_=100");
        assertTrue(html.contains("FM-9") && !html.contains("FP-9"), html);
    }

    @Test
    void copyABomFromItsPage() throws Exception {
        String tbNo = newBom("FP-1");
        materials("FM-1", "FM-2");
        // copyBOM redirects to the modify page of the new BOM, whose number is cut from the
        // Location as in newBom. The copy takes the product from partCode and keeps both material
        // lines.
        var response = visit("/forms/TFrmBOM.copyBOM?copyTBNo=" + tbNo + "&partCode=FP-2");
        String location = response.headers().firstValue("Location").orElse("");
        String copy = location.substring(location.indexOf("tbNo=") + 5);
        assertTrue(get("/forms/TFrmBOM.modify?tbNo=" + copy).contains("新BOM表 " + copy + " 复制完成！"));
        assertEquals("FP-2", lines("BOMB", copy).get(0).get("PartCode_"));
        assertEquals(2, lines("BOML1", copy).size());

        // When the source BOM number is unknown, the message on the modify page names it.
        visit("/forms/TFrmBOM.copyBOM?copyTBNo=OMX&partCode=FP-2");
        assertTrue(get("/forms/TFrmBOM.modify").contains("OMX"));
    }

    @Test
    void syncTheBomsOfAnUpstreamSupplier() throws Exception {
        // FS1 ties the supplier record to corp 933001, and part_cus maps that corp's codes to
        // local ones (UP-1 to FP-3, UM-1 to FM-1). Of the two upstream BOMs, only OMS1 is offered
        // for sync.
        execute("insert into supinfo (CorpNo_,Code_,Name_,ShortName_,VineCorp_,Contact_) values ('911001','FS1','上游木业','木业','933001','王')");
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values ('933001','UP-1','书柜','高','个'),('933001','UM-1','板材','1m','块'),"
                + "('911001','FP-3','书柜','高','个')");
        execute("insert into part_cus (CorpNo_,CusCorpNo_,PartCode_,CusPart_) values ('933001','911001','UP-1','FP-3'),('933001','911001','UM-1','FM-1')");
        execute("insert into BOMH (CorpNo_,TBNo_,TBDate_,Status_,Final_) values ('933001','OMS1','2026-12-10',1,1),('933001','OMS2','2026-12-10',0,0)");
        execute("insert into BOMB (CorpNo_,TBNo_,It_,PartCode_) values ('933001','OMS1',1,'UP-1'),('933001','OMS2',1,'UP-1')");
        execute("insert into BOML1 (CorpNo_,TBNo_,It_,PartCode_,AssNum_,BaseNum_) values ('933001','OMS1',1,'UM-1',3,1)");

        String html = get("/forms/TFrmBOM.selectSup");
        assertTrue(html.contains("上游木业") && html.contains("supCorpNo=933001"), html);
        html = get("/forms/TFrmBOM.syncSupBOM?supCode=FS1&supCorpNo=933001");
        assertTrue(html.contains("value=\"OMS1\"") && html.contains("书柜,高") && !html.contains("OMS2"), html);

        // A sync with nothing checked leaves a message on the supplier BOM page.
        post("/forms/TFrmBOM.syncBOM");
        assertTrue(get("/forms/TFrmBOM.syncSupBOM").contains("请先选择需要同步的单号！"));
        assertEquals(302, post("/forms/TFrmBOM.syncBOM", "checkBoxName", "OMS1").statusCode());
        List<Map<String, Object>> copies = List.of();
        // The copy may not exist yet when the response returns, so the table is polled up to 50
        // times at 100 ms, about 5 s. The poll looks for the remark naming the source BOM.
        for (int i = 0; i < 50 && copies.isEmpty(); i++) {
            Thread.sleep(100);
            copies = rows("select TBNo_ from BOMH where CorpNo_='911001' and Remark_='同步自上游 933001 的 OMS1'");
        }
        String copy = (String) copies.get(0).get("TBNo_");
        // The copied product and material use the local codes from part_cus, not the upstream
        // ones.
        assertEquals("FP-3", lines("BOMB", copy).get(0).get("PartCode_"));
        assertEquals("FM-1", lines("BOML1", copy).get(0).get("PartCode_"));
        // Once OMS1 has been synced, it is no longer offered.
        assertTrue(!get("/forms/TFrmBOM.syncSupBOM").contains("value=\"OMS1\""));
    }

    @Test
    void importMaterialsFromExcel() throws Exception {
        String tbNo = newBom("FP-1");
        String[] titles = { "商品编号", "品名", "规格", "制程", "用量", "底数", "损耗率", "固定损耗", "组件", "备注" };
        // The first row has no code and is matched by name and spec, which gives FM-1. The second
        // row is matched by code, and its process name resolves to FC2.
        byte[] file = xls(new String[][] { titles, { "", "木板", "2cm", "锯木", "3", "1", "0", "0", "", "按名" },
                { "FM-2", "", "", "上漆", "5", "2", "0.1", "0", "", "" } });
        String html = upload("/forms/TFrmBOM.importExcel", "file1", file, "importFile", "true", "tbNo", tbNo).body();
        assertTrue(html.contains("材料清单导入完成！"), html);
        List<Map<String, Object>> list = lines("BOML1", tbNo);
        assertEquals("FM-1", list.get(0).get("PartCode_"));
        assertEquals("FC2", list.get(1).get("ProcCode_"));
        // Importing again is refused because the BOM already has materials.
        html = upload("/forms/TFrmBOM.importExcel", "file1", file, "importFile", "true", "tbNo", tbNo).body();
        assertTrue(html.contains("BOM表 " + tbNo + " 当前材料清单不为空，不允许导入！"), html);
    }

    @Test
    void replaceAMaterialInSeveralBoms() throws Exception {
        String first = newBom("FP-1");
        materials("FM-1");
        String second = newBom("FP-2");
        materials("FM-1");
        // The search lists both BOMs that use FM-1; the same old and new code is rejected.
        String html = get("/forms/TFrmBOM.batchUpdateBOMPart?submit=search&oldPartCode=FM-1&newPartCode=FM-2");
        assertTrue(html.contains("value=\"" + first + "\"") && html.contains("value=\"" + second + "\""), html);
        assertTrue(get("/forms/TFrmBOM.batchUpdateBOMPart?submit=search&oldPartCode=FM-1&newPartCode=FM-1")
                .contains("被替换的料号与替换料号不能相同！"));

        visit("/forms/TFrmBOM.batchUpdateBOMPart?submit=search&oldPartCode=FM-1&newPartCode=FM-2");
        // Replaces the material in the checked BOMs. The result lines appear on the page opened
        // with submit=true, and the new line takes FM-2's unit.
        post("/forms/TFrmBOM.updateBOMPart", "checkBoxName", first, "checkBoxName", second);
        html = get("/forms/TFrmBOM.batchUpdateBOMPart?submit=true");
        assertTrue(html.contains("BOM表 " + second + " 使用材料 FM-1 已替换为 FM-2 ！<br/>"), html);
        assertEquals("FM-2", lines("BOML1", first).get(0).get("PartCode_"));
        assertEquals("个", lines("BOML1", second).get(0).get("Unit_"));
        post("/forms/TFrmBOM.updateBOMPart");
        assertTrue(get("/forms/TFrmBOM.batchUpdateBOMPart?submit=true").contains("请先选择需要批次替换材料的BOM表！"));

        html = get("/forms/TFrmBOM.batchUpdateBOMPartList?submit=search&SearchText_=FM-2&MaxRecord_=100");
        assertTrue(html.contains(first) && html.contains(second) && html.contains("铁钉"), html);
        // With Final_ set on first's product line, searching by FP-1 shows its material and a link
        // to that BOM.
        execute("update BOMB set Final_=1 where TBNo_=?", first);
        html = get("/forms/TFrmBOM.searchBooms?submit=search&PartCode_=FP-1");
        assertTrue(html.contains("<td>FM-2</td>") && html.contains("TFrmBOM.modify?tbNo=" + first + "\">"), html);
        String js = get("/forms/js/ord/od/TFrmTranOD_searchMaterials.js"); // the + link of a material with its own BOM
        assertTrue(js.contains("function showBillDetailed(it, url)") && js.contains("'&pid='"), js);
    }

    @Test
    void assembliesReplacementsAndAjaxDeletesChangeTheMaterials() throws Exception {
        execute("insert into part_assembly_h (corp_no_,code_,name_) values ('911001','FA1','桌腿组件')");
        // Assembly FA1 holds FM-1 ×4 and FM-2 ×8. Adding it to the BOM creates both lines with
        // Genre_ FA1 and those quantities.
        execute("insert into part_assembly_b (corp_no_,code_,part_code_,ass_num_) values ('911001','FA1','FM-1',4),('911001','FA1','FM-2',8)");
        String tbNo = newBom("FP-1");
        assertEquals(302, visit("/forms/TFrmBOM.assemblyAppendBody?code=FA1").statusCode());
        List<Map<String, Object>> list = lines("BOML1", tbNo);
        assertEquals(2, list.size());
        assertEquals("FA1", list.get(0).get("Genre_"));
        assertEquals(8.0, ((Number) list.get(1).get("AssNum_")).doubleValue());
        assertTrue(get("/forms/TFrmBOM.downloadBOMHL1").contains("桌腿组件"));

        get("/forms/TFrmBOM.selectProduct?selectTag=replace&replacePart=FM-2");
        String html = post("/forms/TFrmBOM.selectProduct", "opera", "append", "chkPartCode", "FM-1", "chkPartCode", "FP-2").body();
        assertTrue(html.contains("请您一次只选择一个商品进行替换！"), html);
        execute("delete from BOML1 where TBNo_=? and PartCode_='FM-1'", tbNo);
        html = post("/forms/TFrmBOM.selectProduct", "opera", "append", "chkPartCode", "FM-1").body();
        assertTrue(html.contains("商品 FM-2 已成功替换为商品 FM-1 ！"), html);
        assertEquals("FM-1", lines("BOML1", tbNo).get(0).get("PartCode_"));

        // The Ajax deletes return JSON messages instead of redirecting.
        String json = get("/forms/TFrmBOM.deleteBody_BOMHL1?it=1");
        assertTrue(json.contains("删除成功！"), json);
        assertEquals(0, lines("BOML1", tbNo).size());
        process();
        json = get("/forms/TFrmBOM.deleteBody_BOMHL2?it=1");
        assertTrue(json.contains("删除成功！"), json);
        assertEquals(0, lines("BOML2", tbNo).size());
    }

    @Test
    void gridColumnsAreChosenPerPage() throws Exception {
        newBom("FP-2");
        get("/forms/TFrmBOM");
        String html = get("/forms/TFrmBOM.setCustomGrid");
        assertTrue(html.contains("适用产品") && html.contains("管理编号"), html);
        get("/forms/TFrmBOM.downloadBOMHL1");
        html = get("/forms/TFrmBOM.setDownloadBOMHL1CustomGrid");
        assertTrue(html.contains("用量") && html.contains("底数"), html);
    }
}
