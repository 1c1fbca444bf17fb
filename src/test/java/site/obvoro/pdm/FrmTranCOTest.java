/*
 * Drives the cost estimate (成本估价单) pages and services end to end over HTTP against a seeded
 * database. Each test opens a new estimate with newEstimate, which leaves it as the current
 * estimate of the test session. The following posts and gets, such as saveData, deleteBody, modify
 * and createCD, carry no document number and act on that current estimate. Results are read back
 * straight from p_cost_estimate_h and p_cost_estimate_b, and for quotes from PartSupplyB.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.post;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.service;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import site.obvoro.ExcelExports;

class FrmTranCOTest {

    @BeforeAll
    static void data() throws Exception {
        // SCO-S carries tax type 1 at rate 0.1, which the quote price check relies on. SCO-T and
        // SCO-M have no tax.
        execute("insert into supinfo (CorpNo_,Code_,ShortName_,TaxType_,TaxRate_) values ('911001','SCO-S','估价供应商',1,0.1),('911001','SCO-T','释放供应商',0,0),('911001','SCO-M','管理供应商',0,0)");
        // TCO-P is the estimated product. TCO-1 costs 2 per metre and TCO-2 costs 5 per piece, and
        // the amount assertions below are built on these prices.
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,CostUP_,InUP_,Used_) values "
                + "('911001','TCO-P','估价成品','X','台',0,0,0),('911001','TCO-1','估价铜线','1mm','米',2,2,0),"
                + "('911001','TCO-2','估价胶壳','','个',5,5,0)");
        // The two processes give picked lines a process code, and TCO-PR2 is the process the BOM
        // import test expects to carry over.
        execute("insert into BOMProcess (CorpNo_,It_,Code_,Name_) values ('911001',1,'TCO-PR1','估价装配'),('911001',2,'TCO-PR2','估价测试')");
    }

    /**
     * Appends a head for product TCO-P with the given supplier code and returns the new estimate
     * number, which makes it the current estimate for the calls that follow.
     */
    private static String newEstimate(String cusCode) throws Exception {
        return TFrmPartSupplyTest.open("FrmTranCO", post("/forms/FrmTranCO.appendHead", "submit", "x", "opera", "append",
                "part_code_", "TCO-P", "cus_code_", cusCode, "remark_", "估价"));
    }

    /**
     * Picks the given part codes as lines of the current estimate and returns the page text, which
     * contains 添加成功! on success.
     */
    private static String addParts(String... codes) throws Exception {
        return TFrmPartSupplyTest.pick("FrmTranCO", codes);
    }

    /**
     * Ordered by it_, so index 0 is always the first line number.
     */
    private static List<Map<String, Object>> lines(String tbNo) throws Exception {
        return rows("select * from p_cost_estimate_b where tb_no_=? order by it_", tbNo);
    }

    @Test
    void appendHeadMakesADraftThatTheListShows() throws Exception {
        String tbNo = newEstimate("");
        assertTrue(tbNo.startsWith("CO"), tbNo);
        String html = post("/forms/FrmTranCO", "submit", "search", "tb_no_", tbNo).body();
        assertTrue(html.contains(tbNo) && html.contains("估价成品"), html);
        // Posting without part_code_ is refused with the empty-part message.
        assertTrue(post("/forms/FrmTranCO.appendHead", "submit", "x", "opera", "append").body().contains("估价料品不允许为空！"));
    }

    @Test
    void theSaveButtonPostsTheFormAndTheEstimateKeepsItsManageNo() throws Exception {
        String html = get("/forms/FrmTranCO.appendHead");
        // The save button must submit form1 with the append action. The quotes show as &#39;
        // because the page escapes them.
        assertTrue(html.contains("id=\"form1\"") && html.contains("submitForm(&#39;form1&#39;,&#39;append&#39;)"), html);
        // submit is "search" here, but opera=append still saves the head, and manage_no_ must
        // reach the stored row.
        String tbNo = TFrmPartSupplyTest.open("FrmTranCO", post("/forms/FrmTranCO.appendHead", "submit", "search",
                "part_code_", "TCO-P", "cus_code_", "SCO-M", "manage_no_", "MN-CO", "remark_", "", "opera", "append"));
        assertEquals("MN-CO", rows("select manage_no_ from p_cost_estimate_h where tb_no_=?", tbNo).get(0).get("manage_no_"));
    }

    @Test
    void linesArePickedCostedSavedAndDeleted() throws Exception {
        String tbNo = newEstimate("");
        assertTrue(addParts("TCO-1", "TCO-2").contains("添加成功!"));
        List<Map<String, Object>> lines = lines(tbNo);
        assertEquals(2, lines.size());
        assertFalse(lines.get(0).get("proc_code_").toString().isEmpty(), "a process not yet used");
        // A picked line starts at quantity 1 and the part's cost price, so 1 × 2 = 2.
        assertEquals(2.0, ((Number) lines.get(0).get("amount_")).doubleValue(), 1e-9, "1 m at the cost price 2");
        String json = post("/forms/FrmTranCO.saveData", "data",
                "{\"head\":{\"num_\":3},\"body\":[{\"it_\":1,\"ass_num_\":2,\"base_num_\":1,\"lose_rate_\":0.5,\"fixed_loss_\":1,\"price_\":2}]}").body();
        assertTrue(json.contains("保存成功！"), json);
        Map<String, Object> head = rows("select * from p_cost_estimate_h where tb_no_=?", tbNo).get(0);
        assertEquals(8.0 + 5.0, ((Number) head.get("amount_")).doubleValue(), 1e-9, "(2/1*1.5+1)*2 + 5");
        // The total is the head amount times the head quantity: 13 × 3 = 39.
        assertEquals(39.0, ((Number) head.get("total_amount_")).doubleValue(), 1e-9, "times 3");
        // A body row whose it_ matches no line is rejected with that line number in the message.
        assertTrue(post("/forms/FrmTranCO.saveData", "data", "{\"body\":[{\"it_\":9}]}").body().contains("找不到序号为 9 的记录"));
        assertTrue(post("/forms/FrmTranCO.deleteBody", "it", "1").body().contains("删除成功！"));
        assertEquals(List.of("TCO-2"), lines(tbNo).stream().map(row -> row.get("part_code_")).toList());
        assertEquals(1, lines(tbNo).get(0).get("it_"));
    }

    @Test
    void statusMovesAndCreateCDQuotesTheLinesOnce() throws Exception {
        String tbNo = newEstimate("SCO-S");
        addParts("TCO-2");
        // Status 1 makes the draft effective.
        assertTrue(post("/forms/FrmTranCO.modify", "status", "1").body().contains("单据生效成功！"));
        assertEquals(1, rows("select * from p_cost_estimate_h where tb_no_=?", tbNo).get(0).get("status_"));
        // createCD answers with a redirect and writes the new quote number into each line's
        // obj_no_.
        assertEquals(302, get302("/forms/FrmTranCO.createCD"));
        String cdNo = (String) lines(tbNo).get(0).get("obj_no_");
        assertTrue(cdNo.startsWith("CD"), cdNo);
        Map<String, Object> quote = rows("select * from PartSupplyB where TBNo_=?", cdNo).get(0);
        // The TCO-2 price of 5 plus the 10% tax of supplier SCO-S gives 5.5.
        assertEquals(5.5, ((Number) quote.get("TaxUP_")).doubleValue(), 1e-9, "with the supplier's tax");
        assertTrue(get("/forms/FrmTranCO.modify").contains("已生成采购报价单<a href='TFrmPartSupply.modify?tbNo=" + cdNo + "'>"));
        // A second createCD finds no free line and reports that all lines are already quoted.
        get302("/forms/FrmTranCO.createCD");
        assertTrue(get("/forms/FrmTranCO.modify").contains("该成本估价单已全部生成采购报价单"));
        // Going back to draft is refused while a line is tied to a quote.
        assertTrue(post("/forms/FrmTranCO.modify", "status", "0").body().contains("不允许撤销"), "a line taken up by a quote");
        // An effective estimate cannot be voided directly.
        assertTrue(post("/forms/FrmTranCO.modify", "status", "-1").body().contains("您不可以直接作废已生效的单据！"));
    }

    @Test
    void exportsOfTheListAndTheLines() throws Exception {
        String tbNo = newEstimate("");
        addParts("TCO-1");
        HttpResponse<String> response = post("/forms/FrmTranCO.exportExcel", "checkboxes[]", tbNo);
        String line = ExcelExports.line(ExcelExports.exported(response.body()), 1);
        // The exported row starts with the head's product and number, then the line's part, and
        // shows quantity 1, base 1 and zero losses.
        assertTrue(line.startsWith("TCO-P|" + tbNo + "|估价成品|X|TCO-1|估价铜线|1mm|") && line.contains("|米|1|1|0|0|false|"), line);
        // Without any checked estimate, the export redirects instead of producing a file.
        assertEquals(302, post("/forms/FrmTranCO.exportExcel").statusCode());
        String html = get("/forms/FrmTranCO.modify");
        assertTrue(html.contains("FrmTranCO.setModifyProdayDetail") || html.contains(tbNo), html);
    }

    @Test
    void importBOMTakesTheFirstLevelMaterials() throws Exception {
        // A final BOM for TCO-P whose first level holds 4 m of TCO-1 per base 2 under process
        // TCO-PR2.
        execute("insert into BOMH (CorpNo_,TBNo_,CusCode_,Final_) values ('911001','OM-TCO','',1)");
        execute("insert into BOMB (CorpNo_,TBNo_,It_,PartCode_,Final_) values ('911001','OM-TCO',1,'TCO-P',1)");
        execute("insert into BOML1 (CorpNo_,TBNo_,It_,ProcCode_,PartCode_,Unit_,AssNum_,BaseNum_,LoseRate_) values "
                + "('911001','OM-TCO',1,'TCO-PR2','TCO-1','米',4,2,0)");
        String tbNo = newEstimate("");
        assertEquals(302, get302("/forms/FrmTranCO.importBOM"));
        assertTrue(get("/forms/FrmTranCO.modify").contains("导入成功"));
        Map<String, Object> line = lines(tbNo).get(0);
        assertEquals("TCO-PR2", line.get("proc_code_"));
        // 4 / 2 = 2 m at the purchase price 2 gives 4.
        assertEquals(4.0, ((Number) line.get("amount_")).doubleValue(), 1e-9, "4/2 at the purchase price 2");
        // Opens a new estimate for TCO-2, which has no BOM, so the next import reports that.
        TFrmPartSupplyTest.open("FrmTranCO", post("/forms/FrmTranCO.appendHead", "submit", "x", "opera", "append",
                "part_code_", "TCO-2"));
        get302("/forms/FrmTranCO.importBOM");
        assertTrue(get("/forms/FrmTranCO.modify").contains("该料品没有BOM表"));
    }

    @Test
    void deletingTheQuoteLineFreesTheEstimateLine() throws Exception {
        String tbNo = newEstimate("SCO-T");
        addParts("TCO-1");
        post("/forms/FrmTranCO.modify", "status", "1");
        get302("/forms/FrmTranCO.createCD");
        String cdNo = (String) lines(tbNo).get(0).get("obj_no_");
        get("/forms/TFrmPartSupply.modify?tbNo=" + cdNo);
        assertTrue(get("/forms/TFrmPartSupply.deleteBody?it=1").contains("删除成功！"));
        // Deleting the quote line clears obj_no_, so the estimate line can be quoted again.
        assertEquals(null, lines(tbNo).get(0).get("obj_no_"));
    }

    @Test
    void pagesAroundTheEstimate() throws Exception {
        String tbNo = newEstimate("");
        addParts("TCO-2");
        String html = get("/forms/FrmTranCO.modify");
        // Takes the detail export link from the modify page up to its closing quote and turns
        // &amp; back into & so it can be requested.
        String url = html.substring(html.indexOf("FrmTranCO.exportExcelDetail?")).split("\"")[0].replace("&amp;", "&");
        String line = ExcelExports.line(ExcelExports.exported(get("/forms/" + url)), 1);
        assertTrue(line.startsWith("1|TCO-2|估价胶壳||") && line.endsWith("|个|1|1|0|0|5|5|"), line);
        post("/forms/FrmTranCO", "submit", "search");
        assertTrue(get("/forms/FrmTranCO.setExecuteCustomGrid").contains("value=\"成本金额\""));
        assertTrue(get("/forms/FrmTranCO.setModifyProdayDetail").contains("name=\"field\""));
        assertTrue(get("/forms/FrmTranCO.showFlowRecord").contains("调用错误，必须传入单据编号！"));
        // Status 2 is set directly so the modify page shows the sign-off record link.
        execute("update p_cost_estimate_h set status_=2 where tb_no_=?", tbNo); // out for sign-off
        assertTrue(get("/forms/FrmTranCO.modify").contains("javascript:showFlowRecord(&#39;" + tbNo + "&#39;)"));
        String script = get("/forms/js/base/product/bom/FrmTranCO.js"); // the record link's script
        // The record URL is cut from the page script up to its closing quote, and the estimate
        // number is appended to it.
        String record = script.substring(script.indexOf("FrmTranCO.showFlowRecord?")).split("'")[0];
        assertTrue(get("/forms/" + record + tbNo).contains("暂无签核记录"));
        execute("update p_cost_estimate_h set status_=0 where tb_no_=?", tbNo);
        // Rejecting (isAgree 0) without a remark redirects back with the message that a reject
        // remark is required.
        assertEquals(302, post("/forms/FrmTranCO.check", "isAgree", "0", "flowTBNo", tbNo).statusCode());
        assertTrue(get("/forms/FrmTranCO.modify").contains("请输入拒签备注！"));
        // Without flowTBNo the check redirects, and the missing-number message then shows on the
        // list page.
        assertEquals(302, post("/forms/FrmTranCO.check", "isAgree", "1").statusCode());
        assertTrue(post("/forms/FrmTranCO", "submit", "search").body().contains("单据编号为空，无法执行此操作"));
        // Printing without printClassName redirects back with 打印类别为空.
        assertEquals(302, get302("/forms/FrmTranCO.sendPrint?tbNo=" + tbNo));
        assertTrue(get("/forms/FrmTranCO.modify").contains("打印类别为空"));
        assertEquals(302, get302("/forms/FrmTranCO.sendPrint?tbNo=" + tbNo + "&printClassName=TRptCO&status=0"));
        String html2 = get("/forms/FrmSendPrint");
        // With a print class, the send-print page lists the estimate number and the head table.
        assertTrue(html2.contains("tbNo：" + tbNo) && html2.contains("tableName：p_cost_estimate_h"), html2);
    }

    @Test
    void servicesCheckTheirInput() throws Exception {
        String tbNo = newEstimate("");
        // Withdrawing works on a draft estimate, while a head without tb_no_ is refused.
        assertTrue(service("SvrTranCO.updateFlowHB", "{\"head\":{\"tb_no_\":\"" + tbNo + "\"}}").contains("\"state\":1"));
        assertTrue(service("SvrTranCO.updateFlowHB", "{\"head\":{}}").contains("单据编号"));
        assertTrue(service("SvrTranCO.updateStatus", "{\"head\":{\"tb_no_\":\"" + tbNo + "\",\"status_\":1}}")
                .contains("\"state\":1"));
        // Once updateStatus has made it effective, the same withdrawal is refused.
        assertTrue(service("SvrTranCO.updateFlowHB", "{\"head\":{\"tb_no_\":\"" + tbNo + "\"}}").contains("已生效，不允许撤销"));
        assertTrue(service("SvrTranCO.saveHead", "{\"head\":{}}").contains("估价料品不允许为空！"));
    }

    /**
     * Gives the status code of a visit to the path, which the callers expect to be a 302 redirect.
     */
    private static int get302(String path) throws Exception {
        return site.obvoro.TestServer.visit(path).statusCode();
    }
}
