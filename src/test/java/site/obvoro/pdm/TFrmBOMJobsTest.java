/*
 * Drives the TFrmBOM web pages over HTTP through TestServer's get, post, visit, upload and bytes
 * helpers. The BOMs used are BJ-OM1, which is final, and BJ-OM2, a draft, set up once with
 * material lines in BOML1 and process lines in BOML2. Many actions are posted and their result
 * message is read from the page the following get returns, so each post and its get form a pair.
 * Exports are queued: exported polls for the served file until it exists and reads its first sheet
 * with jxl, and link pulls an export URL out of a result page. The tests also read the database
 * directly to confirm each write.
 */
package site.obvoro.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static site.obvoro.TestServer.bytes;
import static site.obvoro.TestServer.execute;
import static site.obvoro.TestServer.get;
import static site.obvoro.TestServer.post;
import static site.obvoro.TestServer.rows;
import static site.obvoro.TestServer.upload;
import static site.obvoro.TestServer.visit;
import static site.obvoro.TestServer.xls;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

/** The jobs of the BOM page's second part: batch edits, exports, imports, formulas, replacement materials, compare, process details. */
class TFrmBOMJobsTest {

    @BeforeAll
    static void boms() throws Exception {
        // BJ-P3 to BJ-P8 start without BOMs: P3 and P4 feed the no-BOM search, P5 and P6 the
        // import, P4 the multiple-BOM step, and P7 and P8 the compare.
        execute("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Class1_,PartSource_) values "
                + "('911001','BJ-P1','书桌','宽','张','书房',1),('911001','BJ-P2','书椅','高','把','书房',1),"
                + "('911001','BJ-P3','书架','三层','个','书房',1),('911001','BJ-P4','书凳','矮','个','书房',1),"
                + "('911001','BJ-P5','书柜','双门','个','书房',1),('911001','BJ-P6','书箱','小','个','书房',1),"
                + "('911001','BJ-P7','画架','大','个','书房',1),('911001','BJ-P8','画架','小','个','书房',1),"
                + "('911001','BJ-M1','松木','1m','根','板料',0),('911001','BJ-M2','螺丝','3cm','颗','配件',0)");
        // BJ-C2's ProcUP_ 3 is the price that batchAppendProc fills in when none is posted.
        execute("insert into BOMProcess (CorpNo_,Code_,Name_,ProcUP_,MakeUP_) values ('911001','BJ-C1','切割',2,1),('911001','BJ-C2','打磨',3,1)");
        // BJ-OM1 is final and BJ-OM2 a draft; saveData and the status checks rely on this
        // difference.
        execute("insert into BOMH (CorpNo_,TBNo_,TBDate_,Status_,Final_,ManageNo_,CusCode_,AppUser_) values "
                + "('911001','BJ-OM1','2026-12-01',1,1,'MG-1','','91100101'),('911001','BJ-OM2','2026-12-01',0,0,'MG-2','','91100101')");
        execute("insert into BOMB (CorpNo_,TBNo_,It_,PartCode_,Final_) values ('911001','BJ-OM1',1,'BJ-P1',1),('911001','BJ-OM2',1,'BJ-P2',0)");
        execute("insert into BOML1 (CorpNo_,TBNo_,It_,PartCode_,Unit_,AssNum_,BaseNum_,ProcCode_,Final_) values "
                + "('911001','BJ-OM1',1,'BJ-M1','根',2,1,'BJ-C1',1),('911001','BJ-OM1',2,'BJ-M2','颗',8,1,'BJ-C2',1),"
                + "('911001','BJ-OM2',1,'BJ-M1','根',3,1,'BJ-C1',0)");
        execute("insert into BOML2 (CorpNo_,TBNo_,It_,ProcCode_,ProcUP_,MakeUP_) values ('911001','BJ-OM1',1,'BJ-C1',1.5,0.5),"
                + "('911001','BJ-OM2',1,'BJ-C1',2,1)");
    }

    static Map<String, Object> line(String tbNo, int it) throws Exception {
        // get(0) throws when the line is missing, so callers ask only for lines that exist.
        return rows("select * from BOML1 where TBNo_=? and It_=?", tbNo, it).get(0);
    }

    static double num(Object value) {
        // The cast goes through Number, so a column of any numeric Java type compares as a double.
        return ((Number) value).doubleValue();
    }

    /** The cells of the Excel file an export queued, once the queue has written it. */
    static List<String[]> exported(String json) throws Exception {
        // The reply must report the queued export, and the file path runs from "/files/" to the
        // end of ".xls".
        assertTrue(json.contains("导出任务已加入队列"), json);
        String path = json.substring(json.indexOf("/files/"), json.indexOf(".xls") + 4);
        // Up to 50 tries 100 ms apart, about five seconds, until the file is served with status
        // 200.
        for (int i = 0; i < 50; i++) {
            var response = bytes(path);
            if (response.statusCode() == 200) {
                jxl.Sheet sheet = jxl.Workbook.getWorkbook(new ByteArrayInputStream(response.body())).getSheet(0);
                List<String[]> result = new java.util.ArrayList<>();
                // Row 0 holds the titles, which is why callers read data from index 1.
                for (int r = 0; r < sheet.getRows(); r++) {
                    String[] cells = new String[sheet.getColumns()];
                    for (int c = 0; c < cells.length; c++)
                        cells[c] = sheet.getCell(c, r).getContents();
                    result.add(cells);
                }
                return result;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no file " + path);
    }

    static String link(String html, String site) {
        // The offset 6 skips href= and the opening quote, and the URL runs to the next quote;
        // &amp; is turned back into & so that the query string works.
        int start = html.indexOf("href=\"" + site + "?") + 6;
        return "/forms/" + html.substring(start, html.indexOf('"', start)).replace("&amp;", "&");
    }

    @Test
    void batchEditDeleteAndUnitOfMaterialLines() throws Exception {
        get("/forms/TFrmBOM.batchUpdateBOMPartList?submit=search&SearchText_=BJ-M1&MaxRecord_=100");
        // Each checkBoxName is a TBNo and an It_ joined by a backquote, picking one material line
        // per BOM.
        post("/forms/TFrmBOM.updateBOMPartList", "checkBoxName", "BJ-OM1`1", "checkBoxName", "BJ-OM2`1", "procCode", "BJ-C1",
                "assNum", "6", "baseNum", "2", "loseRate", "0", "fixedLoss", "0", "remark", "统一");
        // The post's result is shown on the next page of the list, requested with submit=true.
        assertTrue(get("/forms/TFrmBOM.batchUpdateBOMPartList?submit=true").contains("批次修改材料清单成功!"));
        // Both lines take the new values, the one on final BJ-OM1 and the one on draft BJ-OM2.
        assertEquals(6.0, num(line("BJ-OM1", 1).get("AssNum_")));
        assertEquals("统一", line("BJ-OM2", 1).get("Remark_"));
        // A post with no selection gets the select-first message.
        post("/forms/TFrmBOM.updateBOMPartList");
        assertTrue(get("/forms/TFrmBOM.batchUpdateBOMPartList?submit=true").contains("请先选择需要批次修改的BOM表！"));

        // The unit of BJ-M1 is changed, copied into the BOM line by batchUpdateUnit, and then
        // restored so that later tests see the original unit.
        execute("update PartInfo set Unit_='条' where Code_='BJ-M1'");
        post("/forms/TFrmBOM.batchUpdateUnit", "checkBoxName", "BJ-OM1`1");
        assertTrue(get("/forms/TFrmBOM.batchUpdateBOMPartList?submit=true").contains("更新成功！"));
        assertEquals("条", line("BJ-OM1", 1).get("Unit_"));
        execute("update PartInfo set Unit_='根' where Code_='BJ-M1'");

        // A spare line is inserted so there is a line to delete.
        execute("insert into BOML1 (CorpNo_,TBNo_,It_,PartCode_,Unit_,AssNum_,BaseNum_,ProcCode_) values ('911001','BJ-OM2',9,'BJ-M2','颗',1,1,'BJ-C1')");
        post("/forms/TFrmBOM.deleteBOMPartList", "checkBoxName", "BJ-OM2`9");
        assertTrue(get("/forms/TFrmBOM.batchUpdateBOMPartList?submit=true").contains("删除成功！"));
        assertEquals(0, rows("select * from BOML1 where TBNo_='BJ-OM2' and It_=9").size());
    }

    @Test
    void exportsOfABomOfTheListAndOfProductsWithoutBom() throws Exception {
        List<String[]> cells = exported(get("/forms/TFrmBOM.exportDetail?tbNo=BJ-OM1"));
        // Row 1, column 2 holds the product code.
        assertEquals("BJ-P1", cells.get(1)[2]);
        // Without tbNo the export replies with a null message.
        assertTrue(get("/forms/TFrmBOM.exportDetail").contains("tbNo is null"));

        // The search result page holds the links of the list exports, which link cuts out.
        String html = post("/forms/TFrmBOM", "submit", "search", "TBNo_", "BJ-OM1", "TBDate_From", "2026-12-01", "TBDate_To",
                "2026-12-01", "Status_", "-2").body();
        cells = exported(get(link(html, "TFrmBOM.batchExportBom")));
        assertEquals("BJ-OM1", cells.get(1)[0]);
        // The product appears as description and spec joined by a comma.
        assertEquals("书桌,宽", cells.get(1)[2]);
        cells = exported(get(link(html, "TFrmBOM.batchExportBomDetail")));
        // The titles plus BJ-OM1's two material lines make three rows; row 2, column 3 is the
        // second material.
        assertEquals(3, cells.size());
        assertEquals("BJ-M2", cells.get(2)[3]);

        // With CheckOrdNum, only products with an order quantity are listed: BJ-P3 (OrdNum_ 4)
        // appears and BJ-P4 (OrdNum_ 0) does not.
        execute("insert into PartStock (CorpNo_,Code_,Stock_,OrdNum_) values ('911001','BJ-P3',0,4),('911001','BJ-P4',0,0)");
        html = get("/forms/TFrmBOM.searchNoBOM?submit=search&SearchText_=BJ-P&CheckOrdNum=true&MaxRecord_=100");
        assertTrue(html.contains("书架") && !html.contains("书凳"), html);
        cells = exported(get(link(html, "TFrmBOM.export")));
        assertEquals("BJ-P3", cells.get(1)[3]);
        html = get("/forms/TFrmBOM.searchNoBOMByNotFinishOD?submit=search&SearchText_=BJ-P");
        assertTrue(html.contains("无BOM产品查询") && html.contains("TFrmBOM.export?"), html);
    }

    @Test
    void pdfOfABom() throws Exception {
        var response = bytes("/forms/TFrmBOM.exportPdf?tbNo=BJ-OM1");
        String text = PdfTextExtractor.getTextFromPage(new PdfReader(response.body()), 1);
        // Page one of the PDF holds the head fields, a material name, a process name and the page
        // count.
        assertTrue(text.contains("单号：BJ-OM1") && text.contains("管理编号：MG-1") && text.contains("螺丝") && text.contains("切割")
                && text.contains("共 1 页"), text);
        // A missing BOM still yields a PDF, and its text carries the null message.
        text = PdfTextExtractor.getTextFromPage(new PdfReader(bytes("/forms/TFrmBOM.exportPdf?tbNo=BJ-NONE").body()), 1);
        assertTrue(text.contains("out0 is null"), text);
        // the print link stays for this company: the plugin that drops it serves company 240001 only
        assertTrue(get("/forms/TFrmBOM.modify?tbNo=BJ-OM1").contains("打印BOM表"));
    }

    @Test
    void importBomsFromExcel() throws Exception {
        // Rows sharing a management number form one BOM: IM-1 gives BJ-P5 two materials, and IM-2
        // gives BJ-P6 one.
        String[] titles = { "管理编号", "成品料号", "材料料号", "单位", "制程", "用量", "底数", "损耗率", "固定损耗", "轴数", "组件", "生产制程", "主材料", "备注" };
        // The production process cell of the first row lists two process names, which become two
        // BOML2 lines, BJ-C1 and then BJ-C2.
        byte[] file = xls(new String[][] { titles, { "IM-1", "BJ-P5", "BJ-M1", "根", "切割", "2", "1", "0", "0", "0", "", "切割，打磨", "", "" },
                { "IM-1", "BJ-P5", "BJ-M2", "颗", "打磨", "6", "1", "0", "0", "0", "", "", "", "" },
                { "IM-2", "BJ-P6", "BJ-M1", "根", "切割", "1", "1", "0", "0", "0", "", "", "", "" } });
        // The sheet is uploaded as file1, with importFile=true.
        String html = upload("/forms/TFrmBOM.batchImportBom", "file1", file, "importFile", "true").body();
        assertTrue(html.contains("BOM导入完成，单号："), html);
        List<Map<String, Object>> heads = rows("select TBNo_ from BOMH where ManageNo_='IM-1'");
        String tbNo = (String) heads.get(0).get("TBNo_");
        assertEquals(2, rows("select * from BOML1 where TBNo_=?", tbNo).size());
        assertEquals("BJ-C2", rows("select ProcCode_ from BOML2 where TBNo_=? order by It_", tbNo).get(1).get("ProcCode_"));
        // Importing the same file again is refused, because BJ-P5 already has the BOM just made.
        html = upload("/forms/TFrmBOM.batchImportBom", "file1", file, "importFile", "true").body();
        assertTrue(html.contains("料号 BJ-P5 已存在BOM表 " + tbNo), html);
        // The template is checked by its first two bytes, read as ISO-8859-1 so that each byte
        // becomes one char.
        assertTrue(new String(bytes("/forms/TFrmBOM.batchImportBom?exportTemplate=true").body(), "ISO-8859-1").startsWith("\u00d0\u00cf"));
    }

    @Test
    void severalBomsMadeAtOnceAndTheirDifferences() throws Exception {
        get("/forms/TFrmBOM.multipleBOM?bomNo=BJ-OM1");
        // The multiple-BOM page is opened on BJ-OM1 first, so the next step takes that BOM's
        // materials; posting with no products is refused.
        assertTrue(post("/forms/TFrmBOM.nextStep").body().contains("商品不允许为空！"));
        // Each products value becomes one new BOM.
        String json = post("/forms/TFrmBOM.nextStep", "products", "BJ-P2", "products", "BJ-P4").body();
        assertTrue(json.contains("批量生成BOM成功！"), json);
        String html = get("/forms/TFrmBOM.getDownloadBOMHL1");
        assertTrue(html.contains("松木") && html.contains("螺丝"), html);
        html = get("/forms/TFrmBOM.batchDownloadBOMHL1?it=2");
        assertTrue(html.contains("书椅") && html.contains("书凳"), html);
        // The new BOM of BJ-P4 is found through its BOMB row.
        String copy = (String) rows("select b.TBNo_ from BOMB b where b.PartCode_='BJ-P4'").get(0).get("TBNo_");

        get("/forms/TFrmBOM.selectStuff?replacetbNo=" + copy + "&replacePart=BJ-M2");
        // selectStuff fixes the BOM and the material to replace, and replaceStuff then swaps that
        // material for the posted product.
        json = post("/forms/TFrmBOM.replaceStuff", "products", "BJ-P1").body();
        assertTrue(json.contains("商品 BJ-M2 已成功替换为商品 BJ-P1 ！"), json);
        assertEquals("BJ-P1", line(copy, 2).get("PartCode_"));

        // batchSaveData takes a JSON body of lines keyed by TBNo_ and It_.
        json = post("/forms/TFrmBOM.batchSaveData", "data", "{\"body\":[{\"TBNo_\":\"" + copy
                + "\",\"It_\":1,\"AssNum_\":9,\"BaseNum_\":2,\"LoseRate_\":0,\"FixedLoss_\":0,\"Remark_\":\"差异\"}]}").body();
        assertTrue(json.contains("保存成功！"), json);
        assertEquals(9.0, num(line(copy, 1).get("AssNum_")));
    }

    @Test
    void headOfABomSavedByScript() throws Exception {
        get("/forms/TFrmBOM.modify?tbNo=BJ-OM2");
        // The modify page opened just before picks the BOM that saveData writes to.
        String json = post("/forms/TFrmBOM.saveData", "data", "{\"head\":{\"ManageNo_\":\"MG-22\",\"Remark_\":\"脚本\"}}").body();
        assertTrue(json.contains("保存成功！"), json);
        assertEquals("MG-22", rows("select ManageNo_ from BOMH where TBNo_='BJ-OM2'").get(0).get("ManageNo_"));
        get("/forms/TFrmBOM.modify?tbNo=BJ-OM1");
        // BJ-OM1 is final, so its head cannot be saved.
        assertTrue(post("/forms/TFrmBOM.saveData", "data", "{\"head\":{\"Remark_\":\"x\"}}").body().contains("不能保存已生效的单据！"));
    }

    @Test
    void batchAppendAMaterialAndAProcess() throws Exception {
        get("/forms/TFrmBOM.batchAppendBOMPartList?submit=search&Products_=书&TBDate_From_=2026-12-01&TBDate_To_=2026-12-01");
        // The same search is sent twice, and the second reply is the one checked.
        String html = get("/forms/TFrmBOM.batchAppendBOMPartList?submit=search&Products_=书&TBDate_From_=2026-12-01&TBDate_To_=2026-12-01");
        assertTrue(html.contains("value=\"BJ-OM1\"") && html.contains("value=\"BJ-OM2\""), html);
        // procUP and makeUP are posted empty, and ProcUP_ comes out as 3, BJ-C2's own price.
        post("/forms/TFrmBOM.batchAppendProc", "checkBoxName", "BJ-OM1", "checkBoxName", "BJ-OM2", "procCode", "BJ-C2",
                "procUP", "", "makeUP", "", "remark", "");
        assertTrue(get("/forms/TFrmBOM.batchAppendBOMPartList?submit=true").contains("增加制程成功"));
        assertEquals(3.0, num(rows("select ProcUP_ from BOML2 where TBNo_='BJ-OM2' and ProcCode_='BJ-C2'").get(0).get("ProcUP_")));

        post("/forms/TFrmBOM.batchAppend", "checkBoxName", "BJ-OM2", "partCode", "BJ-M2", "procCode", "BJ-C2", "assNum", "5",
                "baseNum", "1", "loseRate", "0", "fixedLoss", "0", "remark", "补");
        assertTrue(get("/forms/TFrmBOM.batchAppendBOMPartList?submit=true").contains("增加材料成功"));
        assertEquals(5.0, num(rows("select AssNum_ from BOML1 where TBNo_='BJ-OM2' and PartCode_='BJ-M2'").get(0).get("AssNum_")));
        // An empty part code is refused.
        post("/forms/TFrmBOM.batchAppend", "checkBoxName", "BJ-OM2", "partCode", "");
        assertTrue(get("/forms/TFrmBOM.batchAppendBOMPartList?submit=true").contains("料号不能为空！"));
        // With Products_ empty and only a start date, the search is refused.
        assertTrue(get("/forms/TFrmBOM.batchAppendBOMPartList?submit=search&Products_=&TBDate_From_=2026-12-01")
                .contains("查询条件不能全部为空！"));
    }

    @Test
    void formulasOfMaterialUse() throws Exception {
        String html = post("/forms/TFrmBOM.appendFormula", "opera", "append", "code_", "BJF1", "name_", "封边条", "type_", "0",
                "formula_", "(L+W)*2").body();
        assertTrue(html.contains("计算公式【BJF1】添加成功！"), html);
        // A formula with a dangling operator fails the check.
        html = post("/forms/TFrmBOM.appendFormula", "opera", "append", "code_", "BJF2", "name_", "x", "type_", "0", "formula_", "L+").body();
        assertTrue(html.contains("不正确，请检查！"), html);
        html = get("/forms/TFrmBOM.materialCal?submit=search&code_=BJF1");
        assertTrue(html.contains("封边条") && html.contains("(L+W)*2"), html);

        // The UID_ from the table opens the formula's edit page.
        String uid = rows("select UID_ from material_calculate where code_='BJF1'").get(0).get("UID_").toString();
        assertTrue(get("/forms/TFrmBOM.modifyFormula?UID_=" + uid).contains("value=\"封边条\""));
        // Saving answers with a 302, and the success message appears on the next get.
        assertEquals(302, post("/forms/TFrmBOM.modifyFormula", "opera", "save", "code_", "BJF1", "name_", "贴纸面", "type_", "1",
                "formula_", "L*W").statusCode());
        assertTrue(get("/forms/TFrmBOM.modifyFormula").contains("修改成功"));
        assertEquals("L*W", rows("select formula_ from material_calculate where code_='BJF1'").get(0).get("formula_"));

        // deleteFormula gets no parameter, yet it removes BJF1, the formula opened by
        // modifyFormula earlier in this test.
        assertEquals(302, visit("/forms/TFrmBOM.deleteFormula").statusCode());
        assertTrue(get("/forms/TFrmBOM.materialCal").contains("删除成功"));
        assertEquals(0, rows("select * from material_calculate where code_='BJF1'").size());
    }

    @Test
    void printAuditAndAuditRecord() throws Exception {
        // visit keeps the 302, whose Location points at the print page that shows the class and
        // the number.
        var response = visit("/forms/TFrmBOM.sendPrint2?tbNo=BJ-OM1&status=1&class=TExportTranOM&printClassName=TRptTranBOM3");
        assertTrue(response.headers().firstValue("Location").orElse("").endsWith("/forms/FrmSendPrint"));
        String html = get("/forms/FrmSendPrint");
        assertTrue(html.contains("printClassName：TRptTranBOM3") && html.contains("tbNo：BJ-OM1"), html);
        // Without printClassName, the modify page shows the empty-print-class message.
        visit("/forms/TFrmBOM.sendPrint2?tbNo=BJ-OM1");
        assertTrue(get("/forms/TFrmBOM.modify?tbNo=BJ-OM1").contains("打印类别为空，请重新点击对应的打印链接进行打印"));

        // Refusing with no remark asks for a remark; agreeing then finds nothing waiting for this
        // user on BJ-OM1.
        post("/forms/TFrmBOM.check", "flowTBNo", "BJ-OM1", "flowIt", "1", "isAgree", "0");
        assertTrue(get("/forms/TFrmBOM.modify?tbNo=BJ-OM1").contains("请输入拒签备注！"));
        post("/forms/TFrmBOM.check", "flowTBNo", "BJ-OM1", "flowIt", "1", "isAgree", "1");
        assertTrue(get("/forms/TFrmBOM.modify?tbNo=BJ-OM1").contains("单据 BJ-OM1 没有等待您签核的记录"));
        // With no flowTBNo, the message appears on the list page.
        post("/forms/TFrmBOM.check", "isAgree", "1");
        assertTrue(get("/forms/TFrmBOM").contains("单据编号为空，无法执行此操作"));

        assertTrue(get("/forms/TFrmBOM.showFlowRecord?TBNo=BJ-OM1").contains("暂无签核记录"));
        // the page's 查看签核记录 (showFlowRecord) is in its script
        assertTrue(get("/forms/js/base/product/bom/TFrmBOM_modify-3.js").contains("'TFrmBOM.showFlowRecord?TBNo='"));
        assertTrue(get("/forms/TFrmBOM.showFlowRecord").contains("调用错误，必须传入单据编号！"));
    }

    @Test
    void replacementMaterialsOfABom() throws Exception {
        // The first step lists each material of BJ-OM1 with a link to the second step.
        String html = get("/forms/TFrmBOM.appendStep1?tbNo=BJ-OM1");
        assertTrue(html.contains("TFrmBOM.appendStep2?tbNo=BJ-OM1&amp;code=BJ-M1"), html);
        assertEquals(302, visit("/forms/TFrmBOM.appendStep2?tbNo=BJ-OM1&code=BJ-M1").statusCode());
        var response = visit("/forms/TFrmBOM.appendMaterialReplace?partCode=BJ-M2");
        String location = response.headers().firstValue("Location").orElse("");
        // The uid is everything after "uid=" in the redirect target.
        String uid = location.substring(location.indexOf("uid=") + 4);
        html = get("/forms/TFrmBOM.modifyMaterialReplace?uid=" + uid);
        // The new record shows the material as description and spec joined by a comma.
        assertTrue(html.contains("新增成功") && html.contains("螺丝,3cm"), html);
        visit("/forms/TFrmBOM.appendMaterialReplace?partCode=BJ-M2");
        // A second add of BJ-M2 is refused, and the message appears on the product selection page.
        assertTrue(get("/forms/SelectProduct_byPage").contains("该记录已经存在"));

        // enable_ is sent as on, and the list then shows the record as enabled.
        post("/forms/TFrmBOM.modifyMaterialReplace", "opera", "append", "UID_", uid, "tb_no_", "BJ-OM1", "part_code_", "BJ-M1",
                "repart_code_", "BJ-M2", "remark_", "缺料时用", "enable_", "on");
        assertTrue(get("/forms/TFrmBOM.modifyMaterialReplace").contains("修改成功"));
        html = get("/forms/TFrmBOM.materialReplace?tbNo=BJ-OM1");
        assertTrue(html.contains("缺料时用") && html.contains("螺丝") && html.contains("启用"), html);
    }

    @Test
    void compareTwoBoms() throws Exception {
        execute("insert into BOMH (CorpNo_,TBNo_,TBDate_,Status_,Final_,CusCode_) values ('911001','BJ-OM7','2026-12-01',1,1,''),"
                + "('911001','BJ-OM8','2026-12-01',1,1,'')");
        execute("insert into BOMB (CorpNo_,TBNo_,It_,PartCode_) values ('911001','BJ-OM7',1,'BJ-P7'),('911001','BJ-OM8',1,'BJ-P8')");
        // BJ-P7 uses BJ-M1 at 2 and BJ-M2 at 4, while BJ-P8 uses only BJ-M1 at 3. The compare
        // therefore reports BJ-M2 as missing in B and a different use of BJ-M1.
        execute("insert into BOML1 (CorpNo_,TBNo_,It_,PartCode_,AssNum_,BaseNum_,ProcCode_) values ('911001','BJ-OM7',1,'BJ-M1',2,1,'BJ-C1'),"
                + "('911001','BJ-OM7',2,'BJ-M2',4,1,'BJ-C2'),('911001','BJ-OM8',1,'BJ-M1',3,1,'BJ-C1')");
        String html = get("/forms/TFrmBOM.compareToBOM?submit=search&partCode1=BJ-P7&partCode2=BJ-P8&type=1&searchTab=0");
        assertTrue(html.contains("A料号：BJ-P7") && html.contains("B料品无此项") && html.contains("螺丝") && html.contains("用量不同"), html);
        // BJ-P9 has no BOM, but the fourth tab still lists BJ-P7's materials.
        html = get("/forms/TFrmBOM.compareToBOM?submit=search&partCode1=BJ-P7&partCode2=BJ-P9&type=1&searchTab=3");
        assertTrue(html.contains("松木") && html.contains("产品用量"), html);
    }

    @Test
    void costItemsOfAProcess() throws Exception {
        get("/forms/TFrmBOM.modify?tbNo=BJ-OM2");
        get("/forms/TFrmBOM.modifyBOMHL2Body?it=1");
        assertEquals(302, visit("/forms/TFrmBOM.appendProcessDetail").statusCode());
        assertTrue(get("/forms/TFrmBOM.modifyBOMHL2Body").contains("添加成功"));
        // Saving takes the process head and its cost items, and ori_up_ 2.5 is written to
        // process_detail.
        String json = post("/forms/TFrmBOM.saveProcessData", "data", "{\"head\":{\"It_\":1,\"ProcUP_\":2,\"MakeUP_\":1},"
                + "\"body\":[{\"it_\":1,\"name_\":\"人工\",\"ori_up_\":2.5,\"remark_\":\"按件\"}]}").body();
        assertTrue(json.contains("保存成功"), json);
        Map<String, Object> detail = rows("select * from process_detail where tb_no_='BJ-OM2'").get(0);
        assertEquals("人工", detail.get("name_"));
        assertEquals(2.5, num(detail.get("ori_up_")));
        // It_ 0 is refused, and an item number that has no record is refused by that number.
        assertTrue(post("/forms/TFrmBOM.saveProcessData", "data", "{\"head\":{\"It_\":0},\"body\":[]}").body().contains("单序不能小于等于0"));
        assertTrue(post("/forms/TFrmBOM.saveProcessData", "data", "{\"head\":{\"It_\":1},\"body\":[{\"it_\":7}]}").body()
                .contains("找不到序号为 7 的记录"));

        // it=1 deletes the cost item, leaving none for BJ-OM2.
        json = get("/forms/TFrmBOM.deleteBodyProcessDetail?it=1");
        assertTrue(json.contains("删除成功"), json);
        assertEquals(0, rows("select * from process_detail where tb_no_='BJ-OM2'").size());
    }
}
